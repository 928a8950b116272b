package com.apptimize;

/**
 * The sync-state entry of an experiment applied for this user: which experiment and variant,
 * with the metric values counted while it runs.
 */
class AppliedExperiment extends Entry {
    private final Long variantId;

    AppliedExperiment(AbVariant variant) {
        super(variant.getExperimentId(), variant.getExperimentName());
        this.variantId = variant.getVariantId();
    }

    /** Whether this entry is for the variant now chosen in the same experiment. */
    boolean isFor(AbVariant variant) {
        return ExperimentConfigManagerHelper.areEqual(variantId, variant.getVariantId());
    }
}
