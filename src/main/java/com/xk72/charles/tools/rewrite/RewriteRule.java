/*
 * Holds one rewrite action: a rule type code, match and replacement header and value strings with
 * their regex flags, where the rule applies, case and whole-value options, and a replace mode. The
 * static parallel arrays ruleTypes and ruleTypeNames convert between type codes and display names,
 * and the description methods and toString render the rule as text. Some getters answer from the
 * type instead of the stored field: URL and status types override the request/response flags, and
 * an unset case-sensitivity is derived from the type on first read. init must run after the fields
 * are loaded so correctForLegacy can fill in a replace mode still at zero.
 */
package com.xk72.charles.tools.rewrite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

@XStreamAlias("rewriteRule")
@TypeAnnotation
@MemberAnnotation
public class RewriteRule implements Cloneable {

	private boolean active;
	private String matchHeader;
	private String matchValue;
	private boolean matchHeaderRegex;
	private boolean matchValueRegex;
	private boolean matchRequest;
	private boolean matchResponse;
	private String newHeader;
	private String newValue;
	private boolean newHeaderRegex;
	private boolean newValueRegex;

	private boolean matchWholeValue;
	/**
	 * Boxed so that null can mean "never set"; isCaseSensitive then derives a default and stores
	 * it here.
	 */
	private Boolean caseSensitive;
	/**
	 * Zero equals REPLACE_LEGACY, which correctForLegacy replaces with REPLACE_FIRST or
	 * REPLACE_ALL.
	 */
	private int replaceType;

	/**
	 * Values used to indicate rule type
	 */
	public static final int TYPE_HEADER_ADD = 1;
	public static final String NAME_HEADER_ADD = "Add Header";
	public static final int TYPE_HEADER_REMOVE = 2;
	public static final String NAME_HEADER_REMOVE = "Remove Header";
	public static final int TYPE_HEADER_MODIFY = 3;
	public static final String NAME_HEADER_MODIFY = "Modify Header";
	public static final int TYPE_URL_HOST = 4;
	public static final String NAME_URL_HOST = "Host";
	public static final int TYPE_URL_PATH = 5;
	public static final String NAME_URL_PATH = "Path";
	public static final int TYPE_URL = 6;
	public static final String NAME_URL = "URL";
	public static final int TYPE_BODY = 7;
	public static final String NAME_BODY = "Body";
	public static final int TYPE_URL_QUERY_ADD = 8;
	public static final String NAME_URL_QUERY_ADD = "Add Query Param";
	public static final int TYPE_URL_QUERY_MODIFY = 9;
	public static final String NAME_URL_QUERY_MODIFY = "Modify Query Param";
	public static final int TYPE_URL_QUERY_REMOVE = 10;
	public static final String NAME_URL_QUERY_REMOVE = "Remove Query Param";
	public static final int TYPE_RESPONSE_STATUS = 11;
	public static final String NAME_RESPONSE_STATUS = "Response Status";
	/**
	 * Ordered according to display to the user
	 */
	private static final int[] ruleTypes = new int[] { TYPE_HEADER_ADD, TYPE_HEADER_MODIFY, TYPE_HEADER_REMOVE, TYPE_URL_HOST,
			TYPE_URL_PATH, TYPE_URL, TYPE_URL_QUERY_ADD, TYPE_URL_QUERY_MODIFY, TYPE_URL_QUERY_REMOVE, TYPE_RESPONSE_STATUS, TYPE_BODY };
	/**
	 * Parallel to ruleTypes: the name at index i belongs to the code at index i, so both arrays
	 * must keep the same length and order when a type is added.
	 */
	private static final String[] ruleTypeNames = new String[] { NAME_HEADER_ADD, NAME_HEADER_MODIFY, NAME_HEADER_REMOVE,
			NAME_URL_HOST, NAME_URL_PATH, NAME_URL, NAME_URL_QUERY_ADD, NAME_URL_QUERY_MODIFY, NAME_URL_QUERY_REMOVE,
			NAME_RESPONSE_STATUS, NAME_BODY };

