package com.apptimize;

import org.json.JSONObject;

/**
 * One experiment assignment of a pushed config, with the state it was made in, as sent to the dashboard.
 */
class AssignmentRecord extends JSONObject {

    final MessageDispatcher outer;
    final Long experimentId;
    final AbVariant variant;
    final StateSnapshot state;

    private static final String[] KEYS = {"0", "1", "2"};

    AssignmentRecord(MessageDispatcher dispatcher, Long experimentId, AbVariant variant, StateSnapshot state) {
        this.outer = dispatcher;
        this.experimentId = experimentId;
        this.variant = variant;
        this.state = state;
        put(KEYS[0], experimentId);
        put(KEYS[1], variant.toJson());
        put(KEYS[2], new JSONObject(state.getValues()));
    }
}
