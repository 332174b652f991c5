/*
 * Immutable holder filled once through the package-private constructor and read through getters.
 * The boxed fields may be null; userHasParticipated turns the participation count into a yes-or-no
 * answer.
 */
package com.apptimize;

import java.util.Date;

/**
 * Read-only snapshot of a test this user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long experimentId;
    private final Long currentPhase;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final Long participationPhase;
    private final long cycle;
    private final long enrolledVariantId;
    private final Integer participationCount;
    private final String userId;
    private final String environmentKey;

    /**
     * Package-private, so only library code creates these, and every field is set here once.
     */
    ApptimizeTestInfo(String testName, Long experimentId, Long currentPhase, String enrolledVariantName,
                      Long testId, Date testStartedDate, Date testEnrolledDate, Long participationPhase,
                      long cycle, long enrolledVariantId, Integer participationCount, String userId,
                      String environmentKey) {
        this.testName = testName;
        this.experimentId = experimentId;
        this.currentPhase = currentPhase;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participationPhase = participationPhase;
        this.cycle = cycle;
        this.enrolledVariantId = enrolledVariantId;
        this.participationCount = participationCount;
        this.userId = userId;
        this.environmentKey = environmentKey;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public Long getExperimentId() {
        return experimentId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public Date getTestStartedDate() {
        // Returns the stored Date object itself, so a caller that changes it changes this
        // snapshot; the same holds for getTestEnrolledDate.
        return testStartedDate;
    }

    public Date getTestEnrolledDate() {
        return testEnrolledDate;
    }

    public long getCycle() {
        return cycle;
    }

    public Long getCurrentPhase() {
        return currentPhase;
    }

    public Long getParticipationPhase() {
        return participationPhase;
    }

    public boolean userHasParticipated() {
        // A null count and a count of zero both give false; only a count of 1 or more gives true.
        return participationCount != null && participationCount > 0;
    }

    public String getUserId() {
        return userId;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }
}
