package com.apptimize;

/**
 * The user id a new instance starts with: the customer's user id if one is known, else this
 * installation's anonymous id.
 */
final class UserManager {
    private final String userData;

    UserManager(String userData) {
        this.userData = userData;
    }

    String getUserId() {
        return userData != null ? userData : DeviceIds.getDeviceId();
    }
}
