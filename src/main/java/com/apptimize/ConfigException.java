/*
 * Unchecked exception carrying a message about an invalid config value.
 */
package com.apptimize;

/**
 * Thrown when a config holds a value it must not.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
