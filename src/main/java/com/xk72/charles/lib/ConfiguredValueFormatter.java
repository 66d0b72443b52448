/*
 * Exposes one formatter per thread through the thread-local. Each formatter reads its unit choices
 * from the current user interface configuration on every call, so changed settings apply at once
 * without new instances.
 */
package com.xk72.charles.lib;

import com.renleto.CharlesContext;

public class ConfiguredValueFormatter extends ValueFormatter {

  private static ThreadLocal<ConfiguredValueFormatter> instances = new ConfiguredFormatterThreadLocal();

  public static ConfiguredValueFormatter getInstance() {
    return instances.get();
  }

  @Override
  protected boolean isBytesSpeed() {
    // Speeds are byte-based only while the speed units setting equals 0.
    return CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getUnitsSpeed() == 0;
  }
  
  @Override
  protected boolean isTimeInMillis() {
    return CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getUnitsTime() == 1;
  }

}
