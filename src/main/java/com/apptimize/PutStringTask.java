/*
 * Stages one String under its key in the editor passed to apply, where a null value removes the
 * key. Nothing is saved until the caller commits or applies the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Writes one String preference.
 */
class PutStringTask implements StorageAction {
    final PreferenceStore store;
    final String key;
    final String value;

    PutStringTask(PreferenceStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
