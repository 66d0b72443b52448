/*
 * Keeps the range as text and derives from it the network bytes and prefix length used for
 * matching. The derived fields are transient and the no-argument constructor leaves them unset, so
 * match parses the text lazily when network is null. match compares the leading prefix bits of an
 * address of the same length, and an IPv4 address never matches an IPv6 range or the reverse.
 */
package com.xk72.charles.lib;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.xk72.util.Copyable;

/**
 * An address range for access control: a single address, or an address with a prefix length
 * (CIDR, e.g. 192.168.1.0/24).
 */
public class IPRange implements Copyable {

    private String range;
    private transient byte[] network;
    private transient int prefix;

    public IPRange() {
    }

    public IPRange(String range) throws IPRangeFormatException {
        this.range = range;
        parse();
    }

    public static IPRange parseRange(String range) throws IPRangeFormatException {
        return new IPRange(range);
    }

    private void parse() throws IPRangeFormatException {
        String address = range.trim();
        int slash = address.indexOf('/');
        String prefixText = null;
        if (slash != -1) {
            prefixText = address.substring(slash + 1).trim();
            address = address.substring(0, slash).trim();
        }
        // only literal addresses: no name lookups
        if (address.isEmpty() || !(address.indexOf(':') != -1 || address.matches("[0-9.]+"))) {
            throw new IPRangeFormatException("Invalid IP address: " + range);
        }
        try {
            network = InetAddress.getByName(address).getAddress();
        } catch (UnknownHostException e) {
            throw new IPRangeFormatException("Invalid IP address: " + range);
        }
        if (prefixText != null) {
            try {
                prefix = Integer.parseInt(prefixText);
            } catch (NumberFormatException e) {
                throw new IPRangeFormatException("Invalid prefix length: " + range);
            }
            // The prefix must fit the address width: 0 to 32 for IPv4 and 0 to 128 for IPv6.
            if (prefix < 0 || prefix > network.length * 8) {
                throw new IPRangeFormatException("Invalid prefix length: " + range);
            }
        } else {
            // With no prefix, every bit counts, so a bare address matches only itself.
            prefix = network.length * 8;
        }
    }

    public boolean match(InetAddress address) {
        if (network == null) {
            try {
                parse();
            } catch (IPRangeFormatException e) {
                // A range that can't be parsed matches nothing instead of throwing.
                return false;
            }
        }
        byte[] bytes = address.getAddress();
        if (bytes.length != network.length) {
            return false;
        }
        int bits = prefix;
        for (int i = 0; i < bytes.length && bits > 0; i++, bits -= 8) {
            // Whole bytes are compared while at least 8 bits remain, and the last partial byte
            // keeps only its high bits. For example, /20 compares bytes 0 and 1 fully, then byte 2
            // under mask 0xf0, then stops. A /0 range compares nothing and matches any address of
            // the same family.
            int mask = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
            if ((bytes[i] & mask) != (network[i] & mask)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public String getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPRange && range != null && range.equals(((IPRange) o).range);
    }

    @Override
    public int hashCode() {
        return range != null ? range.hashCode() : 0;
    }

    @Override
    public String toString() {
        return range;
    }

    public static class IPRangeFormatException extends Exception {
        public IPRangeFormatException(String message) {
            super(message);
        }
    }
}
