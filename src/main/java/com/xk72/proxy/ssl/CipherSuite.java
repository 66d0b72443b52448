/*
 * Maps the two-byte cipher suite identifiers used in TLS handshakes to readable names. A static
 * initializer fills a private hash map, keyed by the pair of byte values, with one immutable
 * instance per known pair, and lookup answers from that map. A pair missing from the map gets a
 * fresh instance whose name is built from the hex bytes. That name is a GREASE label when the
 * bytes fit the GREASE pattern and an unknown label otherwise. Some early entries carry an
 * SSL-prefixed legacy name beside the TLS name, and the order of the static members decides
 * whether the map exists when the initializer and the public constant use it.
 */
package com.xk72.proxy.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances cannot change after construction, and the constructors are private, so outside code
 * gets them only through lookup or the public constant.
 */
public class CipherSuite {
    /**
     * All registered pairs use values from 0x00 to 0xFF, so a caller holding signed Java bytes
     * should mask them with 0xFF before calling; passing -64 where 0xC0 is meant gives the unknown
     * branch instead of the registered suite.
     */
    public static CipherSuite lookup(final int firstByte, final int secondByte) {
        // A hit returns the shared instance built during class initialization, so repeated lookups
        // of a registered pair return the same object.
        CipherSuite suite = registry.get(new CipherSuiteKey(firstByte, secondByte));

        // A miss is never cached, and each call for an unregistered pair builds a new instance.
        // Compare these results by name rather than by identity.
        if(suite == null) {
            // GREASE is tested only after the registry miss, so a registered pair is never
            // relabelled; in fact no registered pair has two equal bytes ending in the nibble 0xA.
            if(isGrease(firstByte, secondByte)) {
                // For example lookup(0x2A, 0x2A) gives "TLS_GREASE 0x2a 0x2a", because %02x prints
                // lowercase hex padded to two digits; the three-argument constructor makes the
                // legacy name the same string.
                suite = new CipherSuite(firstByte, secondByte, String.format("TLS_GREASE 0x%02x 0x%02x", firstByte, secondByte));
            } else {
                // For example lookup(0x00, 0x1C), which falls in the gap between the DH anon and
                // KRB5 entries, gives "Unknown Cipher Suite 0x00 0x1c".
                suite = new CipherSuite(firstByte, secondByte, String.format("Unknown Cipher Suite 0x%02x 0x%02x", firstByte, secondByte));
            }
        }

        // Never null, since both the hit path and each of the two fallback branches assign suite.
        return suite;
    }

    /**
     * True when both bytes are equal and their low four bits are 0xA, which holds for the sixteen
     * pairs 0x0A 0x0A, 0x1A 0x1A and so on up to 0xFA 0xFA. For 0x3A and 0x3A, 0x3A & 0x0F is 0x0A
     * and the bytes match, so the result is true; 0x0A with 0x1A fails the equality test and gives
     * false.
     */
    private static boolean isGrease(final int first, final int second) {
        return (first == second) && ((first & 0x0f) == 0x0a);
    }

    /**
     * Registers a suite whose legacy name is the same as its TLS name; passing the name twice
     * makes the suffix check in registerAliased pass without effect.
     */
    private static void register(int firstByte, int secondByte, String name) {
        registerAliased(firstByte, secondByte, name, name);
    }

    /**
     * Called only from the static initializer, so the registry is written only during class
     * initialization and afterwards only read by lookup. A second call with the same pair replaces
     * the earlier entry, because HashMap.put overwrites.
     */
    private static void registerAliased(int firstByte, int secondByte, final String name, final String legacyName) {
        // Rejects an alias pair unless both names agree after their first three characters.
        // "TLS_RSA_WITH_NULL_MD5" and "SSL_RSA_WITH_NULL_MD5" both reduce to "_RSA_WITH_NULL_MD5"
        // and pass. A name shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException instead.
        if(!name.substring(3).equals(legacyName.substring(3))) {
            // This runs inside the static initializer, so the exception reaches callers as an
            // ExceptionInInitializerError on first use of the class, and later uses fail with
            // NoClassDefFoundError. The message is the legacy name that failed the check.
            throw new IllegalArgumentException(legacyName);
        }
        CipherSuite suite = new CipherSuite(firstByte, secondByte, name, legacyName);
        registry.put(new CipherSuiteKey(firstByte, secondByte), suite);
    }

