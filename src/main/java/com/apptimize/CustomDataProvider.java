/*
 * Gathers facts about the device and the app into a new map on each call: build constants, the
 * current default locale, and the environment's app and SDK versions. A locale change therefore
 * shows up on the next call.
 */
package com.apptimize;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Custom data for targeting: facts about the device and the app, read afresh on each call.
 */
class CustomDataProvider {
    private final ConfigProvider provider;

    CustomDataProvider(ConfigProvider provider) {
        this.provider = provider;
    }

    Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("device_model", Build.MODEL);
        data.put("device_manufacturer", Build.MANUFACTURER);
        data.put("os_version", Build.VERSION.RELEASE);
        // Stored as an Integer, unlike the string-valued entries.
        data.put("api_level", Build.VERSION.SDK_INT);
        data.put("locale", Locale.getDefault().toString());
        data.put("app_version", provider.getEnvironment().getAppVersion());
        data.put("sdk_version", provider.getEnvironment().getSdkVersion());
        return data;
    }
}
