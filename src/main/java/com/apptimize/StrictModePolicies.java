/*
 * Builds a StrictMode thread policy that permits unbuffered I/O. NewApi lint is suppressed because
 * that builder method needs a newer Android API level.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.os.StrictMode;

class StrictModePolicies {
  @SuppressLint("NewApi")
  public static StrictMode.ThreadPolicy buildThreadPolicy() {
    return new StrictMode.ThreadPolicy.Builder().permitUnbufferedIo().build();
  }
}
