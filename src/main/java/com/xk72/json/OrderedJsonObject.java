/*
 * Keeps a keyOrder list alongside the JSONObject map and makes keys, names and write follow it, so
 * members keep their insertion order or an explicitly chosen position. Each put goes through
 * putOrdered, which appends, inserts or moves the key in the list before storing the value in the
 * map. remove, renameKey and swapKeys edit the list in step.
 */
package com.xk72.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject that remembers the order of its keys.
 */
public class OrderedJsonObject extends JSONObject {

  /**
   * Null until the first putOrdered; until then keys yields an empty iterator and names returns
   * null.
   */
  private List<String> keyOrder;
  
  public OrderedJsonObject() {
    super();
  }
  
  public OrderedJsonObject(String source) {
    this(new JsonValueTokener(source));
  }

  public OrderedJsonObject(JsonValueTokener x) {
    super(x);
  }

  public OrderedJsonObject(OrderedJsonObject jo, String[] names) {
    super(jo, names);
  }
  
  public OrderedJsonObject(Object bean, String[] names) {
    super(bean, names);
  }
  
  public Iterator<String> keys() {
    if (keyOrder != null) {
      return keyOrder.iterator();
    } else {
      return Collections.<String>emptyList().iterator();
    }
  }
  
  public JSONArray names() {
    if (keyOrder != null) {
      final JSONArray names = new JSONArray();
      for (String key : keyOrder) {
        names.put(key);
      }
      return names;
    } else {
      return null;
    }
  }

  public JSONObject put(String key, Object value) {
    return putOrdered(key, -1, value);
  }

  /**
   * A negative index appends a new key and leaves an existing key where it is. A non-negative
   * index inserts a new key there or moves an existing one so it ends at that position.
   */
  public JSONObject putOrdered(String key, int index, Object value) {
    if (keyOrder == null) keyOrder = new ArrayList<String>();
    
    final int keyIndex = keyOrder.indexOf(key);
    
    if (keyIndex < 0 && index < 0) {
      keyOrder.add(key);
    } else if (keyIndex < 0) {
      // index may be at most the list size; a larger one throws IndexOutOfBoundsException before
      // the map changes.
      keyOrder.add(index, key);
    } else if (keyIndex != index && index >= 0) {
      // Moving b from 1 to 3 in [a,b,c,d] inserts at 4, giving [a,b,c,d,b], then removes 1, giving
      // [a,c,d,b]. Moving d from 3 to 1 inserts at 1, giving [a,d,b,c,d], then removes 4, giving
      // [a,d,b,c].
      keyOrder.add(index > keyIndex ? index + 1 : index, key);
      keyOrder.remove(index > keyIndex ? keyIndex : keyIndex + 1);
    }
    
    return super.put(key, value);
  }
  
  public int keyIndex(String key) {
    if (keyOrder == null) return -1;
    return keyOrder.indexOf(key);
  }

  public Object remove(String key) {
    if (keyOrder != null) {
      keyOrder.remove(key);
    }
    return super.remove(key);
  }

  public void renameKey(String from, String to) {

    // Returning early stops the has(to) check below from rejecting a rename to the same name.
    if (from.equals(to)) return; 
    if (this.has(to)) throw new JSONException("Name '" + to + "' already exists.");
    
    // super.put bypasses putOrdered, so the new name is not appended; it takes over the old name's
    // slot below.
    super.put(to, super.remove(from));
    
    if (keyOrder != null) {
      final int oldIndex = keyOrder.indexOf(from);
      if (to != null && oldIndex >= 0) {
        keyOrder.set(oldIndex, to);
      }
    }
    
  }
  
  /**
   * Exchanges two positions in the order only; the map is untouched. Both indices must be inside
   * an existing keyOrder.
   */
  public void swapKeys(int keyIndex1, int keyIndex2) {
    String key1 = keyOrder.get(keyIndex1);
    String key2 = keyOrder.get(keyIndex2);
    keyOrder.set(keyIndex2, key1);
    keyOrder.set(keyIndex1, key2);
  }
  

  /**
   * Writes the members in key order. JSONObject writes its map order, which toString and the
   * arrays holding this object would otherwise use.
   */
  public Writer write(Writer writer, int indentFactor, int indent) throws JSONException {
    try {
      boolean needsComma = false;
      // With indentFactor 2 and indent 0, members start two spaces in and nested values indent
      // from there.
      final int newIndent = indent + indentFactor;
      writer.write('{');
      final Iterator<String> keys = keys();
      while (keys.hasNext()) {
        final String key = keys.next();
        if (needsComma) {
          writer.write(',');
        }
        // A positive indentFactor pretty-prints; zero writes everything on one line.
        if (indentFactor > 0) {
          writer.write('\n');
          for (int i = 0; i < newIndent; i++) {
            writer.write(' ');
          }
        }
        JSONObject.quote(key, writer);
        writer.write(':');
        if (indentFactor > 0) {
          writer.write(' ');
        }
        final Object value = opt(key);
        if (value instanceof JSONObject) {
          ((JSONObject) value).write(writer, indentFactor, newIndent);
        } else if (value instanceof JSONArray) {
          ((JSONArray) value).write(writer, indentFactor, newIndent);
        } else {
          writer.write(JSONObject.valueToString(value));
        }
        needsComma = true;
      }
      // The closing brace gets its own line only after at least one member, so an empty object
      // prints as {}.
      if (indentFactor > 0 && needsComma) {
        writer.write('\n');
        for (int i = 0; i < indent; i++) {
          writer.write(' ');
        }
      }
      writer.write('}');
      return writer;
    } catch (IOException e) {
      // Writer failures are wrapped, so callers handle only JSONException.
      throw new JSONException(e);
    }
  }

}
