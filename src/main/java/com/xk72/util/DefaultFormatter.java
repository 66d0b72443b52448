/*
 * Lays out script text in one left-to-right pass, appending to a builder. The pass tracks brace
 * depth for indentation, parenthesis depth, and a stack of open brace and bracket kinds. String,
 * template and comment runs are copied as they stand, and white space collapses. Block openers and
 * closers change depth and break lines, while semicolons and object commas break lines only
 * outside parentheses. startLine and newLine pass a lineStart flag, which is true right after a
 * break and holds indentation back until the next visible character.
 */
package com.xk72.util;

/**
 * Lays out JavaScript (and JSON) one statement per line, indenting the contents of each brace
 * block. Strings, template literals and comments are copied unchanged; other runs of white space
 * become one space.
 */
class DefaultFormatter implements StringFormatter {

    private static final String INDENT = "    ";

    @Override
    public String format(String script) {
        // The capacity allows a quarter extra for indents and breaks; the builder grows past it if
        // needed.
        StringBuilder out = new StringBuilder(script.length() + script.length() / 4);
        int depth = 0;
        int parens = 0;
        // the open braces and brackets, innermost last
        StringBuilder open = new StringBuilder();
        boolean lineStart = true;
        int n = script.length();
        int i = 0;
        while (i < n) {
            char c = script.charAt(i);
            if (c == '"' || c == '\'' || c == '`') {
                int end = i + 1;
                // The scan skips the character after each backslash, so an escaped quote such as
                // \" does not end the string; an unterminated string runs to the end of input.
                while (end < n && script.charAt(end) != c) {
                    if (script.charAt(end) == '\\') {
                        end++;
                    }
                    end++;
                }
                // end + 1 takes in the closing quote. The min keeps end within n when the scan ran
                // off the end, e.g. a backslash as the last character leaves end at n + 1.
                end = Math.min(end + 1, n);
                lineStart = startLine(out, lineStart, depth);
                out.append(script, i, end);
                i = end;
            } else if (c == '/' && i + 1 < n && script.charAt(i + 1) == '/') {
                // The newline itself is left for the white-space branch; newLine ends the output
                // line after the comment.
                int end = script.indexOf('\n', i);
                end = end < 0 ? n : end;
                lineStart = startLine(out, lineStart, depth);
                out.append(script, i, end);
                lineStart = newLine(out, lineStart);
                i = end;
            } else if (c == '/' && i + 1 < n && script.charAt(i + 1) == '*') {
                int end = script.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                lineStart = startLine(out, lineStart, depth);
                out.append(script, i, end);
                i = end;
            } else if (Character.isWhitespace(c)) {
                // A space is added only mid-line and not after another space, so "a \n\t b"
                // becomes "a b"; white space at line start is dropped because depth supplies the
                // indent.
                if (!lineStart && out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
                i++;
            } else if (c == '{' || c == '[' && isBlockStart(script, i + 1)) {
                lineStart = startLine(out, lineStart, depth);
                out.append(c);
                // Example: "{a:1,b:2}" comes out as "{", then "    a:1," and "    b:2" on their
                // own lines, then "}".
                open.append('{');
                depth++;
                lineStart = newLine(out, lineStart);
                i++;
            } else if (c == '}' || c == ']' && open.length() > 0 && open.charAt(open.length() - 1) == '{') {
                // Clamped at zero so a stray closer cannot make the indent negative.
                depth = Math.max(0, depth - 1);
                if (open.length() > 0) {
                    open.setLength(open.length() - 1);
                }
                lineStart = newLine(out, lineStart);
                lineStart = startLine(out, lineStart, depth);
                out.append(c);
                i++;
                // A closer followed by ',', ';', ')' or ']' keeps that character on its line, e.g.
                // "});" or "},".
                if (!followedBy(script, i, ",;)]")) {
                    lineStart = newLine(out, lineStart);
                }
            } else {
                lineStart = startLine(out, lineStart, depth);
                out.append(c);
                if (c == '(') {
                    parens++;
                } else if (c == ')') {
                    parens = Math.max(0, parens - 1);
                } else if (c == '[') {
                    open.append('[');
                } else if (c == ']' && open.length() > 0) {
                    open.setLength(open.length() - 1);
                } else if (c == ';' && parens == 0
                        || c == ',' && parens == 0 && open.length() > 0 && open.charAt(open.length() - 1) == '{') {
                    // A ';' breaks only outside parentheses, so "for (i = 0; i < n; i++)" stays on
                    // one line; a ',' breaks only directly inside a brace or block-style array.
                    lineStart = newLine(out, lineStart);
                }
                i++;
            }
        }
        // trim drops the final line break left by the last closer or statement.
        return out.toString().trim();
    }

    /**
     * An array holding objects or arrays is laid out like a block.
     */
    private static boolean isBlockStart(String script, int i) {
        while (i < script.length() && Character.isWhitespace(script.charAt(i))) {
            i++;
        }
        // Example: "[ {" counts as a block start, "[1" does not.
        return i < script.length() && (script.charAt(i) == '{' || script.charAt(i) == '[');
    }

    private static boolean followedBy(String script, int i, String chars) {
        while (i < script.length() && Character.isWhitespace(script.charAt(i))) {
            i++;
        }
        // At the end of input this returns false, so a final closer still gets its line break.
        return i < script.length() && chars.indexOf(script.charAt(i)) >= 0;
    }

    private static boolean startLine(StringBuilder out, boolean lineStart, int depth) {
        if (lineStart) {
            for (int d = 0; d < depth; d++) {
                out.append(INDENT);
            }
        }
        // Always false: once indented, the line has content.
        return false;
    }

    private static boolean newLine(StringBuilder out, boolean lineStart) {
        // Trailing spaces left by the white-space branch are removed before the break.
        while (out.length() > 0 && out.charAt(out.length() - 1) == ' ') {
            out.setLength(out.length() - 1);
        }
        // When already at line start no second '\n' is added, so newLine never makes an empty
        // line.
        if (!lineStart) {
            out.append('\n');
        }
        return true;
    }
}
