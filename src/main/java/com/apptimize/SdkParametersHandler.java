/*
 * Visits rules and adds the SDK parameters of each one to a builder, while also bumping the static
 * counters ParameterCoordinator.flag and FlowCounter.count.
 */
package com.apptimize;

// Adds the SDK parameters of each processed rule to the builder.
class SdkParametersHandler extends RuleVisitor {
    final ParameterCoordinator coordinator;
    final ParametersBuilder newSdkParametersBuilder;

    SdkParametersHandler(final ParameterCoordinator coordinator, final ParametersBuilder newSdkParametersBuilder) {
        this.coordinator = coordinator;
        this.newSdkParametersBuilder = newSdkParametersBuilder;
        // ParameterCoordinator.flag is static and goes up by one only when FlowCounter.count is
        // nonzero, so each construction can change state that every instance reads.
        int flag = ParameterCoordinator.flag;
        if (FlowCounter.count != 0) {
            flag++;
            ParameterCoordinator.flag = flag;
        }
    }

    @Override
    public boolean process(Rule rule) {
        // The flag is read before the add, and while it is nonzero each processed rule increments
        // FlowCounter.count.
        int flag = ParameterCoordinator.flag;
        newSdkParametersBuilder.add(rule.getSdkParameters());
        if (flag != 0) {
            FlowCounter.count++;
        }

        // Returns true for every rule, whatever the builder did.
        return true;
    }
}
