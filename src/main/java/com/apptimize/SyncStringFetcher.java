/*
 * Returns the string that StringFetchTask stores during TaskDispatcher.runImmediate, or null if it
 * stored none.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class SyncStringFetcher extends ValueProvider<String> {
  @Override
  public String get() {
    AtomicReference<String> ref = new AtomicReference<>(null);
    TaskDispatcher.runImmediate(new StringFetchTask(this, ref));
    return ref.get();
  }
}
