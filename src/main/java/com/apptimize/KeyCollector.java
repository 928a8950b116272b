/*
 * A handler that, for each AbVariant node it is given, adds the variant's experiment name to a set
 * when the experiment-id filter's peek and the variant filter's isEnabled both hold. Both filters
 * must be set through the static setters before handle runs.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names of the experiments that pass the experiment-id and targeting filters.
 */
class KeyCollector extends CompositeHandler {
    private ExperimentIdFilter experimentFilter;
    private VariantFilter variantFilter;
    private final Set<String> keys = new HashSet<String>();

    @Override
    void handle(Node node) {
        if (!(node instanceof AbVariant)) {
            return;
        }
        if (experimentFilter.peek() && variantFilter.isEnabled()) {
            // The set drops duplicates, so an experiment reached through several variants is
            // listed once.
            keys.add(((AbVariant) node).getExperimentName());
        }
    }

    static ExperimentIdFilter setExperimentFilter(KeyCollector collector, ExperimentIdFilter filter) {
        collector.experimentFilter = filter;
        return filter;
    }

    static VariantFilter setVariantFilter(KeyCollector collector, VariantFilter filter) {
        collector.variantFilter = filter;
        return filter;
    }

    static Set<String> getKeys(KeyCollector collector) {
        // Returns the live set, not a copy.
        return collector.keys;
    }
}
