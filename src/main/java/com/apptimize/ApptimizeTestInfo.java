/*
 * Carries one test's details to the app as a value that is built once inside this package and only
 * read afterwards. The constructor sets every field, and each public getter returns its field
 * unchanged, with no lookup or computation.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the app is told about a test the user is in: the test, the variant, when it started,
 * when the user last took part and how often.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final Long variantId;
    private final String enrolledVariantName;
    private final Long experimentId;
    private final Date testStartedDate;
    private final Date lastParticipationDate;
    private final boolean participated;
    private final long cycle;
    private final int phase;
    private final Integer participationCount;
    private final String customerUserId;
    private final String appKey;

    /**
     * Package-private, so app code cannot build one. The boxed ids and participationCount may be
     * null, while participated, cycle and phase always hold a primitive value.
     */
    ApptimizeTestInfo(String testName, Long testId, Long variantId, String enrolledVariantName, Long experimentId,
                      Date testStartedDate, Date lastParticipationDate, boolean participated, long cycle, int phase,
                      Integer participationCount, String customerUserId, String appKey) {
        this.testName = testName;
        this.testId = testId;
        this.variantId = variantId;
        this.enrolledVariantName = enrolledVariantName;
        this.experimentId = experimentId;
        this.testStartedDate = testStartedDate;
        this.lastParticipationDate = lastParticipationDate;
        this.participated = participated;
        this.cycle = cycle;
        this.phase = phase;
        this.participationCount = participationCount;
        this.customerUserId = customerUserId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    /**
     * Returns the field variantId under the public name getEnrolledVariantId.
     */
    public Long getEnrolledVariantId() {
        return variantId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getExperimentId() {
        return experimentId;
    }

    /**
     * The Date objects returned here are the very ones passed to the constructor, handed out
     * without a copy.
     */
    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public Date getLastParticipationDate() {
        return lastParticipationDate;
    }

    /**
     * Reports the participated flag fixed at construction; it is not recomputed on each call.
     */
    public boolean userHasParticipated() {
        return participated;
    }

    public long getCycle() {
        return cycle;
    }

    public int getPhase() {
        return phase;
    }

    public Integer getParticipationCount() {
        return participationCount;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAppKey() {
        return appKey;
    }
}
