package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * One named property of a view: read, written and keyed by name.
 */
interface PropertyExtractor {
    Object read(View view) throws JSONException, ConversionException;

    void write(View view, Object value);

    String name();
}
