/*
 * For each Rule node it handles while the active filter's peek is true, adds that rule's SDK
 * parameters to the shared builder.
 */
package com.apptimize;

/**
 * Adds the SDK parameters of each live rule to the builder.
 */
class ParameterHandler extends CompositeHandler {
    private final ParametersBuilder builder;
    private ActiveExperimentFilter activeFilter;

    ParameterHandler(ParametersBuilder builder) {
        this.builder = builder;
    }

    @Override
    void handle(Node node) {
        if (node instanceof Rule && activeFilter.peek()) {
            builder.add(((Rule) node).getSdkParameters());
        }
    }

    /**
     * The filter must be set through this method before handle runs, because handle dereferences
     * it for every Rule node.
     */
    static ActiveExperimentFilter setActiveFilter(ParameterHandler handler, ActiveExperimentFilter value) {
        handler.activeFilter = value;
        return value;
    }
}
