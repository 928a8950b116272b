/*
 * Evaluates each VariantRequest node against a StateSnapshot and stacks a VariantDecision built
 * from a display state, an assignment state and a visibility state, above
 * VariantDecision.initial(). The display state starts from the enabled flag of the enclosing
 * entry, and then the variable and event matches can override it. isEnabled, isVisible and
 * isActive read fields of the top entry, so they describe the innermost request that is pushed.
 */
package com.apptimize;

import java.util.List;

public class VariantFilter extends StackedFilter<VariantRequest, VariantDecision> {
    private final StateSnapshot settings;

    public VariantFilter(final StateSnapshot settings) {
        super(VariantRequest.class, VariantDecision.initial());
        this.settings = settings;
    }

    @Override
    protected VariantDecision transform(final VariantRequest request) {
        int flag = StackedFilter.flag;
        boolean anyVariableMatched = VariantFilter.anyMatch(request.getVariables(), this.settings);
        boolean allEventsMatched = VariantFilter.allMatch(request.getEvents(), this.settings);
        // This is the enabled flag of the enclosing entry, read before the new decision is pushed.
        boolean enabled = this.isEnabled();

        // A variable match forces the request disabled, and a request with no variable match and
        // no full event match is forced enabled. Only events matching alone keeps the parent's
        // flag: with the parent enabled, no variable matching and all events matching, the request
        // stays enabled.
        if (anyVariableMatched) {
            enabled = false;
        }
        if (!(anyVariableMatched || allEventsMatched)) {
            enabled = true;
        }
        VariantDecision decision = new VariantDecision(enabled ? DisplayState.ENABLED : DisplayState.DISABLED,
                anyVariableMatched ? AssignmentState.ASSIGNED : AssignmentState.UNASSIGNED,
                allEventsMatched ? VisibilityState.VISIBLE : VisibilityState.HIDDEN);
        // A nonzero flag increments the shared FlowCounter.count once per decision.
        if (flag != 0) {
            FlowCounter.count++;
        }
        return decision;
    }

    private static boolean anyMatch(final List<Action> conditions, final StateSnapshot device) {
        int flag = StackedFilter.flag;
        for(Action condition : conditions) {
            final Boolean match = condition.evaluate(device);

            // A null evaluation counts as no match.
            if (match != null && match) {
                return true;
            }
            // A nonzero flag stops the loop after the first condition.
            if (flag != 0) {
                break;
            }
        }

        // An empty list, or one with no true evaluation, gives false.
        return false;
    }

    private static boolean allMatch(final List<Action> conditions, final StateSnapshot device) {
        int flag = StackedFilter.flag;
        // A null event list counts as fully matched, and anyMatch has no such check for its list.
        if (conditions == null) return true;
        for(final Action condition : conditions) {
            final Boolean match = condition.evaluate(device);

            // A null or false evaluation fails the whole check, while an empty list passes.
            if (!(match != null && match)) {
                return false;
            }
            // With the flag nonzero, only the first condition is checked, and true is returned if
            // it matched.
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
