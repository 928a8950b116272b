/*
 * Reports one instant update or winner to the app as a read-only value. The package-private
 * constructor fixes all nine final fields, and each public getter returns one of them exactly as
 * stored. The type field sits beside separate instant-update and winner id and name fields, plus
 * the customer user id and the app key.
 */
package com.apptimize;

/**
 * What the app is told about an instant update or a winner that serves a value.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final InstantUpdateType type;
    private final Long instantUpdateId;
    private final String instantUpdateName;
    private final Long winnerExperimentId;
    private final String winnerExperimentName;
    private final Long winnerVariantId;
    private final String winnerVariantName;
    private final String customerUserId;
    private final String appKey;

    /**
     * Package-private, so only SDK code builds instances. No argument is checked, so any of them
     * may be null, including the boxed Long ids.
     */
    ApptimizeInstantUpdateOrWinnerInfo(InstantUpdateType type, Long instantUpdateId, String instantUpdateName,
                                       Long winnerExperimentId, String winnerExperimentName, Long winnerVariantId,
                                       String winnerVariantName, String customerUserId, String appKey) {
        this.type = type;
        this.instantUpdateId = instantUpdateId;
        this.instantUpdateName = instantUpdateName;
        this.winnerExperimentId = winnerExperimentId;
        this.winnerExperimentName = winnerExperimentName;
        this.winnerVariantId = winnerVariantId;
        this.winnerVariantName = winnerVariantName;
        this.customerUserId = customerUserId;
        this.appKey = appKey;
    }

    /**
     * The getters do no work beyond returning their field, so every value stays as construction
     * left it.
     */
    public InstantUpdateType getType() {
        return type;
    }

    public Long getInstantUpdateId() {
        return instantUpdateId;
    }

    public String getInstantUpdateName() {
        return instantUpdateName;
    }

    public Long getWinnerExperimentId() {
        return winnerExperimentId;
    }

    public String getWinnerExperimentName() {
        return winnerExperimentName;
    }

    public Long getWinnerVariantId() {
        return winnerVariantId;
    }

    public String getWinnerVariantName() {
        return winnerVariantName;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAppKey() {
        return appKey;
    }
}
