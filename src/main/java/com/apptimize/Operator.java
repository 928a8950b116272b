package com.apptimize;

/** The operators of a targeting rule ({@link Action}). */
enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    MATCHES_ANY_MAP,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDEFINED,
    IS_DEFINED,
    VALUE_IS_NULL,
    VALUE_IS_NOT_NULL,
    HAS_KEY,
    LACKS_KEY,
    IS_KNOWN_OPERATOR,
    IS_UNKNOWN_OPERATOR,
    UNKNOWN;

    /** Returns the operator whose name ({@link #toString}) is {@code name}, or UNKNOWN. */
    static Operator fromString(String name) {
        for (Operator op : values()) {
            if (op.toString().equals(name)) {
                return op;
            }
        }
        return UNKNOWN;
    }
}
