package com.xk72.util.css;

/**
 * The output of SimpleFormatter. Runs of white space in the input become one space, and lines
 * start with the indentation of the current block.
 */
class CssBuffer {

    private static final String INDENT = "    ";

    private final StringBuilder sb = new StringBuilder();
    private int depth;
    private boolean atLineStart = true;

    void append(char c) {
        if (Character.isWhitespace(c)) {
            // A space is never written at a line start, and never twice in a row.
            if (!atLineStart && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
        } else {
            startLine();
            sb.append(c);
        }
    }

    /**
     * Comment text is kept as it is.
     */
    void appendComment(char c) {
        // Unlike append, white space inside a comment is kept as it is.
        startLine();
        sb.append(c);
    }

    /**
     * Before the '{' of a block: one space separates it from the selector.
     */
    void openBlock() {
        // "a  {" comes out as "a {". At the start of a line no space is added.
        trimTrailingSpace();
        if (!atLineStart) {
            sb.append(' ');
        }
    }

    /**
     * After the '}' of a block.
     */
    void closeBlock() {
        newLine();
    }

    void indent() {
        depth++;
    }

    void unindent() {
        // An extra closing brace cannot make the depth negative.
        if (depth > 0) {
            depth--;
        }
    }

    void newLine() {
        trimTrailingSpace();
        if (!atLineStart) {
            sb.append('\n');
            atLineStart = true;
        }
    }

    /**
     * After the ':' of a declaration: one space before the value.
     */
    void startValue() {
        // Appended without a check. Input white space that follows is then skipped, since a space
        // is already last.
        sb.append(' ');
    }

    private void startLine() {
        if (atLineStart) {
            for (int i = 0; i < depth; i++) {
                sb.append(INDENT);
            }
            atLineStart = false;
        }
    }

    private void trimTrailingSpace() {
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ' && !atLineStart) {
            sb.setLength(sb.length() - 1);
        }
    }

    @Override
    public String toString() {
        // trim drops the final newline.
        return sb.toString().trim();
    }
}
