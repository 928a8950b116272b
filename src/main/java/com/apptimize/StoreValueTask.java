package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the id that {@link Guard#getStoredId} reads back; a null id removes it.
 */
class StoreValueTask implements StorageAction {
    final String value;

    StoreValueTask(String value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        String preferenceKey = Guard.getStrings()[16];
        if (value == null) {
            editor.remove(preferenceKey);
        } else {
            editor.putString(preferenceKey, value);
        }
    }
}
