package com.apptimize;

import java.util.HashMap;

/**
 * The update of one attribute: its name and new value.
 */
class AttributeUpdate extends HashMap<String, Object> {
    final StateProvider outer;

    AttributeUpdate(StateProvider provider, String name, Object value) {
        this.outer = provider;
        put(name, value);
    }
}
