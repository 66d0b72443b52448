/*
 * Turns an authentication header value into an object that records its scheme, and turns that
 * object back into text. parseChallenge always yields a GenericChallenge. parseAuthorization
 * yields a BasicAuthorization for the Basic scheme, in any letter case, and a GenericAuthorization
 * otherwise. Both take the scheme as the first run of non-whitespace characters and pass the rest
 * to parseParameters. When a list breaks off, the pairs already read and the exception are kept on
 * the object instead of being thrown. Each toHeaderValue rebuilds parsed parameters only after a
 * clean parse and otherwise echoes the stored remainder.
 */
package com.xk72.charles.lib;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Parses and writes the Authorization / Proxy-Authorization credentials and the WWW-Authenticate /
 * Proxy-Authenticate challenges (RFC 7235).
 */
public class AuthorizationUtils {

    public static Challenge parseChallenge(String value) throws ParseException {
        String scheme = parseScheme(value);
        GenericChallenge challenge = new GenericChallenge(scheme);
        // The trimmed remainder is kept as written so it can be echoed when it isn't a parameter
        // list or fails to parse.
        challenge.setValue(value.substring(scheme.length()).trim());
        try {
            challenge.parameters = parseParameters(challenge.getValue(), challenge.partial);
        } catch (ParseException e) {
            // A failure doesn't propagate: the pairs read before the break are exposed, or null if
            // there were none, and the recorded exception makes toHeaderValue fall back to the raw
            // value.
            challenge.parameters = challenge.partial.isEmpty() ? null : challenge.partial;
            challenge.parseException = e;
        }
        return challenge;
    }

    public static Authorization parseAuthorization(String value) throws ParseException {
        String scheme = parseScheme(value);
        String rest = value.substring(scheme.length()).trim();
        if (scheme.equalsIgnoreCase("Basic")) {
            String decoded;
            try {
                // Decoding as ISO-8859-1 matches the encoding BasicAuthorization.toHeaderValue
                // uses, so the bytes round-trip. Malformed Base64 becomes a ParseException
                // positioned at the end of the scheme.
                decoded = new String(Base64.getDecoder().decode(rest), StandardCharsets.ISO_8859_1);
            } catch (IllegalArgumentException e) {
                throw new ParseException("Invalid Basic credentials: " + e.getMessage(), scheme.length());
            }
            BasicAuthorization basic = new BasicAuthorization(scheme);
            // Only the first colon splits, so a password may contain colons, e.g. "alice:a:b"
            // gives user alice and password "a:b". With no colon, the whole text is the user id
            // and the password stays null.
            int colon = decoded.indexOf(':');
            if (colon != -1) {
                basic.setUserId(decoded.substring(0, colon));
                basic.setPassword(decoded.substring(colon + 1));
            } else {
                basic.setUserId(decoded);
            }
            return basic;
        }
        GenericAuthorization authorization = new GenericAuthorization(scheme);
        authorization.setValue(rest);
        try {
            authorization.parameters = parseParameters(rest, authorization.partial);
        } catch (ParseException e) {
            authorization.parameters = authorization.partial.isEmpty() ? null : authorization.partial;
            authorization.parseException = e;
        }
        return authorization;
    }

    public static String toHeaderValue(Challenge challenge) {
        return challenge.toHeaderValue();
    }

    public static String toHeaderValue(Authorization authorization) {
        return authorization.toHeaderValue();
    }

