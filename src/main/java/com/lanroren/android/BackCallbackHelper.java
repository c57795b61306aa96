/*
 * Registers a back-gesture callback on the dispatcher at priority 0, the default priority.
 */
package com.lanroren.android;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {
  public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    dispatcher.registerOnBackInvokedCallback(0, callback);
  }
}
