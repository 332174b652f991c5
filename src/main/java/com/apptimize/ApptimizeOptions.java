/*
 * Plain holder of optional setup settings. Each one starts as null, meaning the library keeps its
 * own behaviour, and setup reads them through the getters.
 */
package com.apptimize;

/**
 * Options for setup.
 */
public class ApptimizeOptions {

    /** Log levels, from the most to the least verbose. */
    public enum LogLevel {
        /**
         * Declared from most to least verbose, so ordinal order matches verbosity order; each
         * level carries a one-letter tag.
         */
        VERBOSE("V"), DEBUG("D"), INFO("I"), WARNING("W"), ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    private Long updateMetaDataTimeout = null;
    private String deviceName = null;
    private LogLevel logLevel = null;

    /** How long setup may wait for the experiment metadata, in milliseconds (null: not at all). */
    public void setUpdateMetaDataTimeout(Long timeoutMs) {
        this.updateMetaDataTimeout = timeoutMs;
    }

    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    /** The name this device shows on the dashboard (null: the model and part of its id). */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The least severe level that is logged (null: leave it as it is). */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
}
