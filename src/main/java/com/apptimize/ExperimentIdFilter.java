package com.apptimize;

import java.util.Set;

/**
 * Lets through only the experiments forced active, when any are; all of them otherwise.
 */
class ExperimentIdFilter extends StackedFilter<AbVariant, Boolean> {
    private final Set<Long> experimentIds;

    ExperimentIdFilter(Set<Long> experimentIds) {
        super(AbVariant.class, true);
        this.experimentIds = experimentIds;
    }

    @Override
    protected Boolean transform(AbVariant variant) {
        return experimentIds.isEmpty() || experimentIds.contains(variant.getExperimentId());
    }
}
