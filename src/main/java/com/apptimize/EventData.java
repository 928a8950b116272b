package com.apptimize;

public enum EventData {
    DEFAULT('d'),
    CUSTOM_EVENT('c'),
    SESSION_EVENT('s'),
    APP_EVENT('a'),
    VIEW_EVENT('v'),
    INTERACTION_EVENT('i'),
    LIFECYCLE('l'),
    CONFIG('g'),
    VARIANT('r'),
    EVENT('e'),
    EVENT_ATTRIBUTES('t'),
    EXCEPTION('x'),
    SDK('k'),
    DEVICE('h'),
    APP('p'),
    SYSTEM('y'),
    SESSION('n');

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