    /**
     * Used by lookup for its fallback instances; the legacy name is the same string as the name.
     */
    private CipherSuite(int firstByte, int secondByte, String name) {
        this(firstByte, secondByte, name, name);
    }

    /**
     * No checks are made here. The names come either from the literal strings in the static table
     * or from the formatted strings in lookup.
     */
    private CipherSuite(int firstByte, int secondByte, String name, String legacyName) {
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.name = name;
        this.legacyName = legacyName;
    }

    /**
     * For registered pairs this is the TLS-prefixed name. For unregistered pairs it is the
     * formatted GREASE or unknown label.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the SSL-prefixed alias for suites registered through registerAliased with two
     * different names. For every other instance, fallback ones included, it returns the same
     * string as getName.
     */
    public String getLegacyName() {
        return legacyName;
    }

    /**
     * Returns the TLS name rather than the legacy one, so string concatenation and logging show
     * the TLS form.
     */
    @Override
    public String toString() {
        return name;
    }

    private final int firstByte;
    private final int secondByte;
    private final String name;
    /**
     * Holds the same string reference as name unless registerAliased was given a different legacy
     * string.
     */
    private final String legacyName;

    /**
     * Must be declared above the static block, because static field initializers and static blocks
     * run in textual order. If it were moved below the block, register would run against a null
     * field and class initialization would fail with a NullPointerException.
     */
    private static Map<CipherSuiteKey, CipherSuite> registry = new HashMap<>();

