/*
 * Picks the user id: the customer id given at construction when it is not null, otherwise the
 * device id, which is looked up on every call.
 */
package com.apptimize;

/**
 * The user id a new instance starts with: the customer's user id if one is known, else this
 * installation's anonymous id.
 */
final class UserManager {
    private final String customerUserId;

    UserManager(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    String getUserId() {
        return customerUserId != null ? customerUserId : DeviceIds.getDeviceId();
    }
}
