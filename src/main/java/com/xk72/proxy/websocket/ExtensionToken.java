/*
 * Holds one parsed extension: its name and parameters, where a parameter without a value maps to
 * null.
 */
package com.xk72.proxy.websocket;

import java.util.HashMap;
import java.util.Map;

public class ExtensionToken {

  public String name;
  public Map<String, String> parameters = new HashMap<String, String>();

}
