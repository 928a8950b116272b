/*
 * Reads one long from the preferences the store returns for the context, with defaultValue as the
 * fallback. It publishes the value through the shared AtomicReference, which the caller reads once
 * run has finished; nothing is set before run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads one long preference into a reference.
 */
class GetLongTask extends BaseTask {
    final PreferenceStore store;
    final AtomicReference<Long> result;
    final Context context;
    final String key;
    final long defaultValue;

    GetLongTask(PreferenceStore store, AtomicReference<Long> result, Context context, String key, long defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        result.set(store.getPreferences(context).getLong(key, defaultValue));
    }
}
