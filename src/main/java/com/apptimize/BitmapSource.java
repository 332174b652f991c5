/*
 * Outcome callback with one method for success and one for failure.
 */
package com.apptimize;

public interface BitmapSource {

    void onSuccess(final ConfigBase configBase, final BaseTask request);

    void onFailure(final ConfigBase configBase, final BaseTask request);
}
