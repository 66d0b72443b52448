/*
 * Compiles the expression once, case-insensitively, and accepts a node when a match occurs
 * anywhere in its string form.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;

import java.util.regex.Pattern;

/**
 * A filter that matches nodes based on a regular expression
 */
class RegexFilter implements NodeFilter {
    private final Pattern pattern;
    final String regex;
    final AbstractSessionFrame frame;

    RegexFilter(AbstractSessionFrame frame, String regex) {
        this.frame = frame;
        this.regex = regex;
        // An invalid expression throws PatternSyntaxException here, when the filter is built, not
        // during filtering.
        pattern = Pattern.compile(this.regex, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean accept(ModelNode mn) {
        // find allows a partial match, so "b" accepts "abc".
        return pattern.matcher(mn.toString()).find();
    }
}
