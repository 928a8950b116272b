package com.apptimize;

/**
 * One property value that a visual change sets on its view.
 */
class PropertyDescriptor {
    private final String name;
    private final Object value;

    PropertyDescriptor(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    String name() {
        return name;
    }

    Object value() {
        return value;
    }
}