    /**
     * Throws for null or blank input. Otherwise returns the leading token of the trimmed text,
     * e.g. "Digest realm=x" gives "Digest", or the whole text when it has no whitespace.
     */
    private static String parseScheme(String value) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            throw new ParseException("Missing authentication scheme", 0);
        }
        value = value.trim();
        int end = 0;
        while (end < value.length() && !Character.isWhitespace(value.charAt(end))) {
            end++;
        }
        return value.substring(0, end);
    }

    /**
     * Reads a comma separated list of name=value pairs, values optionally quoted. Returns null when
     * the text is not such a list (e.g. a token68), and throws when a list breaks off part way;
     * the pairs read so far are left in partial.
     */
    private static List<NameValue> parseParameters(String text, List<NameValue> partial) throws ParseException {
        // Three cases count as not a list: empty text, text with no '=', and a single
        // token68-shaped word whose '=' signs are only trailing padding. For example, "dXNlcg=="
        // returns null while "realm=x" is parsed.
        if (text.isEmpty() || text.indexOf('=') == -1 || text.matches("[A-Za-z0-9\\-._~+/]+=*")) {
            return null;
        }
        int i = 0;
        int n = text.length();
        while (i < n) {
            // Commas and whitespace between pairs are skipped, so empty elements such as
            // "a=1,,b=2" are tolerated.
            while (i < n && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i)))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            int eq = text.indexOf('=', i);
            if (eq == -1) {
                throw new ParseException("Expected name=value at position " + i, i);
            }
            String name = text.substring(i, eq).trim();
            // A comma or space in the name means the text before '=' spanned more than one
            // element, e.g. "a, b=1" fails here.
            if (name.isEmpty() || name.indexOf(',') != -1 || name.indexOf(' ') != -1) {
                throw new ParseException("Invalid parameter name at position " + i, i);
            }
            i = eq + 1;
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            String value;
            boolean quoted = i < n && text.charAt(i) == '"';
            if (quoted) {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && text.charAt(i) != '"') {
                    char c = text.charAt(i);
                    // A backslash takes the following character literally, so an escaped quote
                    // doesn't end the string.
                    if (c == '\\' && i + 1 < n) {
                        c = text.charAt(++i);
                    }
                    sb.append(c);
                    i++;
                }
                // Running out of text before the closing quote throws, leaving the earlier pairs
                // in partial.
                if (i >= n) {
                    throw new ParseException("Unterminated quoted string for " + name, i);
                }
                i++;
                value = sb.toString();
            } else {
                // An unquoted value runs to the next comma or to the end and is trimmed. i then
                // rests on that comma, which the skip loop consumes.
                int end = text.indexOf(',', i);
                if (end == -1) {
                    end = n;
                }
                value = text.substring(i, end).trim();
                i = end;
            }
            // The quoted flag lets formatParameters write each value back in the form it was read.
            partial.add(new NameValue(name, value, quoted));
        }
        return partial;
    }

    private static String formatParameters(List<NameValue> parameters) {
        StringBuilder sb = new StringBuilder();
        for (NameValue nv : parameters) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(nv.getName()).append('=');
            // A null value is written as empty, e.g. "name=".
            String v = nv.getValue() != null ? nv.getValue() : "";
            if (nv.quoted) {
                // Backslashes are escaped before quotes so that the backslashes added for quotes
                // aren't doubled, e.g. a"b is written as "a\"b".
                sb.append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    public static class NameValue {
        private final String name;
        private String value;
        private final boolean quoted;

        public NameValue(String name, String value, boolean quoted) {
            this.name = name;
            this.value = value;
            this.quoted = quoted;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static abstract class Challenge {
        private final String scheme;

        protected Challenge(String scheme) {
            this.scheme = scheme;
        }

        public String getScheme() {
            return scheme;
        }

        protected abstract String toHeaderValue();
    }

    public static class GenericChallenge extends Challenge {
        private String value;
        private List<NameValue> parameters;
        /**
         * parseParameters fills this as it goes, so pairs survive a parse failure.
         */
        private final List<NameValue> partial = new ArrayList<>();
        private ParseException parseException;

        public GenericChallenge(String scheme) {
            super(scheme);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<NameValue> getParameters() {
            return parameters;
        }

        public ParseException getParseException() {
            return parseException;
        }

        @Override
        protected String toHeaderValue() {
            // Parameters are rebuilt only after a complete parse. A token68 value or a partly
            // parsed list is echoed as stored, and an empty value yields the scheme alone.
            if (parameters != null && parseException == null) {
                return getScheme() + " " + formatParameters(parameters);
            }
            return value == null || value.isEmpty() ? getScheme() : getScheme() + " " + value;
        }
    }

    public static abstract class Authorization {
        private final String scheme;

        protected Authorization(String scheme) {
            this.scheme = scheme;
        }

        public String getScheme() {
            return scheme;
        }

        protected abstract String toHeaderValue();
    }

    public static class BasicAuthorization extends Authorization {
        private String userId;
        private String password;

        public BasicAuthorization(String scheme) {
            super(scheme);
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        @Override
        protected String toHeaderValue() {
            // A null password leaves out the colon, so a lone user id encodes as just that id. A
            // null user id contributes nothing.
            String credentials = (userId != null ? userId : "") + (password != null ? ":" + password : "");
            return getScheme() + " " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    public static class GenericAuthorization extends Authorization {
        private String value;
        private List<NameValue> parameters;
        private final List<NameValue> partial = new ArrayList<>();
        private ParseException parseException;

        public GenericAuthorization(String scheme) {
            super(scheme);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<NameValue> getParameters() {
            return parameters;
        }

        public ParseException getParseException() {
            return parseException;
        }

        @Override
        protected String toHeaderValue() {
            if (parameters != null && parseException == null) {
                return getScheme() + " " + formatParameters(parameters);
            }
            return value == null || value.isEmpty() ? getScheme() : getScheme() + " " + value;
        }
    }
}
