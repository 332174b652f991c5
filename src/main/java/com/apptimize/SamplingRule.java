/*
 * Null means the app never set the rule, so isFixed and isEnabled are both false; otherwise
 * isEnabled follows the value.
 */
package com.apptimize;

/**
 * The app's rollout setting: fixed when the app sets it, and then on or off.
 */
final class SamplingRule {
    private final Boolean setting;

    SamplingRule(Boolean setting) {
        this.setting = setting;
    }

    boolean isFixed() {
        return setting != null;
    }

    boolean isEnabled() {
        return Boolean.TRUE.equals(setting);
    }
}
