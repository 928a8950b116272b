package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change made to the SDK's preferences inside a {@link PreferenceStore} transaction.
 */
interface StorageAction {
    void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
