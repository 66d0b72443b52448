package com.xk72.util.css;

/**
 * Where SimpleFormatter is in the text: plain CSS, a string, an escape or a comment.
 */
enum State {
    DEFAULT,
    ESCAPE,
    DOUBLE_QUOTE_STRING,
    SINGLE_QUOTE_STRING,
    COMMENT,
    MAYBE_COMMENT,
    MAYBE_COMMENT_END
}
