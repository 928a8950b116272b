package com.apptimize;

import org.json.JSONArray;

/**
 * Loads, once, the JSON array that its source supplies.
 */
class Loader extends DebugFlags<JSONArray> {
    private final Supplier<JSONArray> source;

    Loader(Supplier<JSONArray> source) {
        this.source = source;
    }

    @Override
    public JSONArray compute() {
        return source.compute();
    }
}
