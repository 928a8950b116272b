/*
 * Reads one boolean from the preferences the store returns for the context, with defaultValue as
 * the fallback. It publishes the value through the shared AtomicReference, which the caller reads
 * once run has finished; nothing is set before run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads one boolean preference into a reference.
 */
class GetBooleanTask extends BaseTask {
    final PreferenceStore store;
    final AtomicReference<Boolean> result;
    final Context context;
    final String key;
    final boolean defaultValue;

    GetBooleanTask(PreferenceStore store, AtomicReference<Boolean> result, Context context, String key, boolean defaultValue) {
        this.store = store;
        this.result = result;
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void run() {
        result.set(store.getPreferences(context).getBoolean(key, defaultValue));
    }
}
