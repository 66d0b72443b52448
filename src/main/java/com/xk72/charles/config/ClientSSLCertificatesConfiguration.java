/*
 * Holds the list of client certificates, each paired with the location it applies to and an
 * enabled flag. Entries implement LocationRule, so matching code can reach their location and
 * enabled state through that interface. None of the setters here fire property changes.
 */
package com.xk72.charles.config;

import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The client certificates offered to servers, each for the locations it matches.
 */
public class ClientSSLCertificatesConfiguration extends AbstractConfiguration {

    /**
     * Starts empty rather than null, so callers can iterate without a null check.
     */
    private List<ClientSSLCertificate> certificates = new ArrayList<ClientSSLCertificate>();

    /**
     * Returns the live list, so adding to or removing from it changes this configuration directly.
     */
    public List<ClientSSLCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<ClientSSLCertificate> certificates) {
        this.certificates = certificates;
    }

    /**
     * One client certificate and the location it is used for.
     */
    public static class ClientSSLCertificate implements LocationRule {

        private Location location;
        /**
         * New entries are enabled until switched off.
         */
        private boolean enabled = true;
        private CertificateConfiguration certificate;

        @Override
        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public CertificateConfiguration getCertificate() {
            return certificate;
        }

        public void setCertificate(CertificateConfiguration certificate) {
            this.certificate = certificate;
        }

        /**
         * super.clone makes a shallow copy, so the clone shares the same Location and
         * CertificateConfiguration objects. CloneNotSupportedException is rethrown as an unchecked
         * InternalError, so callers need no handler.
         */
        @Override
        public ClientSSLCertificate clone() {
            try {
                return (ClientSSLCertificate) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e);
            }
        }
    }
}
