/*
 * Immutable record of one set of find settings: matching flags, a bitmask of where to search, the
 * query text, the scope and a path. Value equality lets the find dialog spot a repeated search in
 * its history, so every field takes part in both equals and hashCode.
 */
package com.xk72.charles.gui.find;

public class FindOptions {
    private final boolean caseSensitive;
    private final boolean wholeWords;
    private final boolean regEx;
    /**
     * Bits as the dialog builds them: 1 request header, 2 request body, 4 response header, 8
     * response body, 16 URL; e.g. 1|16 = 17 means request header and URL only.
     */
    private final int whereFlags;
    private final String text;
    private final Scope scope;
    private final String path;

    public enum Scope {
        SESSION, SELECTION, PATH
    }

    public FindOptions(boolean caseSensitive, boolean wholeWords, boolean regEx, int whereFlags, String text, Scope scope, String path) {
        this.caseSensitive = caseSensitive;
        this.wholeWords = wholeWords;
        this.regEx = regEx;
        this.whereFlags = whereFlags;
        this.text = text;
        this.scope = scope;
        this.path = path;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isRegEx() {
        return regEx;
    }

    public String getText() {
        return text;
    }

    public boolean isWholeWords() {
        return wholeWords;
    }

    public int getWhereFlags() {
        return whereFlags;
    }

    public Scope getScope() {
        return scope;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so each flag
        // mixes in a distinct constant.
        result = prime * result + (caseSensitive ? 1231 : 1237);
        result = prime * result + (regEx ? 1231 : 1237);
        result = prime * result + (wholeWords ? 1231 : 1237);
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + whereFlags;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FindOptions))
            return false;
        FindOptions other = (FindOptions) obj;
        if (caseSensitive != other.caseSensitive)
            return false;
        if (regEx != other.regEx)
            return false;
        if (wholeWords != other.wholeWords)
            return false;
        // Enum constants are singletons, so reference comparison is enough and also treats two
        // null scopes as equal.
        if (scope != other.scope)
            return false;
        if (whereFlags != other.whereFlags)
            return false;
        // A null path or text equals only null; otherwise String.equals compares contents.
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        return true;
    }
}
