/*
 * Handler in a tree walk. At each rule node or leaf, it takes the variant the recorder currently
 * holds and writes it into the shared result maps, if the active filter passes and the experiment
 * is not yet applied. The maps and lists are filled in place, so the caller reads the outcome
 * after the walk. recorder and activeFilter must be set through the static setters before handle
 * runs.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies each experiment the walk finds live: records it as applied (keeping the entry it had
 * when its variant did not change), marks it enrolled and serves its values.
 */
class ExperimentApplier extends CompositeHandler {
    private final Map<Long, AppliedExperiment> previous;
    private final Map<Long, AppliedExperiment> applied;
    private final Set<Long> enrolled;
    private final Map<String, BaseValue> variables;
    private final Map<String, Long> chosenVariations;
    private final List<Variant> chosenVariants;
    private final SdkContext sdkContext;
    private ExperimentRecorder recorder;
    private ActiveExperimentFilter activeFilter;

    ExperimentApplier(Map<Long, AppliedExperiment> previous, Map<Long, AppliedExperiment> applied, Set<Long> enrolled,
                      Map<String, BaseValue> variables, Map<String, Long> chosenVariations,
                      List<Variant> chosenVariants, SdkContext sdkContext) {
        this.previous = previous;
        this.applied = applied;
        this.enrolled = enrolled;
        this.variables = variables;
        this.chosenVariations = chosenVariations;
        this.chosenVariants = chosenVariants;
        this.sdkContext = sdkContext;
    }

    @Override
    void handle(Node node) {
        boolean leaf = node.getChildren().isEmpty();
        // Inner nodes that are not rules are skipped, while a leaf of any type still applies the
        // current variant.
        if (!(node instanceof Rule) && !leaf) {
            return;
        }
        AbVariant variant = recorder.peek();
        // The first applying node per experiment wins. Later nodes for the same experiment id
        // leave the results untouched.
        if (variant == null || !activeFilter.peek() || applied.containsKey(variant.getExperimentId())) {
            return;
        }
        // the previous state may hold entries read back from storage, which are plain entries
        Object kept = previous.get(variant.getExperimentId());
        AppliedExperiment entry = kept instanceof AppliedExperiment && ((AppliedExperiment) kept).isFor(variant)
                ? (AppliedExperiment) kept : new AppliedExperiment(variant);
        applied.put(variant.getExperimentId(), entry);
        enrolled.add(variant.getExperimentId());
        chosenVariants.add(new Variant(variant.getVariantId(), variant.getVariantName()));
        // When two experiments set the same variable, the one applied last overwrites both the
        // value and the experiment id recorded for it.
        for (Map.Entry<String, BaseValue> value : variant.getValues().entrySet()) {
            variables.put(value.getKey(), value.getValue());
            chosenVariations.put(value.getKey(), variant.getExperimentId());
        }
    }

    static ExperimentRecorder setRecorder(ExperimentApplier applier, ExperimentRecorder value) {
        applier.recorder = value;
        return value;
    }

    static ActiveExperimentFilter setActiveFilter(ExperimentApplier applier, ActiveExperimentFilter value) {
        applier.activeFilter = value;
        return value;
    }
}
