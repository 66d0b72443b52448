/*
 * Pretty-prints CSS in one pass, tracking a lexical State (strings, escapes, comments) and a
 * syntactic Type (selector, property, value, media). From these it tells a CssBuffer where to open
 * and close blocks, indent and break lines. Each character is classified and appended, then
 * followed by any queued line break, block close or value start. Structural characters act only in
 * the default state, so braces inside strings or comments are copied unchanged. Null input returns
 * null.
 */
package com.xk72.util.css;

public class SimpleFormatter {

    public static String format(String input) {
        if (input == null) { return null; }

        char[] s = input.toCharArray();
        CssBuffer buf = new CssBuffer();
        State state = State.DEFAULT;
        // the state an escape returns to
        State escaped = State.DEFAULT;
        Type type = Type.SELECTOR;

        for (int i = 0; i < s.length; i++) {

            // For cp, 1 breaks the line and 2 closes the block, both after the character is
            // appended; both flags reset for every character.
            int cs = 0; // state correction
            int cp = 0; // post processing

            // detect state
            switch (state) {
                // The character after a backslash is copied uninterpreted, then the saved state
                // resumes, so an escaped quote never closes a string.
                case ESCAPE:
                    state = escaped;
                    break;

                case DOUBLE_QUOTE_STRING:
                    if (s[i] == '\\') {
                        escaped = state;
                        state = State.ESCAPE;
                    } else if ((s[i] == '"') || isNewline(s[i])) {
                        // A line break also ends the string, so an unterminated quote cannot
                        // swallow the rest of the stylesheet.
                        state = State.DEFAULT;
                    }
                    break;

                case SINGLE_QUOTE_STRING:
                    if (s[i] == '\\') {
                        escaped = state;
                        state = State.ESCAPE;
                    } else if ((s[i] == '\'') || isNewline(s[i])) {
                        state = State.DEFAULT;
                    }
                    break;

                case COMMENT:
                    if (s[i] == '*') {
                        state = State.MAYBE_COMMENT_END;
                    } else if (s[i] == '\\') {
                        escaped = State.COMMENT;
                        state = State.ESCAPE;
                    }
                    break;

                case MAYBE_COMMENT_END:
                    if (s[i] == '/') {
                        state = State.DEFAULT;
                    } else if (s[i] == '*') {
                        state = State.MAYBE_COMMENT_END;
                    } else if (s[i] == '\\') {
                        escaped = State.COMMENT;
                        state = State.ESCAPE;
                    } else {
                        state = State.COMMENT;
                    }
                    break;

                case MAYBE_COMMENT:
                    if (s[i] == '*') {
                        state = State.COMMENT;
                        break;
                    }
                    // The '/' was already copied; a character other than '*' falls through to
                    // DEFAULT so it still gets classified.
                    state = State.DEFAULT;
                    // not a comment: handle the character as in the default state

                case DEFAULT:
                    switch (s[i]) {

                        case '"':
                            state = State.DOUBLE_QUOTE_STRING;
                            break;

                        case '\'':
                            state = State.SINGLE_QUOTE_STRING;
                            break;

                        case '\\':
                            escaped = State.DEFAULT;
                            state = State.ESCAPE;
                            break;

                        case '/':
                            state = State.MAYBE_COMMENT;
                            break;

                        // not part of the state, but post-processing

                        case '{':
                            // After a selector, '{' opens declarations (PROPERTY); after @media it
                            // opens nested rules, so the type returns to SELECTOR.
                            if (type == Type.SELECTOR || type == Type.MEDIA) {
                                type = (type == Type.MEDIA) ? Type.SELECTOR : Type.PROPERTY;
                                cp = 1;
                                buf.openBlock();
                                buf.indent();
                            }
                            break;

                        case '}':
                            // unindent and newLine run before the '}' is appended, putting it on
                            // its own line; closeBlock follows it.
                            type = Type.SELECTOR;
                            cp = 2;
                            buf.unindent();
                            buf.newLine();
                            break;

                        case ':':
                            // Only a ':' inside PROPERTY starts a value, so the colon of a
                            // selector such as 'a:hover' causes no change.
                            if (type == Type.PROPERTY) {
                                type = Type.VALUE;
                                cs = 1;
                            }
                            break;

                        case ',':
                            // Commas between selectors break the line, while commas inside
                            // declarations stay inline.
                            if (type != Type.PROPERTY && type != Type.VALUE) {
                                cp = 1;
                            }
                            break;

                        case ';':
                            // Every ';' breaks the line; outside a block, as after '@import ...;',
                            // the type also resets to SELECTOR.
                            if (type == Type.VALUE) {
                                type = Type.PROPERTY;
                                cp = 1;
                            } else if (type == Type.PROPERTY) {
                                cp = 1;
                            } else {
                                type = Type.SELECTOR;
                                cp = 1;
                            }
                            break;

                        default:
                            if (type == Type.SELECTOR && isMediaAt(s, i)) {
                                type = Type.MEDIA;
                            }
                            break;
                    }
            }

            if (state != State.COMMENT) {
                buf.append(s[i]);
            } else {
                buf.appendComment(s[i]);
            }

            // post processing
            switch (cp) {
                case 1:
                    buf.newLine();
                    break;

                case 2:
                    buf.closeBlock();
                    break;
            }

            // state correction
            if (cs != 0) { buf.startValue(); }
        }

        return buf.toString();
    }

    private static boolean isMediaAt(char s[], int i) {
        if (s[i] != '@') { return false; }
        // The '@' must open the text or follow whitespace or '}', so '}@media' matches but
        // 'a@media' does not; the length check keeps the six-character substring inside the array.
        if( i > 0 && !Character.isWhitespace(s[i - 1]) && s[i - 1] != '}' ) { return false; }
        return s.length >= i + 6 && new String(s, i, 6).equalsIgnoreCase("@media");
    }

    private static boolean isNewline(char ch) {
        return (ch == '\n') || (ch == '\r');
    }
}
