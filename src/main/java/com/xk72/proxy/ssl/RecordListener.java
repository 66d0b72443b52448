/*
 * Declares two no-argument callbacks, onStart and onFinish.
 */
package com.xk72.proxy.ssl;

public interface RecordListener {
  void onStart();
  void onFinish();
}
