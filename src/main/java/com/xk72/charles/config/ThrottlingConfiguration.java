/*
 * Holds the throttle values in use as ten separate fields and converts them to and from a
 * ThrottleSetting: configure copies a setting's values in, and getGlobalThrottleSetting builds a
 * new setting from them. ThrottlePreset adds a name to a setting. PermanentThrottlePreset fixes
 * utilisation, reliability, stability and quality at 100 for the built-in list. The selected hosts
 * and the custom presets sit beside these values, and configure leaves them untouched. No setter
 * in this file notifies listeners.
 */
package com.xk72.charles.config;

import com.xk72.net.Location;
import com.xk72.net.LocationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Throttling: the connection that is simulated, the hosts it applies to and the user's presets.
 */
public class ThrottlingConfiguration extends AbstractConfiguration {

    /** The built-in presets, shown before the user's own. */
    public static final PermanentThrottlePreset[] PRESETS = {
            new PermanentThrottlePreset("Dial-up 56 kbps", 56, 33.6, 200, 576),
            new PermanentThrottlePreset("DSL 1 Mbps", 1024, 256, 50, 1500),
            new PermanentThrottlePreset("Cable 10 Mbps", 10240, 1024, 30, 1500),
            new PermanentThrottlePreset("3G 1.6 Mbps", 1600, 768, 150, 1500),
            new PermanentThrottlePreset("4G 12 Mbps", 12288, 5120, 60, 1500),
            new PermanentThrottlePreset("Fibre 100 Mbps", 102400, 51200, 10, 1500),
    };

    /**
     * The initial values equal the DSL 1 Mbps preset once its fixed 100s are filled in: 1024 down,
     * 256 up, 50 ms latency and an MTU of 1500. So on a new configuration,
     * getGlobalThrottleSetting().contentEquals(PRESETS[1]) is true.
     */
    private double bandwidthDown = 1024;
    private double bandwidthUp = 256;
    private int utilisationDown = 100;
    private int utilisationUp = 100;
    private int latency = 50;
    private int reliability = 100;
    private int mtu = 1500;
    private int stability = 100;
    private int lowQuality = 100;
    private int highQuality = 100;
    /**
     * The flag and the hosts list are set separately, and turning the flag off leaves the list as
     * it is.
     */
    private boolean selectedHosts;
    private ThrottleHosts hosts = new ThrottleHosts();
    private List<ThrottlePreset> customPresets = new ArrayList<ThrottlePreset>();

    /**
     * Takes over all the values of the given setting.
     */
    public void configure(ThrottleSetting setting) {
        // Only the ten connection values are copied; selectedHosts, hosts and customPresets stay
        // as they are, so applying a preset does not change which hosts are throttled.
        bandwidthDown = setting.getBandwidthDown();
        bandwidthUp = setting.getBandwidthUp();
        utilisationDown = setting.getUtilisationDown();
        utilisationUp = setting.getUtilisationUp();
        latency = setting.getLatency();
        reliability = setting.getReliability();
        mtu = setting.getMtu();
        stability = setting.getStability();
        lowQuality = setting.getLowQuality();
        highQuality = setting.getHighQuality();
    }

    /**
     * The values in use, as a setting.
     */
    public ThrottleSetting getGlobalThrottleSetting() {
        // A new object is built on each call, so changing the returned setting does not change
        // this configuration until it is passed back through configure.
        return new ThrottleSetting(bandwidthDown, bandwidthUp, utilisationDown, utilisationUp, latency, reliability, mtu,
                stability, lowQuality, highQuality);
    }

    public double getBandwidthDown() {
        return bandwidthDown;
    }

    public void setBandwidthDown(double bandwidthDown) {
        this.bandwidthDown = bandwidthDown;
    }

    public double getBandwidthUp() {
        return bandwidthUp;
    }

    public void setBandwidthUp(double bandwidthUp) {
        this.bandwidthUp = bandwidthUp;
    }

    public int getUtilisationDown() {
        return utilisationDown;
    }

    public void setUtilisationDown(int utilisationDown) {
        this.utilisationDown = utilisationDown;
    }

    public int getUtilisationUp() {
        return utilisationUp;
    }

