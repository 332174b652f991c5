/*
 * Builds the services once per context and hands them out through getters. The field initializers
 * create the error reporter, clock, timer factory and session before the constructor body runs.
 */
package com.apptimize;

import android.content.Context;

/**
 * The runtime services handed to the SDK's parts: error reporter, process router and SDK state
 * thread, environment, clock, timers, session and settings.
 */
class ConfigProvider {
    static int mode;

    private final ErrorReporter errorReporter = new ErrorReporter();
    private final FeatureFlags config;
    private final AppEnvironment environment;
    private final Clock clock = new Clock();
    private final TimerFactory timerFactory = new TimerFactory();
    private final SessionRegistry session = new SessionRegistry();
    private final Settings settings;

    ConfigProvider(Context context, boolean multiProcess) {
        // FeatureFlags is created first and receives this while environment and settings are still
        // unset; settings needs config.isLocal(), so config must come first.
        config = new FeatureFlags(context, this, multiProcess);
        environment = new AppEnvironment(context);
        settings = new Settings(config.isLocal());
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    FeatureFlags getConfig() {
        return config;
    }

    AppEnvironment getEnvironment() {
        return environment;
    }

    Clock getClock() {
        return clock;
    }

    TimerFactory getTimerFactory() {
        return timerFactory;
    }

    SessionRegistry getSession() {
        return session;
    }

    Settings getSettings() {
        return settings;
    }
}
