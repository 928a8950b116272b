package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The visitor of the apply pipeline. It also gives the session-range filter this user's
 * bucket for the targeting the walk is inside.
 */
class SessionBucketVisitor extends CollectorVisitor {
    private final String appId;
    private final String userId;
    private final Deque<TargetingConfig> targeting = new ArrayDeque<TargetingConfig>();

    SessionBucketVisitor(String appId, String userId, CompositeHandler handler) {
        super(handler);
        this.appId = appId;
        this.userId = userId;
    }

    @Override
    protected void enter(Node node) {
        if (node instanceof TargetingConfig) {
            targeting.push((TargetingConfig) node);
        }
    }

    @Override
    protected void leave(Node node) {
        if (node instanceof TargetingConfig) {
            targeting.pop();
        }
    }

    Integer getSessionNumber() {
        TargetingConfig current = targeting.peek();
        Integer bucket = current == null ? null : current.computeBucket(userId, appId);
        return bucket == null ? 0 : bucket;
    }
}
