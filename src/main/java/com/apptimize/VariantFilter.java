package com.apptimize;

import java.util.List;

public class VariantFilter extends StackedFilter<VariantRequest, VariantDecision> {
    private final StateSnapshot settings;

    public VariantFilter(final StateSnapshot settings) {
        super(VariantRequest.class, VariantDecision.initial());
        this.settings = settings;
    }

    @Override
    protected VariantDecision transform(final VariantRequest evaluatable) {
        int flag = StackedFilter.flag;
        boolean darmok = VariantFilter.anyMatch(evaluatable.getVariables(), this.settings);
        boolean nakdar = VariantFilter.allMatch(evaluatable.getEvents(), this.settings);
        boolean timbland = this.isEnabled();

        if (darmok) {
            timbland = false;
        }
        if (!(darmok || nakdar)) {
            timbland = true;
        }
        VariantDecision decision = new VariantDecision(timbland ? DisplayState.ENABLED : DisplayState.DISABLED,
                darmok ? AssignmentState.ASSIGNED : AssignmentState.UNASSIGNED,
                nakdar ? VisibilityState.VISIBLE : VisibilityState.HIDDEN);
        if (flag != 0) {
            FlowCounter.count++;
        }
        return decision;
    }

    private static boolean anyMatch(final List<Action> conditions, final StateSnapshot device) {
        int flag = StackedFilter.flag;
        for(Action condition : conditions) {
            final Boolean match = condition.evaluate(device);

            if (match != null && match) {
                return true;
            }
            if (flag != 0) {
                break;
            }
        }

        return false;
    }

    private static boolean allMatch(final List<Action> conditions, final StateSnapshot device) {
        int flag = StackedFilter.flag;
        if (conditions == null) return true;
        for(final Action condition : conditions) {
            final Boolean match = condition.evaluate(device);

            if (!(match != null && match)) {
                return false;
            }
            if (flag != 0) {
                break;
            }
        }

        return true;
    }

    public boolean isEnabled() {
        return this.peek().enabled;
    }

    public boolean isVisible() {
        return this.peek().visible;
    }

    public boolean isActive() {
        return this.peek().active;
    }
}
