package com.apptimize;

import java.util.Locale;

/**
 * The kind of an event-log record; each builder is made for one kind.
 */
enum RecordKind {
    SIMPLE_RECORD,
    KEYED_MAP,
    PROPERTIES,
    EXPERIMENT_LIST,
    ENROLLMENTS,
    ENROLLMENT,
    COMPONENTS_ADDED,
    COMPONENTS_REMOVED,
    CUSTOMER_USER_ID,
    LABEL,
    COUNT,
    LONG_VALUES,
    LONG_PAIR;

    public String getKey() {
        return name().toLowerCase(Locale.US);
    }
}
