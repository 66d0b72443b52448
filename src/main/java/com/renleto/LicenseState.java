package com.renleto;

import java.util.logging.Logger;

/**
 * The licence state of this run. No key is accepted: every run is unregistered, with the
 * shareware wait at start and the trial exit.
 */
public class LicenseState {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.LicenseState");

    /**
     * Only static members; no instance is ever made.
     */
    private LicenseState() {
    }

    /**
     * Tries to register with the name and key; the key is refused and the state stays
     * unregistered.
     */
    public static void register(String name, String key) {
        // Only the refusal reason is logged, never the name or the key, and no state changes.
        LOG.info("Registration refused: " + validate(name, key));
    }

    /**
     * The reason the name and key do not register, or null if they would. Every key is refused.
     */
    public static String validate(String name, String key) {
        return "The license key is not valid.";
    }

    public static boolean isRegistered() {
        return false;
    }

    public static boolean isLicensed() {
        return false;
    }

    /**
     * The name the copy is registered to; null while unregistered.
     */
    public static String getRegisteredName() {
        return null;
    }

    /**
     * Nothing is kept to clear, since registration never succeeds.
     */
    public static void clearRegistration() {
    }
}
