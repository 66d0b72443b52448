/*
 * Supplies a syntax-pane kit whose lexer splits a segment of CSS into coloured tokens in one
 * left-to-right scan. Brace depth and whether a value is being read are locals of parse, so each
 * segment starts at depth zero with no memory of earlier text.
 */
package com.xk72.util.lexar;

import de.sciss.syntaxpane.DefaultSyntaxKit;
import de.sciss.syntaxpane.Lexer;
import de.sciss.syntaxpane.Token;
import de.sciss.syntaxpane.TokenType;

import java.util.List;

import javax.swing.text.Segment;

/**
 * Syntax colouring for CSS: comments, strings, at-rules, selectors, property names and values.
 */
public class CssSyntaxKit extends DefaultSyntaxKit {

    public CssSyntaxKit() {
        super(new CssLexer());
    }

    /**
     * Splits CSS into tokens. Outside a block the words are selectors (or at-rules); inside one,
     * words before a ':' are property names and the rest of the declaration is its value.
     */
    static class CssLexer implements Lexer {

        @Override
        public void parse(Segment segment, int ofst, List<Token> tokens) {
            char[] s = segment.array;
            int start = segment.offset;
            int end = segment.offset + segment.count;
            int depth = 0;
            boolean inValue = false;
            int i = start;
            while (i < end) {
                char c = s[i];
                int tokenStart = i;
                if (c == '/' && i + 1 < end && s[i + 1] == '*') {
                    i += 2;
                    while (i + 1 < end && !(s[i] == '*' && s[i + 1] == '/')) {
                        i++;
                    }
                    i = i + 1 < end ? i + 2 : end;
                    tokens.add(new Token(TokenType.COMMENT, ofst + tokenStart - start, i - tokenStart));
                } else if (c == '"' || c == '\'') {
                    i++;
                    // Stops at the matching quote or at a newline; a backslash skips the next
                    // char, so an escaped quote does not end the string.
                    while (i < end && s[i] != c && s[i] != '\n') {
                        if (s[i] == '\\') {
                            i++;
                        }
                        i++;
                    }
                    i = Math.min(i + 1, end);
                    tokens.add(new Token(TokenType.STRING, ofst + tokenStart - start, i - tokenStart));
                } else if (c == '{' || c == '}') {
                    if (c == '{') {
                        depth++;
                    } else if (depth > 0) {
                        depth--;
                    }
                    inValue = false;
                    i++;
                    tokens.add(new Token(TokenType.OPERATOR, ofst + tokenStart - start, 1));
                } else if (c == ':' || c == ';') {
                    // Inside a block a ':' starts a value and a ';' ends it; outside a block a ':'
                    // leaves inValue false.
                    inValue = depth > 0 && c == ':';
                    i++;
                    tokens.add(new Token(TokenType.OPERATOR, ofst + tokenStart - start, 1));
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else {
                    // A word ends at white space, a brace, ':', ';', a quote or the start of a
                    // comment.
                    while (i < end && !Character.isWhitespace(s[i]) && "{}:;\"'".indexOf(s[i]) < 0
                            && !(s[i] == '/' && i + 1 < end && s[i + 1] == '*')) {
                        i++;
                    }
                    TokenType type;
                    // An at-rule word wins anywhere, then any word outside a block is a selector;
                    // inside a block, value words starting with a digit or '#' (10px, #fff) are
                    // numbers.
                    if (c == '@') {
                        type = TokenType.KEYWORD2;
                    } else if (depth == 0) {
                        type = TokenType.KEYWORD;
                    } else if (inValue) {
                        type = Character.isDigit(c) || c == '#' ? TokenType.NUMBER : TokenType.IDENTIFIER;
                    } else {
                        type = TokenType.TYPE;
                    }
                    tokens.add(new Token(type, ofst + tokenStart - start, i - tokenStart));
                }
            }
        }
    }
}