    public void setUtilisationUp(int utilisationUp) {
        this.utilisationUp = utilisationUp;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getReliability() {
        return reliability;
    }

    public void setReliability(int reliability) {
        this.reliability = reliability;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getStability() {
        return stability;
    }

    public void setStability(int stability) {
        this.stability = stability;
    }

    public int getLowQuality() {
        return lowQuality;
    }

    public void setLowQuality(int lowQuality) {
        this.lowQuality = lowQuality;
    }

    public int getHighQuality() {
        return highQuality;
    }

    public void setHighQuality(int highQuality) {
        this.highQuality = highQuality;
    }

    public boolean isSelectedHosts() {
        return selectedHosts;
    }

    public void setSelectedHosts(boolean selectedHosts) {
        this.selectedHosts = selectedHosts;
    }

    public ThrottleHosts getHosts() {
        return hosts;
    }

    public List<ThrottlePreset> getCustomPresets() {
        return customPresets;
    }

    public void setCustomPresets(List<ThrottlePreset> customPresets) {
        // The list is kept by reference. PRESETS is a separate array, so this list holds only what
        // callers put in it.
        this.customPresets = customPresets;
    }

    /**
     * The hosts throttled when only selected hosts are.
     */
    public static class ThrottleHosts {

        /**
         * Starts empty rather than null, so getList returns a usable list on a new configuration.
         */
        private List<ThrottleHost> list = new ArrayList<ThrottleHost>();

        public List<ThrottleHost> getList() {
            return list;
        }

        public void setList(List<ThrottleHost> list) {
            this.list = list;
        }
    }

    /**
     * A throttled host.
     */
    public static class ThrottleHost implements LocationRule {

        private Location location;
        private boolean enabled;

        public ThrottleHost() {
        }

        public ThrottleHost(Location location, boolean enabled) {
            this.location = location;
            this.enabled = enabled;
        }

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

        @Override
        public ThrottleHost clone() {
            // super.clone makes a shallow copy: the clone has its own enabled flag but shares the
            // same Location object with the original, so toggling one copy leaves the other alone.
            try {
                return (ThrottleHost) super.clone();
            } catch (CloneNotSupportedException e) {
                // The checked exception is turned into an error, so callers such as
                // LocationPatternConfiguration.deepCopy need not handle it.
                throw new InternalError(e);
            }
        }
    }

    /**
     * The values that describe a simulated connection. Bandwidth is in kbps, utilisation,
     * reliability and stability in percent, latency in milliseconds, the MTU in bytes; low and
     * high quality bound the share of bandwidth (percent) while the connection is unstable.
     */
    public static class ThrottleSetting {

        /**
         * Bandwidth is a double so a preset can give a fractional rate such as 33.6 up. The
         * no-argument constructor leaves both bandwidths and the latency at 0 and the rest at
         * their neutral 100 or 1500.
         */
        private double bandwidthDown;
        private double bandwidthUp;
        private int utilisationDown = 100;
        private int utilisationUp = 100;
        private int latency;
        private int reliability = 100;
        private int mtu = 1500;
        private int stability = 100;
        private int lowQuality = 100;
        private int highQuality = 100;

        public ThrottleSetting() {
        }

        public ThrottleSetting(double bandwidthDown, double bandwidthUp, int utilisationDown, int utilisationUp, int latency,
                               int reliability, int mtu, int stability, int lowQuality, int highQuality) {
            this.bandwidthDown = bandwidthDown;
            this.bandwidthUp = bandwidthUp;
            this.utilisationDown = utilisationDown;
            this.utilisationUp = utilisationUp;
            this.latency = latency;
            this.reliability = reliability;
            this.mtu = mtu;
            this.stability = stability;
            this.lowQuality = lowQuality;
            this.highQuality = highQuality;
        }

        /**
         * True when every value equals the other's; names are not compared.
         */
        public boolean contentEquals(ThrottleSetting other) {
            // A null argument gives false before any field is read. Doubles are compared with ==,
            // so 33.6 equals 33.6, but a bandwidth computed as 33.599999 does not.
            return other != null
                    && bandwidthDown == other.bandwidthDown
                    && bandwidthUp == other.bandwidthUp
                    && utilisationDown == other.utilisationDown
                    && utilisationUp == other.utilisationUp
                    && latency == other.latency
                    && reliability == other.reliability
                    && mtu == other.mtu
                    && stability == other.stability
                    && lowQuality == other.lowQuality
                    && highQuality == other.highQuality;
        }

        public double getBandwidthDown() {
            return bandwidthDown;
        }

        public void setBandwidthDown(double bandwidthDown) {
            this.bandwidthDown = bandwidthDown;
        }

        public double getBandwidthUp() {
            return bandwidthUp;
        }

        public void setBandwidthUp(double bandwidthUp) {
            this.bandwidthUp = bandwidthUp;
        }

        public int getUtilisationDown() {
            return utilisationDown;
        }

        public void setUtilisationDown(int utilisationDown) {
            this.utilisationDown = utilisationDown;
        }

        public int getUtilisationUp() {
            return utilisationUp;
        }

        public void setUtilisationUp(int utilisationUp) {
            this.utilisationUp = utilisationUp;
        }

        public int getLatency() {
            return latency;
        }

        public void setLatency(int latency) {
            this.latency = latency;
        }

        public int getReliability() {
            return reliability;
        }

        public void setReliability(int reliability) {
            this.reliability = reliability;
        }

        public int getMtu() {
            return mtu;
        }

        public void setMtu(int mtu) {
            this.mtu = mtu;
        }

        public int getStability() {
            return stability;
        }

        public void setStability(int stability) {
            this.stability = stability;
        }

        public int getLowQuality() {
            return lowQuality;
        }

        public void setLowQuality(int lowQuality) {
            this.lowQuality = lowQuality;
        }

        public int getHighQuality() {
            return highQuality;
        }

        public void setHighQuality(int highQuality) {
            this.highQuality = highQuality;
        }
    }

    /**
     * A named setting the user saved.
     */
    public static class ThrottlePreset extends ThrottleSetting {

        private String name;

        public ThrottlePreset() {
        }

        public ThrottlePreset(String name, ThrottleSetting setting) {
            // The values are copied out of the setting one by one, so later changes to that
            // setting do not reach the preset. The name may be null.
            super(setting.getBandwidthDown(), setting.getBandwidthUp(), setting.getUtilisationDown(), setting.getUtilisationUp(),
                    setting.getLatency(), setting.getReliability(), setting.getMtu(), setting.getStability(),
                    setting.getLowQuality(), setting.getHighQuality());
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Returns the name alone, so string conversion shows only the name; a preset with no
            // name gives null.
            return name;
        }
    }

    /**
     * A built-in preset: full utilisation, reliability and stability.
     */
    public static class PermanentThrottlePreset extends ThrottlePreset {

        /**
         * The constructor is package-private, so only code in this package creates built-in
         * presets. For example ("Dial-up 56 kbps", 56, 33.6, 200, 576) gives 56 down, 33.6 up, 200
         * ms latency and an MTU of 576, with every percent value at 100.
         */
        PermanentThrottlePreset(String name, double bandwidthDown, double bandwidthUp, int latency, int mtu) {
            super(name, new ThrottleSetting(bandwidthDown, bandwidthUp, 100, 100, latency, 100, mtu, 100, 100, 100));
        }
    }
}
