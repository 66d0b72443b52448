/*
 * Immutable result of a rewrite match, made of a matched flag and the regex Matcher that produced
 * it, if there is one.
 */
package com.xk72.charles.tools.rewrite;

import java.util.regex.Matcher;

class RewriteMatch {
  /**
   * The shared MATCH and NO_MATCH instances carry a null matcher, so getMatcher on them returns
   * null.
   */
  public static RewriteMatch MATCH = new RewriteMatch(true, null);
  public static RewriteMatch NO_MATCH = new RewriteMatch(false, null);
  
  private final boolean matched;
  private final Matcher matcher;
  
  public RewriteMatch(Matcher matcher) {
    this(true, matcher);
  }
  
  private RewriteMatch(boolean matched, Matcher matcher) {
    this.matched = matched;
    this.matcher = matcher;
  }

  public boolean isMatched() {
    return matched;
  }

  public Matcher getMatcher() {
    return matcher;
  }
}
