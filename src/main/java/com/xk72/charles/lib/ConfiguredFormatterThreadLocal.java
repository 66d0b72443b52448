/*
 * Hands each thread its own ConfiguredValueFormatter, created on that thread's first get() call.
 */
package com.xk72.charles.lib;

class ConfiguredFormatterThreadLocal extends ThreadLocal {
  protected ConfiguredValueFormatter createFormatter() {
    return new ConfiguredValueFormatter();
  }

  @Override
  protected Object initialValue() {
    return createFormatter();
  }
}
