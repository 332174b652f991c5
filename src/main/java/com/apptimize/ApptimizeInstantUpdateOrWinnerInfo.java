/*
 * Immutable value object handed to the app. Every field is final and set once by the
 * package-private constructor, and each getter returns its field unchanged. The app can therefore
 * read the instant update, or the winning experiment and variant, along with the user id and
 * environment key, but never change them. isInstantUpdate is the only derived value; it compares
 * the stored type with one constant of InstantUpdateOrWinnerType.
 */
package com.apptimize;

/**
 * Read-only info about an instant update or a selected winner this user sees.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final InstantUpdateOrWinnerType type;
    private final Long instantUpdateId;
    private final String instantUpdateName;
    private final Long winningExperimentId;
    private final String winningExperimentName;
    private final Long winningVariantId;
    private final String winningVariantName;
    private final String userId;
    private final String environmentKey;

    /**
     * No argument is checked, so any of them may be null, and the matching getter then returns
     * null.
     */
    ApptimizeInstantUpdateOrWinnerInfo(InstantUpdateOrWinnerType type, Long instantUpdateId, String instantUpdateName,
                                       Long winningExperimentId, String winningExperimentName,
                                       Long winningVariantId, String winningVariantName,
                                       String userId, String environmentKey) {
        this.type = type;
        this.instantUpdateId = instantUpdateId;
        this.instantUpdateName = instantUpdateName;
        this.winningExperimentId = winningExperimentId;
        this.winningExperimentName = winningExperimentName;
        this.winningVariantId = winningVariantId;
        this.winningVariantName = winningVariantName;
        this.userId = userId;
        this.environmentKey = environmentKey;
    }

    public boolean isInstantUpdate() {
        return type == InstantUpdateOrWinnerType.c;
    }

    public Long getInstantUpdateId() {
        return instantUpdateId;
    }

    public String getInstantUpdateName() {
        return instantUpdateName;
    }

    public Long getWinningExperimentId() {
        return winningExperimentId;
    }

    public String getWinningExperimentName() {
        return winningExperimentName;
    }

    public Long getWinningVariantId() {
        return winningVariantId;
    }

    public String getWinningVariantName() {
        return winningVariantName;
    }

    public String getUserId() {
        return userId;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }
}