    static {
        // Entries are grouped by first byte: 0x00 for the classic suites, 0x13 for the TLS 1.3
        // suites, 0xC0 for elliptic-curve and later suites, and 0xCC for the ChaCha20-Poly1305
        // suites, with two signalling values at 0x00 0xFF and 0x56 0x00. Unlisted pairs such as
        // 0x00 0x1C, 0x00 0x1D or 0x00 0x47 through 0x00 0x66 fall to the unknown branch of
        // lookup. Call order matters only if a pair is repeated, in which case the last call wins.
        register(0x00, 0x00, "TLS_NULL_WITH_NULL_NULL");
        // The aliased entries are 0x00 0x01 to 0x00 0x1B, except 0x06, 0x07 and 0x0B to 0x10,
        // which have only the TLS name.
        registerAliased(0x00, 0x01, "TLS_RSA_WITH_NULL_MD5", "SSL_RSA_WITH_NULL_MD5");
        registerAliased(0x00, 0x02, "TLS_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_SHA");
        registerAliased(0x00, 0x03, "TLS_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        registerAliased(0x00, 0x04, "TLS_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_RC4_128_MD5");
        registerAliased(0x00, 0x05, "TLS_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_SHA");
        register(0x00, 0x06, "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
        register(0x00, 0x07, "TLS_RSA_WITH_IDEA_CBC_SHA");
        registerAliased(0x00, 0x08, "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
        registerAliased(0x00, 0x09, "TLS_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA");
        registerAliased(0x00, 0x0A, "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");

        register(0x00, 0x0B, "TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA");
        register(0x00, 0x0C, "TLS_DH_DSS_WITH_DES_CBC_SHA");
        register(0x00, 0x0D, "TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA");
        register(0x00, 0x0E, "TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA");
        register(0x00, 0x0F, "TLS_DH_RSA_WITH_DES_CBC_SHA");
        register(0x00, 0x10, "TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA");

        registerAliased(0x00, 0x11, "TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
        registerAliased(0x00, 0x12, "TLS_DHE_DSS_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA");
        registerAliased(0x00, 0x13, "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
        registerAliased(0x00, 0x14, "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
        registerAliased(0x00, 0x15, "TLS_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA");
        registerAliased(0x00, 0x16, "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        registerAliased(0x00, 0x17, "TLS_DH_anon_EXPORT_WITH_RC4_40_MD5", "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
        registerAliased(0x00, 0x18, "TLS_DH_anon_WITH_RC4_128_MD5", "SSL_DH_anon_WITH_RC4_128_MD5");
        registerAliased(0x00, 0x19, "TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
        registerAliased(0x00, 0x1A, "TLS_DH_anon_WITH_DES_CBC_SHA", "SSL_DH_anon_WITH_DES_CBC_SHA");
        registerAliased(0x00, 0x1B, "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA", "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");

        // The KRB5 run covers 0x00 0x1E to 0x00 0x2B; 0x1C and 0x1D are not registered.
        register(0x00, 0x1E, "TLS_KRB5_WITH_DES_CBC_SHA");
        register(0x00, 0x1F, "TLS_KRB5_WITH_3DES_EDE_CBC_SHA");
        register(0x00, 0x20, "TLS_KRB5_WITH_RC4_128_SHA");
        register(0x00, 0x21, "TLS_KRB5_WITH_IDEA_CBC_SHA");
        register(0x00, 0x22, "TLS_KRB5_WITH_DES_CBC_MD5");
        register(0x00, 0x23, "TLS_KRB5_WITH_3DES_EDE_CBC_MD5");
        register(0x00, 0x24, "TLS_KRB5_WITH_RC4_128_MD5");
        register(0x00, 0x25, "TLS_KRB5_WITH_IDEA_CBC_MD5");
        register(0x00, 0x26, "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA");
        register(0x00, 0x27, "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA");
        register(0x00, 0x28, "TLS_KRB5_EXPORT_WITH_RC4_40_SHA");
        register(0x00, 0x29, "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5");
        register(0x00, 0x2A, "TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5");
        register(0x00, 0x2B, "TLS_KRB5_EXPORT_WITH_RC4_40_MD5");

        register(0x00, 0x2C, "TLS_PSK_WITH_NULL_SHA");
        register(0x00, 0x2D, "TLS_DHE_PSK_WITH_NULL_SHA");
        register(0x00, 0x2E, "TLS_RSA_PSK_WITH_NULL_SHA");

        register(0x00, 0x2F, "TLS_RSA_WITH_AES_128_CBC_SHA");
        register(0x00, 0x30, "TLS_DH_DSS_WITH_AES_128_CBC_SHA");
        register(0x00, 0x31, "TLS_DH_RSA_WITH_AES_128_CBC_SHA");
        register(0x00, 0x32, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        register(0x00, 0x33, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        register(0x00, 0x34, "TLS_DH_anon_WITH_AES_128_CBC_SHA");
        register(0x00, 0x35, "TLS_RSA_WITH_AES_256_CBC_SHA");
        register(0x00, 0x36, "TLS_DH_DSS_WITH_AES_256_CBC_SHA");
        register(0x00, 0x37, "TLS_DH_RSA_WITH_AES_256_CBC_SHA");
        register(0x00, 0x38, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
        register(0x00, 0x39, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        register(0x00, 0x3A, "TLS_DH_anon_WITH_AES_256_CBC_SHA");

        register(0x00, 0x3B, "TLS_RSA_WITH_NULL_SHA256");
        register(0x00, 0x3C, "TLS_RSA_WITH_AES_128_CBC_SHA256");
        register(0x00, 0x3D, "TLS_RSA_WITH_AES_256_CBC_SHA256");
        register(0x00, 0x3E, "TLS_DH_DSS_WITH_AES_128_CBC_SHA256");
        register(0x00, 0x3F, "TLS_DH_RSA_WITH_AES_128_CBC_SHA256");
        register(0x00, 0x40, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        register(0x00, 0x41, "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA");
        register(0x00, 0x42, "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA");
        register(0x00, 0x43, "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA");
        register(0x00, 0x44, "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA");
        register(0x00, 0x45, "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA");
        register(0x00, 0x46, "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA");

        register(0x00, 0x67, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        register(0x00, 0x68, "TLS_DH_DSS_WITH_AES_256_CBC_SHA256");
        register(0x00, 0x69, "TLS_DH_RSA_WITH_AES_256_CBC_SHA256");
        register(0x00, 0x6A, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
        register(0x00, 0x6B, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
        register(0x00, 0x6C, "TLS_DH_anon_WITH_AES_128_CBC_SHA256");
        register(0x00, 0x6D, "TLS_DH_anon_WITH_AES_256_CBC_SHA256");

        register(0x00, 0x84, "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA");
        register(0x00, 0x85, "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA");
        register(0x00, 0x86, "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA");
        register(0x00, 0x87, "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA");
        register(0x00, 0x88, "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA");
        register(0x00, 0x89, "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA");

        register(0x00, 0x8A, "TLS_PSK_WITH_RC4_128_SHA");
        register(0x00, 0x8B, "TLS_PSK_WITH_3DES_EDE_CBC_SHA");
        register(0x00, 0x8C, "TLS_PSK_WITH_AES_128_CBC_SHA");
        register(0x00, 0x8D, "TLS_PSK_WITH_AES_256_CBC_SHA");
        register(0x00, 0x8E, "TLS_DHE_PSK_WITH_RC4_128_SHA");
        register(0x00, 0x8F, "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA");
        register(0x00, 0x90, "TLS_DHE_PSK_WITH_AES_128_CBC_SHA");
        register(0x00, 0x91, "TLS_DHE_PSK_WITH_AES_256_CBC_SHA");
        register(0x00, 0x92, "TLS_RSA_PSK_WITH_RC4_128_SHA");
        register(0x00, 0x93, "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA");
        register(0x00, 0x94, "TLS_RSA_PSK_WITH_AES_128_CBC_SHA");
        register(0x00, 0x95, "TLS_RSA_PSK_WITH_AES_256_CBC_SHA");

        register(0x00, 0x96, "TLS_RSA_WITH_SEED_CBC_SHA");
        register(0x00, 0x97, "TLS_DH_DSS_WITH_SEED_CBC_SHA");
        register(0x00, 0x98, "TLS_DH_RSA_WITH_SEED_CBC_SHA");
        register(0x00, 0x99, "TLS_DHE_DSS_WITH_SEED_CBC_SHA");
        register(0x00, 0x9A, "TLS_DHE_RSA_WITH_SEED_CBC_SHA");
        register(0x00, 0x9B, "TLS_DH_anon_WITH_SEED_CBC_SHA");

        register(0x00, 0x9C, "TLS_RSA_WITH_AES_128_GCM_SHA256");
        register(0x00, 0x9D, "TLS_RSA_WITH_AES_256_GCM_SHA384");
        register(0x00, 0x9E, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        register(0x00, 0x9F, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xA0, "TLS_DH_RSA_WITH_AES_128_GCM_SHA256");
        register(0x00, 0xA1, "TLS_DH_RSA_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xA2, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
        register(0x00, 0xA3, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xA4, "TLS_DH_DSS_WITH_AES_128_GCM_SHA256");
        register(0x00, 0xA5, "TLS_DH_DSS_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xA6, "TLS_DH_anon_WITH_AES_128_GCM_SHA256");
        register(0x00, 0xA7, "TLS_DH_anon_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xA8, "TLS_PSK_WITH_AES_128_GCM_SHA256");
        register(0x00, 0xA9, "TLS_PSK_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xAA, "TLS_DHE_PSK_WITH_AES_128_GCM_SHA256");
        register(0x00, 0xAB, "TLS_DHE_PSK_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xAC, "TLS_RSA_PSK_WITH_AES_128_GCM_SHA256");
        register(0x00, 0xAD, "TLS_RSA_PSK_WITH_AES_256_GCM_SHA384");
        register(0x00, 0xAE, "TLS_PSK_WITH_AES_128_CBC_SHA256");
        register(0x00, 0xAF, "TLS_PSK_WITH_AES_256_CBC_SHA384");
        register(0x00, 0xB0, "TLS_PSK_WITH_NULL_SHA256");
        register(0x00, 0xB1, "TLS_PSK_WITH_NULL_SHA384");
        register(0x00, 0xB2, "TLS_DHE_PSK_WITH_AES_128_CBC_SHA256");
        register(0x00, 0xB3, "TLS_DHE_PSK_WITH_AES_256_CBC_SHA384");
        register(0x00, 0xB4, "TLS_DHE_PSK_WITH_NULL_SHA256");
        register(0x00, 0xB5, "TLS_DHE_PSK_WITH_NULL_SHA384");
        register(0x00, 0xB6, "TLS_RSA_PSK_WITH_AES_128_CBC_SHA256");
        register(0x00, 0xB7, "TLS_RSA_PSK_WITH_AES_256_CBC_SHA384");
        register(0x00, 0xB8, "TLS_RSA_PSK_WITH_NULL_SHA256");
        register(0x00, 0xB9, "TLS_RSA_PSK_WITH_NULL_SHA384");
        register(0x00, 0xBA, "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        register(0x00, 0xBB, "TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256");
        register(0x00, 0xBC, "TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        register(0x00, 0xBD, "TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256");
        register(0x00, 0xBE, "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        register(0x00, 0xBF, "TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256");
        register(0x00, 0xC0, "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256");
        register(0x00, 0xC1, "TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256");
        register(0x00, 0xC2, "TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256");
        register(0x00, 0xC3, "TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256");
        register(0x00, 0xC4, "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256");
        register(0x00, 0xC5, "TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256");

        // A signalling value rather than a suite that can be negotiated; this is the entry that
        // the EMPTY_RENEGOTIATION_INFO_SCSV constant at the end of the class resolves to.
        register(0x00, 0xFF, "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

        // The five TLS 1.3 entries, 0x13 0x01 to 0x13 0x05, whose names carry no key exchange or
        // authentication part, unlike the rest of the table.
        register(0x13, 0x01, "TLS_AES_128_GCM_SHA256");
        register(0x13, 0x02, "TLS_AES_256_GCM_SHA384");
        register(0x13, 0x03, "TLS_CHACHA20_POLY1305_SHA256");
        register(0x13, 0x04, "TLS_AES_128_CCM_SHA256");
        register(0x13, 0x05, "TLS_AES_128_CCM_8_SHA256");

        // A second signalling value, and the only entry whose first byte is 0x56.
        register(0x56, 0x00, "TLS_FALLBACK_SCSV");

        // Every second byte from 0xC0 0x01 through 0xC0 0xAF is registered with no gaps, so lookup
        // misses under first byte 0xC0 start at second byte 0xB0.
        register(0xC0, 0x01, "TLS_ECDH_ECDSA_WITH_NULL_SHA");
        register(0xC0, 0x02, "TLS_ECDH_ECDSA_WITH_RC4_128_SHA");
        register(0xC0, 0x03, "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x04, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x05, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x06, "TLS_ECDHE_ECDSA_WITH_NULL_SHA");
        register(0xC0, 0x07, "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA");
        register(0xC0, 0x08, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x09, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x0A, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x0B, "TLS_ECDH_RSA_WITH_NULL_SHA");
        register(0xC0, 0x0C, "TLS_ECDH_RSA_WITH_RC4_128_SHA");
        register(0xC0, 0x0D, "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x0E, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x0F, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA");

        register(0xC0, 0x10, "TLS_ECDHE_RSA_WITH_NULL_SHA");
        register(0xC0, 0x11, "TLS_ECDHE_RSA_WITH_RC4_128_SHA");
        register(0xC0, 0x12, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x13, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x14, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x15, "TLS_ECDH_anon_WITH_NULL_SHA");
        register(0xC0, 0x16, "TLS_ECDH_anon_WITH_RC4_128_SHA");
        register(0xC0, 0x17, "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x18, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x19, "TLS_ECDH_anon_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x1A, "TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x1B, "TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x1C, "TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x1D, "TLS_SRP_SHA_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x1E, "TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x1F, "TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA");

        register(0xC0, 0x20, "TLS_SRP_SHA_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x21, "TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x22, "TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x23, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        register(0xC0, 0x24, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        register(0xC0, 0x25, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256");
        register(0xC0, 0x26, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384");
        register(0xC0, 0x27, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        register(0xC0, 0x28, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        register(0xC0, 0x29, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256");
        register(0xC0, 0x2A, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384");
        register(0xC0, 0x2B, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        register(0xC0, 0x2C, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        register(0xC0, 0x2D, "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
        register(0xC0, 0x2E, "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384");
        register(0xC0, 0x2F, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");

        register(0xC0, 0x30, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        register(0xC0, 0x31, "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256");
        register(0xC0, 0x32, "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384");

        register(0xC0, 0x33, "TLS_ECDHE_PSK_WITH_RC4_128_SHA");
        register(0xC0, 0x34, "TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA");
        register(0xC0, 0x35, "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA");
        register(0xC0, 0x36, "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA");
        register(0xC0, 0x37, "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256");
        register(0xC0, 0x38, "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384");

        register(0xC0, 0x39, "TLS_ECDHE_PSK_WITH_NULL_SHA");
        register(0xC0, 0x3A, "TLS_ECDHE_PSK_WITH_NULL_SHA256");
        register(0xC0, 0x3B, "TLS_ECDHE_PSK_WITH_NULL_SHA384");

        register(0xC0, 0x3C, "TLS_RSA_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x3D, "TLS_RSA_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x3E, "TLS_DH_DSS_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x3F, "TLS_DH_DSS_WITH_ARIA_256_CBC_SHA384");

        register(0xC0, 0x40, "TLS_DH_RSA_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x41, "TLS_DH_RSA_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x42, "TLS_DHE_DSS_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x43, "TLS_DHE_DSS_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x44, "TLS_DHE_RSA_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x45, "TLS_DHE_RSA_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x46, "TLS_DH_anon_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x47, "TLS_DH_anon_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x48, "TLS_ECDHE_ECDSA_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x49, "TLS_ECDHE_ECDSA_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x4A, "TLS_ECDH_ECDSA_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x4B, "TLS_ECDH_ECDSA_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x4C, "TLS_ECDHE_RSA_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x4D, "TLS_ECDHE_RSA_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x4E, "TLS_ECDH_RSA_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x4F, "TLS_ECDH_RSA_WITH_ARIA_256_CBC_SHA384");

        register(0xC0, 0x50, "TLS_RSA_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x51, "TLS_RSA_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x52, "TLS_DHE_RSA_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x53, "TLS_DHE_RSA_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x54, "TLS_DH_RSA_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x55, "TLS_DH_RSA_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x56, "TLS_DHE_DSS_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x57, "TLS_DHE_DSS_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x58, "TLS_DH_DSS_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x59, "TLS_DH_DSS_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x5A, "TLS_DH_anon_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x5B, "TLS_DH_anon_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x5C, "TLS_ECDHE_ECDSA_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x5D, "TLS_ECDHE_ECDSA_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x5E, "TLS_ECDH_ECDSA_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x5F, "TLS_ECDH_ECDSA_WITH_ARIA_256_GCM_SHA384");

        register(0xC0, 0x60, "TLS_ECDHE_RSA_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x61, "TLS_ECDHE_RSA_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x62, "TLS_ECDH_RSA_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x63, "TLS_ECDH_RSA_WITH_ARIA_256_GCM_SHA384");

        register(0xC0, 0x64, "TLS_PSK_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x65, "TLS_PSK_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x66, "TLS_DHE_PSK_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x67, "TLS_DHE_PSK_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x68, "TLS_RSA_PSK_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x69, "TLS_RSA_PSK_WITH_ARIA_256_CBC_SHA384");
        register(0xC0, 0x6A, "TLS_PSK_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x6B, "TLS_PSK_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x6C, "TLS_DHE_PSK_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x6D, "TLS_DHE_PSK_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x6E, "TLS_RSA_PSK_WITH_ARIA_128_GCM_SHA256");
        register(0xC0, 0x6F, "TLS_RSA_PSK_WITH_ARIA_256_GCM_SHA384");
        register(0xC0, 0x70, "TLS_ECDHE_PSK_WITH_ARIA_128_CBC_SHA256");
        register(0xC0, 0x71, "TLS_ECDHE_PSK_WITH_ARIA_256_CBC_SHA384");

        register(0xC0, 0x72, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x73, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x74, "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x75, "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x76, "TLS_ECDHE_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x77, "TLS_ECDHE_RSA_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x78, "TLS_ECDH_RSA_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x79, "TLS_ECDH_RSA_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x7A, "TLS_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x7B, "TLS_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x7C, "TLS_DHE_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x7D, "TLS_DHE_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x7E, "TLS_DH_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x7F, "TLS_DH_RSA_WITH_CAMELLIA_256_GCM_SHA384");

        register(0xC0, 0x80, "TLS_DHE_DSS_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x81, "TLS_DHE_DSS_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x82, "TLS_DH_DSS_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x83, "TLS_DH_DSS_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x84, "TLS_DH_anon_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x85, "TLS_DH_anon_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x86, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x87, "TLS_ECDHE_ECDSA_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x88, "TLS_ECDH_ECDSA_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x89, "TLS_ECDH_ECDSA_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x8A, "TLS_ECDHE_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x8B, "TLS_ECDHE_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x8C, "TLS_ECDH_RSA_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x8D, "TLS_ECDH_RSA_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x8E, "TLS_PSK_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x8F, "TLS_PSK_WITH_CAMELLIA_256_GCM_SHA384");

        register(0xC0, 0x90, "TLS_DHE_PSK_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x91, "TLS_DHE_PSK_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x92, "TLS_RSA_PSK_WITH_CAMELLIA_128_GCM_SHA256");
        register(0xC0, 0x93, "TLS_RSA_PSK_WITH_CAMELLIA_256_GCM_SHA384");
        register(0xC0, 0x94, "TLS_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x95, "TLS_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x96, "TLS_DHE_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x97, "TLS_DHE_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x98, "TLS_RSA_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x99, "TLS_RSA_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x9A, "TLS_ECDHE_PSK_WITH_CAMELLIA_128_CBC_SHA256");
        register(0xC0, 0x9B, "TLS_ECDHE_PSK_WITH_CAMELLIA_256_CBC_SHA384");
        register(0xC0, 0x9C, "TLS_RSA_WITH_AES_128_CCM");
        register(0xC0, 0x9D, "TLS_RSA_WITH_AES_256_CCM");
        register(0xC0, 0x9E, "TLS_DHE_RSA_WITH_AES_128_CCM");
        register(0xC0, 0x9F, "TLS_DHE_RSA_WITH_AES_256_CCM");

        register(0xC0, 0xA0, "TLS_RSA_WITH_AES_128_CCM_8");
        register(0xC0, 0xA1, "TLS_RSA_WITH_AES_256_CCM_8");
        register(0xC0, 0xA2, "TLS_DHE_RSA_WITH_AES_128_CCM_8");
        register(0xC0, 0xA3, "TLS_DHE_RSA_WITH_AES_256_CCM_8");
        register(0xC0, 0xA4, "TLS_PSK_WITH_AES_128_CCM");
        register(0xC0, 0xA5, "TLS_PSK_WITH_AES_256_CCM");
        register(0xC0, 0xA6, "TLS_DHE_PSK_WITH_AES_128_CCM");
        register(0xC0, 0xA7, "TLS_DHE_PSK_WITH_AES_256_CCM");
        register(0xC0, 0xA8, "TLS_PSK_WITH_AES_128_CCM_8");
        register(0xC0, 0xA9, "TLS_PSK_WITH_AES_256_CCM_8");
        register(0xC0, 0xAA, "TLS_PSK_DHE_WITH_AES_128_CCM_8");
        register(0xC0, 0xAB, "TLS_PSK_DHE_WITH_AES_256_CCM_8");
        register(0xC0, 0xAC, "TLS_ECDHE_ECDSA_WITH_AES_128_CCM");
        register(0xC0, 0xAD, "TLS_ECDHE_ECDSA_WITH_AES_256_CCM");
        register(0xC0, 0xAE, "TLS_ECDHE_ECDSA_WITH_AES_128_CCM_8");
        register(0xC0, 0xAF, "TLS_ECDHE_ECDSA_WITH_AES_256_CCM_8");

        // The ChaCha20-Poly1305 group, second bytes 0xA8 to 0xAE under first byte 0xCC.
        register(0xCC, 0xA8, "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        register(0xCC, 0xA9, "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256");
        register(0xCC, 0xAA, "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256");
        register(0xCC, 0xAB, "TLS_PSK_WITH_CHACHA20_POLY1305_SHA256");
        register(0xCC, 0xAC, "TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256");
        register(0xCC, 0xAD, "TLS_DHE_PSK_WITH_CHACHA20_POLY1305_SHA256");
        register(0xCC, 0xAE, "TLS_RSA_PSK_WITH_CHACHA20_POLY1305_SHA256");
    }

    /**
     * Must stay below the static block, because static initializers run in textual order. If it
     * were placed above the block but below the registry, lookup would miss and this constant
     * would be a fresh "Unknown Cipher Suite 0x00 0xff" instance. Where it stands, it is the same
     * object that lookup(0x00, 0xff) returns later, so identity comparison against it works.
     */
    public static final CipherSuite EMPTY_RENEGOTIATION_INFO_SCSV = lookup(0x00, 0xff);
}
