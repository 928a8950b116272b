/*
 * For each Rule node, pushes whether the enclosing result on the stack is true and the current
 * session number falls within one of the rule's session ranges; the stack starts with true.
 * setSession must be called before any push, because transform reads the session.
 */
package com.apptimize;

import java.util.List;

class SessionRangeFilter extends StackedFilter<Rule, Boolean> {
    private SessionBucketVisitor session;

    public SessionRangeFilter() {
        super(Rule.class, true);
    }

    @Override
    protected Boolean transform(final Rule rule) {
        boolean active = this.peek();
        int flag = EventLogRecord.flag;

        final List<SessionRange> ranges = rule.getConditions().getItems();
        for (SessionRange range : ranges) {
            // Each range includes its start and excludes its end, so session 5 matches a range
            // from 5 to 8 but not one from 2 to 5.
            if (active &&
                    this.session.getSessionNumber().intValue() >= range.getStart() &&
                    this.session.getSessionNumber().intValue() < range.getEnd()) {
                return true;
            }

            // A nonzero EventLogRecord.flag stops the loop after the first range.
            if (flag != 0) {
                break;
            }

        }

        return false;
    }

    static SessionBucketVisitor setSession(SessionRangeFilter filter, SessionBucketVisitor session) {
        // Static setter that also returns the visitor it assigned.
        return filter.session = session;
    }
}
