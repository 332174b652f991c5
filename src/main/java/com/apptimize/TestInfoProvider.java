/*
 * Returns the test-info map that TestInfoTask stores during TaskDispatcher.runImmediate, or null
 * if nothing was stored by the time that call returns.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoProvider extends ValueProvider<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoProvider(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> get() {
        AtomicReference<Map<String, ApptimizeTestInfo>> ref = new AtomicReference<>(null);
        TaskDispatcher.runImmediate(new TestInfoTask(this, ref));
        return ref.get();
    }
}
