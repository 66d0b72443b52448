/*
 * Parses and compares version strings such as the Java or OS version, keeping up to four numeric
 * parts, any of which may be null. Comparison goes from major to build, and a part that is null on
 * either side is skipped, not treated as zero.
 */
package com.xk72.lib;

/**
 * A version represents a short number string, containing up to 4 version number components separated by '.' or '_'.
 */
public class Version implements Comparable {
    private Integer major;
    private Integer minor;
    private Integer patch;
    private Integer build;

    public Version(Integer major, Integer minor, Integer patch, Integer build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    /**
     * Entries past the fourth are ignored; a shorter array leaves the later parts null.
     */
    public Version(Integer[] numbers) {
        setParts(numbers);
    }

    /**
     * Parses the supplied string, split on '.' and '_': up to 4 numbers are recognised. Parts that are not numbers are
     * left null.
     */
    public Version(String stamp) {
        // Example: "1.8.0_292" gives 1, 8, 0 and 292, while "17.0.2-ea" gives 17, 0 and a null
        // patch because "2-ea" does not parse.
        String[] numbers = stamp.split("(\\.|_)");
        Integer[] parsedStamps = new Integer[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            try {
                parsedStamps[i] = Integer.parseInt(numbers[i]);
            } catch (NumberFormatException ignore) {
            }
        }
        setParts(parsedStamps);
    }

    private void setParts(Integer[] parsedStamps) {
        this.major = parsedStamps.length > 0 ? parsedStamps[0] : null;
        this.minor = parsedStamps.length > 1 ? parsedStamps[1] : null;
        this.patch = parsedStamps.length > 2 ? parsedStamps[2] : null;
        this.build = parsedStamps.length > 3 ? parsedStamps[3] : null;
    }

    /**
     * Parse the specified version number, and return true if this version is greater than or equal to the given version.
     */
    public boolean isAtLeast(String stamp) {
        return compareParts(new Version(stamp)) >= 0;
    }

    public boolean isNotEqualTo(String stamp) {
        return compareParts(new Version(stamp)) != 0;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getPatch() {
        return patch;
    }

    public Integer getBuild() {
        return build;
    }

    public static Version currentJavaVersion() {
        return new Version(System.getProperty("java.version"));
    }

    public static Version currentOsVersion() {
        return new Version(System.getProperty("os.version"));
    }

    /**
     * Returns -1, 0 or 1. Example: 1.8 against "1.8.0_292" gives 0, since patch and build are null
     * on one side, so isAtLeast("1.8.0_292") is true for version 1.8.
     */
    public int compareParts(Version other) {
        if (this.getMajor() != null && other.getMajor() != null) {
            if (this.getMajor() < other.getMajor()) return -1;
            else if (this.getMajor() > other.getMajor()) return 1;
        }
        if (this.getMinor() != null && other.getMinor() != null) {
            if (this.getMinor() < other.getMinor()) return -1;
            else if (this.getMinor() > other.getMinor()) return 1;
        }
        if (this.getPatch() != null && other.getPatch() != null) {
            if (this.getPatch() < other.getPatch()) return -1;
            else if (this.getPatch() > other.getPatch()) return 1;
        }
        if (this.getBuild() != null && other.getBuild() != null) {
            if (this.getBuild() < other.getBuild()) return -1;
            else if (this.getBuild() > other.getBuild()) return 1;
        }
        return 0;
    }

    /**
     * A non-Version argument fails the cast with ClassCastException.
     */
    public int compareTo(Object o) {
        return compareParts((Version) o);
    }
}
