/*
 * Handles a config node only when it is the very record the copy filter holds and the variant
 * filter reports it enabled and visible. A winner's id is stored under the record's name, each
 * plain value replaces the served value under that name, and each wrapped entry is appended as a
 * chosen variant. Both filters are set through the static setters after construction and must be
 * set before handle runs.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Applies the instant updates and winners whose targeting matches: their plain values are
 * served under the record's name, their variant choices are added to the chosen variants.
 */
class VariableApplier extends CompositeHandler {
    private final Map<String, BaseValue> variables;
    private final Map<String, Long> chosenVariations;
    private final List<Variant> chosenVariants;
    private final SdkContext sdkContext;
    private ObjectCopyFilter copyFilter;
    private VariantFilter variantFilter;

    VariableApplier(Map<String, BaseValue> variables, Map<String, Long> chosenVariations,
                    List<Variant> chosenVariants, SdkContext sdkContext) {
        this.variables = variables;
        this.chosenVariations = chosenVariations;
        this.chosenVariants = chosenVariants;
        this.sdkContext = sdkContext;
    }

    @Override
    void handle(Node node) {
        // The node must be the same object as the record the copy filter holds, not merely an
        // equal one.
        InstantUpdateOrWinner record = copyFilter.peek();
        if (record == null || record != node || !variantFilter.isEnabled() || !variantFilter.isVisible()) {
            return;
        }
        if (record.isWinner()) {
            chosenVariations.put(record.getName(), record.getWinnerId());
        }
        // Several plain values in one record all go under the same name, so the last one wins.
        for (Flags value : record.getFlags()) {
            if (value instanceof BaseValue) {
                variables.put(record.getName(), (BaseValue) value);
            } else if (value instanceof ObjectWrapper) {
                // The cast expects every wrapped entry here to be a Variant; any other type throws
                // ClassCastException.
                chosenVariants.add((Variant) ((ObjectWrapper) value).getEntry());
            } else {
                // Any other flag kind is counted as a parse error and skipped, while the rest of
                // the record still applies.
                sdkContext.getErrorReporter().record(SdkEventType.PARSE_ERROR);
            }
        }
    }

    static ObjectCopyFilter setCopyFilter(VariableApplier applier, ObjectCopyFilter value) {
        applier.copyFilter = value;
        return value;
    }

    static VariantFilter setVariantFilter(VariableApplier applier, VariantFilter value) {
        applier.variantFilter = value;
        return value;
    }
}