	/**
	 * Values used to indicate replace options
	 */
	public static final int REPLACE_LEGACY = 0;
	public static final int REPLACE_FIRST = 1;
	public static final int REPLACE_ALL = 2;

	/**
	 * Holds one of the TYPE_ codes and stays 0 until set; 0 is not in ruleTypes, so ruleTypeToName
	 * returns null for it.
	 */
	private int ruleType;

	/**
	 * Normalises legacy settings; a second call changes nothing, because after the first call
	 * replaceType is no longer REPLACE_LEGACY.
	 */
	public void init() {
		correctForLegacy();
	}

	public String getRuleTypeDescription() {
		// Header, query and status types get short verb labels here; other types fall through to
		// their display name. For example, TYPE_URL_HOST gives "Host", and a code absent from
		// ruleTypes gives "Unknown".
		switch (ruleType) {
		case TYPE_HEADER_ADD:
			return "Append";
		case TYPE_HEADER_REMOVE:
			return "Remove";
		case TYPE_HEADER_MODIFY:
			return "Modify";
		case TYPE_URL_QUERY_ADD:
			return "Append Query";
		case TYPE_URL_QUERY_MODIFY:
			return "Modify Query";
		case TYPE_URL_QUERY_REMOVE:
			return "Remove Query";
		case TYPE_RESPONSE_STATUS:
			return "Status";
		}

		String name = ruleTypeToName(ruleType);
		if (name != null)
			return name;
		else
			return "Unknown";
	}

	/**
	 * Return a description of the match and new values for this rule
	 * 
	 * @return String
	 */
	public String getMatchAndNewDescription() {
		StringBuffer sb = new StringBuffer();
		// URL and body rules show only the values, never header names. The arrow appears only when
		// a match value exists, so a rule with only newValue "b" reads "b".
		if (ruleType == RewriteRule.TYPE_URL_HOST || ruleType == RewriteRule.TYPE_URL_PATH
				|| ruleType == RewriteRule.TYPE_URL) {
			boolean gotLeftSide = false;
			if (matchValue != null && matchValue.length() > 0) {
				sb.append(matchValue);
				gotLeftSide = true;
			}
			if (gotLeftSide)
				sb.append(" -> ");
			if (newValue != null && newValue.length() > 0)
				sb.append(newValue);
		} else if (ruleType == RewriteRule.TYPE_BODY) {
			boolean gotLeftSide = false;
			if (matchValue != null && matchValue.length() > 0) {
				sb.append(matchValue);
				gotLeftSide = true;
			}
			if (gotLeftSide)
				sb.append(" -> ");
			if (newValue != null && newValue.length() > 0)
				sb.append(newValue);
		} else {
			// Header, query and status rules include header names with a colon. For example,
			// matchHeader "Accept", matchValue "x" and newValue "y" give "Accept:x -> y".
			boolean gotLeftSide = false;
			if (matchHeader != null && matchHeader.length() > 0) {
				sb.append(matchHeader).append(':');
				gotLeftSide = true;
			}
			if (matchValue != null && matchValue.length() > 0) {
				sb.append(matchValue);
				gotLeftSide = true;
			}
			// Remove rules have no replacement, so only the left side is shown.
			if (ruleType != RewriteRule.TYPE_HEADER_REMOVE) {
				if (gotLeftSide) {
					sb.append(" -> ");
				}
				if (newHeader != null && newHeader.length() > 0) {
					sb.append(newHeader).append(':');
				}
				if (newValue != null && newValue.length() > 0) {
					sb.append(newValue);
				}
			}
		}
		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Unlike getMatchAndNewDescription, header names are shown for every type, and the text
		// starts with the display name and ": ".
		sb.append(RewriteRule.ruleTypeToName(ruleType)).append(": ");
		boolean gotLeftSide = false;
		if (matchHeader != null && matchHeader.length() > 0) {
			sb.append(matchHeader).append(':');
			gotLeftSide = true;
		}
		if (matchValue != null && matchValue.length() > 0) {
			sb.append(matchValue);
			gotLeftSide = true;
		}
		if (ruleType != RewriteRule.TYPE_HEADER_REMOVE) {
			if (gotLeftSide) {
				sb.append(" -> ");
			}
			if (newHeader != null && newHeader.length() > 0) {
				sb.append(newHeader).append(':');
			}
			if (newValue != null && newValue.length() > 0) {
				sb.append(newValue);
			}
		}
		if (sb.length() == 0) {
			sb.append("<Empty Rule>");
		}
		return sb.toString();
	}

