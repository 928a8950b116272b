/*
 * Stages one boolean under its key in the editor passed to apply. Nothing is saved until the
 * caller commits or applies that editor, and apply does not read the held store.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Writes one boolean preference.
 */
class PutBooleanTask implements StorageAction {
    final PreferenceStore store;
    final String key;
    final boolean value;

    PutBooleanTask(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
