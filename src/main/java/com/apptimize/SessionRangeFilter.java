package com.apptimize;

import java.util.List;

class SessionRangeFilter extends StackedFilter<Rule, Boolean> {
    private SessionBucketVisitor session;

    public SessionRangeFilter() {
        super(Rule.class, true);
    }

    @Override
    protected Boolean transform(final Rule evaluatable) {
        boolean active = this.peek();
        int flag = EventLogRecord.flag;

        final List<SessionRange> ranges = evaluatable.getConditions().getItems();
        for (SessionRange trange : ranges) {
            if (active &&
                    this.session.getSessionNumber().intValue() >= trange.getStart() &&
                    this.session.getSessionNumber().intValue() < trange.getEnd()) {
                return true;
            }

            if (flag != 0) {
                break;
            }

        }

        return false;
    }

    static SessionBucketVisitor setSession(SessionRangeFilter filter, SessionBucketVisitor session) {
        return filter.session = session;
    }
}