	/**
	 * Returns the shared array itself, so callers must not modify it.
	 */
	public static String[] getRuleTypeNames() {
		return ruleTypeNames;
	}

	/**
	 * Compares by reference, not equals. It finds a type only when given the very String instance
	 * held in ruleTypeNames, as the panel's combo box items are; any other string, or null, yields
	 * -1.
	 */
	public static int ruleNameToType(String ruleName) {
		for (int i = 0; i < ruleTypeNames.length; i++) {
			if (ruleName == ruleTypeNames[i]) {
				return ruleTypes[i];
			}
		}
		return -1;
	}

	/**
	 * Linear search over ruleTypes; returns null for a code that is not listed.
	 */
	public static String ruleTypeToName(int ruleType) {
		for (int i = 0; i < ruleTypes.length; i++) {
			if (ruleType == ruleTypes[i]) {
				return ruleTypeNames[i];
			}
		}
		return null;
	}

	@Override
	public RewriteRule clone() {
		RewriteRule newRule = null;
		try {
			newRule = (RewriteRule) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
		return newRule;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Fluent form of setActive that returns this so calls can be chained; the other single-word
	 * methods below follow the same pattern.
	 */
	public RewriteRule active(boolean active) {
		setActive(active);
		return this;
	}

	public String getMatchHeader() {
		return matchHeader;
	}

	public void setMatchHeader(String matchHeader) {
		this.matchHeader = matchHeader;
	}

	public RewriteRule matchHeader(String matchHeader) {
		setMatchHeader(matchHeader);
		return this;
	}

	public boolean isMatchHeaderRegex() {
		return matchHeaderRegex;
	}

	public void setMatchHeaderRegex(boolean matchHeaderRegex) {
		this.matchHeaderRegex = matchHeaderRegex;
	}

	public RewriteRule matchHeaderRegex(boolean matchHeaderRegex) {
		setMatchHeaderRegex(matchHeaderRegex);
		return this;
	}

	/**
	 * URL-rewriting types (4 to 6 and 8 to 10) always report true and status (11) reports false,
	 * ignoring the stored flag; other types return what setMatchRequest stored. The literals
	 * mirror the TYPE_ constants.
	 */
	public boolean isMatchRequest() {
		switch (ruleType) {
		case 4: // URL Host
		case 5: // URL Path
		case 6: // URL
		case 8: // URL Query add
		case 9: // URL Query modify
		case 10: // URL Query remove
			return true;
		case 11: // Response status
			return false;
		default:
			return matchRequest;
		}
	}

	public void setMatchRequest(boolean matchRequest) {
		this.matchRequest = matchRequest;
	}

	public RewriteRule matchRequest(boolean matchRequest) {
		setMatchRequest(matchRequest);
		return this;
	}

	/**
	 * Mirror of isMatchRequest: URL types always report false and status reports true; other types
	 * return the stored flag.
	 */
	public boolean isMatchResponse() {
		switch (ruleType) {
		case 4: // URL Host
		case 5: // URL Path
		case 6: // URL
		case 8: // URL Query add
		case 9: // URL Query modify
		case 10: // URL Query remove
			return false;
		case 11: // Response status
			return true;
		default:
			return matchResponse;
		}
	}

	public void setMatchResponse(boolean matchResponse) {
		this.matchResponse = matchResponse;
	}

	public RewriteRule matchResponse(boolean matchResponse) {
		setMatchResponse(matchResponse);
		return this;
	}

	public String getMatchValue() {
		return matchValue;
	}

	public void setMatchValue(String matchValue) {
		this.matchValue = matchValue;
	}

	public RewriteRule matchValue(String matchValue) {
		setMatchValue(matchValue);
		return this;
	}

	public boolean isMatchValueRegex() {
		return matchValueRegex;
	}

	public void setMatchValueRegex(boolean matchValueRegex) {
		this.matchValueRegex = matchValueRegex;
	}

	public RewriteRule matchValueRegex(boolean matchValueRegex) {
		setMatchValueRegex(matchValueRegex);
		return this;
	}

	public String getNewHeader() {
		return newHeader;
	}

	public void setNewHeader(String newHeader) {
		this.newHeader = newHeader;
	}

	public RewriteRule newHeader(String newHeader) {
		setNewHeader(newHeader);
		return this;
	}

	public boolean isNewHeaderRegex() {
		return newHeaderRegex;
	}

	public void setNewHeaderRegex(boolean newHeaderRegex) {
		this.newHeaderRegex = newHeaderRegex;
	}

	public RewriteRule newHeaderRegex(boolean newHeaderRegex) {
		setNewHeaderRegex(newHeaderRegex);
		return this;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public RewriteRule newValue(String newValue) {
		setNewValue(newValue);
		return this;
	}

	public boolean isNewValueRegex() {
		return newValueRegex;
	}

	public void setNewValueRegex(boolean newValueRegex) {
		this.newValueRegex = newValueRegex;
	}

	public RewriteRule newValueRegex(boolean newValueRegex) {
		setNewValueRegex(newValueRegex);
		return this;
	}

	public int getRuleType() {
		return ruleType;
	}

	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}

	public RewriteRule ruleType(int ruleType) {
		setRuleType(ruleType);
		return this;
	}

	public boolean isMatchWholeValue() {
		return matchWholeValue;
	}

	public void setMatchWholeValue(boolean matchWholeValue) {
		this.matchWholeValue = matchWholeValue;
	}

	public RewriteRule matchWholeValue(boolean matchWholeValue) {
		setMatchWholeValue(matchWholeValue);
		return this;
	}

	/**
	 * Derived on the first call and then stored, so later changes to ruleType or matchValueRegex
	 * do not alter it. Examples: a body rule yields true, a URL path rule with a plain match value
	 * yields true, the same rule with a regex yields false, and header rules yield false.
	 */
	public boolean isCaseSensitive() {
		if (caseSensitive == null) {
			if (ruleType == RewriteRule.TYPE_BODY || (isURLRule() && !matchValueRegex)) {
				caseSensitive = true;
			} else {
				caseSensitive = false;
			}
		}
		return caseSensitive;
	}

	/**
	 * True for the six types that rewrite parts of the request URL: host, path, whole URL and the
	 * three query-parameter types.
	 */
	private boolean isURLRule() {
		switch (ruleType) {
		case RewriteRule.TYPE_URL_HOST:
		case RewriteRule.TYPE_URL_PATH:
		case RewriteRule.TYPE_URL:
		case RewriteRule.TYPE_URL_QUERY_ADD:
		case RewriteRule.TYPE_URL_QUERY_MODIFY:
		case RewriteRule.TYPE_URL_QUERY_REMOVE:
			return true;
		default:
			return false;
		}
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public RewriteRule caseSensitive(boolean caseSensitive) {
		setCaseSensitive(caseSensitive);
		return this;
	}

	/**
	 * Acts only while replaceType is still REPLACE_LEGACY (0). A body rule becomes REPLACE_ALL and
	 * any other type becomes REPLACE_FIRST; a non-body rule with a regex match value also gets
	 * matchWholeValue set.
	 */
	private void correctForLegacy() {
		if (replaceType == REPLACE_LEGACY) {
			// Guess a sensible default
			if (ruleType == TYPE_BODY) {
				replaceType = REPLACE_ALL;
			} else {
				replaceType = REPLACE_FIRST;
			}
			if (matchValueRegex && ruleType != TYPE_BODY) {
				// Assume legacy data expects to match whole value
				matchWholeValue = true;
			}
		}
	}

	public int getReplaceType() {
		return replaceType;
	}

	/**
	 * No range check here; storing REPLACE_LEGACY makes the next init choose a default again.
	 */
	public void setReplaceType(int replaceType) {
		this.replaceType = replaceType;
	}

	public RewriteRule replaceType(int replaceType) {
		setReplaceType(replaceType);
		return this;
	}

}
