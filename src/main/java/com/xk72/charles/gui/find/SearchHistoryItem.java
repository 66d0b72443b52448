/*
 * Pairs the options of a search with its hit count so the search can be shown in the history list
 * and run again. toString builds an HTML label: the query text, then an optional italic scope,
 * parenthesized where flags and a bold count. describeScope and describeWhere turn the options
 * into short text. getQuery gives the bare text that the history editor shows and that FindAction
 * compares against the edited text.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.ConfiguredValueFormatter;

/**
 * Stores the options for a search and the number of results.
 */
public class SearchHistoryItem {
  private final FindOptions options;
  private final int hitCount;
  
  public SearchHistoryItem(FindOptions options, int hitCount) {
    this.options = options;
    this.hitCount = hitCount;
  }
  
  public String getQuery() {
    return options.getText();
  }
  
  public FindOptions getOptions() {
    return this.options;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("<html>");
    sb.append(options.getText());
    // For query text foo with session scope and all five where flags, the scope and where parts
    // are empty and are dropped, leaving foo followed by the bold count.
    sb.append(wrapDescription("<i>", describeScope(options.getScope(), options.getPath()), "</i>"));
    sb.append(wrapDescription("(", describeWhere(options.getWhereFlags()), ")"));
    sb.append(wrapDescription("<b>", formatCount(hitCount), "</b>"));
    sb.append("</html>");
    return sb.toString();
  }
  
  private String formatCount(int hitCount) {
    // Only a count above MAX_RESULTS reads as more than the limit; a count exactly at the limit
    // prints as a plain number.
    if (hitCount > SearchTask.MAX_RESULTS)
      return "more than " + ConfiguredValueFormatter.getInstance().format((long) SearchTask.MAX_RESULTS) + " results";
    else
      return ConfiguredValueFormatter.getInstance().format(hitCount) + " results";
  }
  
  private String wrapDescription(String prefix, String text, String suffix) {
    // Empty parts add nothing, not even the separating non-breaking space.
    if (text.isEmpty())
      return text;
    StringBuilder sb = new StringBuilder("&nbsp;");
    sb.append(prefix).append(text).append(suffix);
    return sb.toString();
  }
  
  /**
   * Convert a scope constant into a description.
   */
  private String describeScope(FindOptions.Scope scope, String path) {
    switch (scope) {
      case PATH:
        // The text starts with a space, so the italic part reads as a gap, then in, then the path.
        return " in " + path;
      case SELECTION:
        return " in current selection";
      case SESSION:
        return "";
    }
    return "recognised scope";
  }
  
  private String describeWhere(int whereMask) {
    // Mask bits are 0x01 request header, 0x02 request body, 0x04 response header, 0x08 response
    // body and 0x10 URL. Pairs are merged, so 0x03 reads requests, 0x0C responses, 0x05 headers
    // and 0x0A bodies.
    switch (whereMask) {
    case 0x01:
      return "req header";
    case 0x02:
      return "req body";
    case 0x03:
      return "requests";
    case 0x04:
      return "resp header";
    case 0x05:
      return "headers";
    case 0x06:
      return "req body, resp header";
    case 0x07:
      return "requests, resp header";
    case 0x08:
      return "resp body";
    case 0x09:
      return "req header, resp body";
    case 0x0A:
      return "bodies";
    case 0x0B:
      return "requests, resp body";
    case 0x0C:
      return "responses";
    case 0x0D:
      return "req header, responses";
    case 0x0E:
      return "req body, responses";
    case 0x0F:
      return "requests, responses";
    case 0x10:
      return "urls";
    case 0x11:
      return "urls, req header";
    case 0x12:
      return "urls, req body";
    case 0x13:
      return "urls, requests";
    case 0x14:
      return "urls, resp header";
    case 0x15:
      return "urls, headers";
    case 0x16:
      return "urls, req body, resp header";
    case 0x17:
      return "urls, requests, resp header";
    case 0x18:
      return "urls, resp body";
    case 0x19:
      return "urls, req header, resp body";
    case 0x1A:
      return "urls, bodies";
    case 0x1B:
      return "urls, requests, resp body";
    case 0x1C:
      return "urls, responses";
    case 0x1D:
      return "urls, req header, responses";
    case 0x1E:
      return "urls, req body, responses";
    case 0x1F:
      // All WHERE flags are set, so no description is needed.
      return "";
    }
    // A mask of 0, or any mask above 0x1F, ends up here.
    return "unrecognised where mask";
  }
}
