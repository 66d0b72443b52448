package com.xk72.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the org.json types. Objects are parsed as OrderedJsonObject, so key order is kept.
 */
public class JSONUtils {

  /**
   * Parses JSON text into an OrderedJsonObject, a JSONArray or a simple value.
   */
  public static Object parse(String json) {
    return new JsonValueTokener(json).nextValue();
  }

  /**
   * Parses text typed for a value. Text that is not one whole JSON value is taken as a string.
   */
  public static Object parseValue(String text) {
    try {
      final JsonValueTokener tokener = new JsonValueTokener(text);
      final Object value = tokener.nextValue();
      // nextClean returns 0 at the end of the input, so any trailing non-space text turns the
      // whole text into a string. "12 x" stays "12 x".
      if (tokener.nextClean() == 0) {
        return value;
      }
    } catch (JSONException e) {
      // not a JSON value
    }
    return text;
  }

  /**
   * The JSON text of a value; strings are quoted.
   */
  public static String format(Object value) {
    return JSONObject.valueToString(value);
  }

  public static void insert(JSONArray array, int index, Object value) {
    // Shifts from the end downwards so no element is overwritten before it moves. An index equal
    // to the length appends.
    for (int i = array.length() - 1; i >= index; i--) {
      array.put(i + 1, array.get(i));
    }
    array.put(index, value);
  }

  public static void remove(JSONArray array, int index) {
    array.remove(index);
  }

  public static void swap(JSONArray array, int index1, int index2) {
    final Object value1 = array.get(index1);
    array.put(index1, array.get(index2));
    array.put(index2, value1);
  }
}
