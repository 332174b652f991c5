/*
 * Immutable pair of device name and SDK version; setup builds it from the device model and SDK
 * version and passes it to the remote config client.
 */
package com.apptimize;

/**
 * Who is calling the server: the device's display name and the SDK version.
 */
final class AppInfo {
    final String deviceName;
    final String version;

    AppInfo(String deviceName, String version) {
        this.deviceName = deviceName;
        this.version = version;
    }
}
