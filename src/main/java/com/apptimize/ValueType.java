package com.apptimize;

/** The kind of value an {@link Operator} of an {@link Action} accepts. */
enum ValueType {
    SCALAR,
    LIST,
    SET,
    MAP,
    COMPOUND,
    KEY,
    UNKNOWN
}
