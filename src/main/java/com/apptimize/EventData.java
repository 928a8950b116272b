package com.apptimize;

public enum EventData {
    DEFAULT('!'),
    CUSTOM_EVENT('#'),
    SESSION_EVENT('$'),
    APP_EVENT('%'),
    VIEW_EVENT('&'),
    INTERACTION_EVENT('*'),
    LIFECYCLE('+'),
    CONFIG('-'),
    VARIANT('.'),
    EVENT(':'),
    EVENT_ATTRIBUTES(';'),
    EXCEPTION('='),
    SDK('?'),
    DEVICE('@'),
    APP('^'),
    SYSTEM('~'),
    SESSION('|');

    // Marks the kind in the names of counted values; not a character that names start with.
    private final char prefix;

    EventData(char prefix) {
        this.prefix = prefix;
    }

    public String getV3Prefix() {
        return String.valueOf(prefix);
    }

    public String getKey() {
        return name().toLowerCase(java.util.Locale.US);
    }
}
