/*
 * Parses objects as OrderedJsonObject by peeking at the next non-space character and stepping back
 * before choosing a parser. All other values go to the standard parser.
 */
package com.xk72.json;

import org.json.JSONTokener;

/**
 * Tokener that parses nested objects as OrderedJsonObject.
 */
public class JsonValueTokener extends JSONTokener {

  public JsonValueTokener(String s) {
    super(s);
  }

  public Object nextValue() {
    char c = nextClean();
    back();
    if (c == '{') {
      return new OrderedJsonObject(this);
    } else {
      return super.nextValue();
    }
  }

}
