/*
 * Compiles the active rules of one rewrite set once and sorts them into five arrays that a filter
 * can walk for requests, responses and the other rule groups. The constructor does all the work,
 * and the getters return the same arrays on every call. matchesLocation and matchesHost pass
 * straight through to the set. Inside each array, rules keep the order they have in the set.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

class RewriteSetIndex {
  final RewriteFilter tool;
  private final RewriteSet rewriteSet;
  private final CompiledRewriteRule requestRules[];
  private final CompiledRewriteRule responseRules[];
  private final CompiledRewriteRule otherRules[];
  private final CompiledRewriteRule matchRequestRules[];
  private final CompiledRewriteRule matchResponseRules[];
  
  public RewriteSetIndex(RewriteFilter tool, RewriteSet rewriteSet) {
    this.tool = tool;
    this.rewriteSet = rewriteSet;
    List<CompiledRewriteRule> requestRuleList = new ArrayList<>();
    List<CompiledRewriteRule> responseRuleList = new ArrayList<>();
    List<CompiledRewriteRule> otherRuleList = new ArrayList<>();
    List<CompiledRewriteRule> matchRequestRuleList = new ArrayList<>();
    List<CompiledRewriteRule> matchResponseRuleList = new ArrayList<>();
    // Inactive rules are skipped before compiling, so they appear in no array.
    for(RewriteRule rule : rewriteSet.getRules()) {
      if(rule.isActive()) {
        // A rule whose compile throws PatternSyntaxException is left out, and the rest of the set
        // still loads.
        try {
          CompiledRewriteRule compiledRule = new CompiledRewriteRule(tool, rule);
          // Types 4, 5, 6, 8, 9 and 10 ignore the request and response flags, type 7 goes to the
          // match lists by its flags, and type 11 always goes to the response list. In the default
          // branch a rule with both flags lands in both lists and one with neither lands in none;
          // for example, a type 1 rule marked request and response ends up in requestRules and
          // responseRules.
          switch(rule.getRuleType()) {
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
              otherRuleList.add(compiledRule);
              break;
            case 7:
              if(rule.isMatchRequest()) { matchRequestRuleList.add(compiledRule); }
              if(rule.isMatchResponse()) { matchResponseRuleList.add(compiledRule); }
              break;
            case 11:
              responseRuleList.add(compiledRule);
              break;
            default:
              if(rule.isMatchRequest()) { requestRuleList.add(compiledRule); }
              if(rule.isMatchResponse()) { responseRuleList.add(compiledRule); }
          }
        }
        catch (PatternSyntaxException e) {
          // swallow
        }
      }
    }
    // toArray fills each exactly sized array in list order.
    this.requestRules = new CompiledRewriteRule[requestRuleList.size()];
    requestRuleList.toArray(requestRules);
    this.responseRules = new CompiledRewriteRule[responseRuleList.size()];
    responseRuleList.toArray(responseRules);
    this.otherRules = new CompiledRewriteRule[otherRuleList.size()];
    otherRuleList.toArray(this.otherRules);
    this.matchRequestRules = new CompiledRewriteRule[matchRequestRuleList.size()];
    matchRequestRuleList.toArray(matchRequestRules);
    this.matchResponseRules = new CompiledRewriteRule[matchResponseRuleList.size()];
    matchResponseRuleList.toArray(matchResponseRules);
  }

  public boolean matchesLocation(ProxyEvent event) {
    return rewriteSet.matchLocation(event);
  }
  
  public boolean matchesHost(ProxyEvent event) {
    return rewriteSet.matchHost(event);
  }
  
  public CompiledRewriteRule[] getRequestRules() {
    return requestRules;
  }

  public CompiledRewriteRule[] getResponseRules() {
    return responseRules;
  }
  
  public CompiledRewriteRule[] getMatchResponseRules() {
    return matchResponseRules;
  }

  public CompiledRewriteRule[] getOtherRules() {
    return otherRules;
  }

  public CompiledRewriteRule[] getMatchRequestRules() {
    return matchRequestRules;
  }
}
