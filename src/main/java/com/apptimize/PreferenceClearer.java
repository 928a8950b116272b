/*
 * A storage action that wipes every entry by calling clear on the editor it is given, leaving the
 * commit to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferenceClearer implements StorageAction {
    final PreferenceStore store;

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.clear();
    }

    PreferenceClearer(PreferenceStore store) {
        this.store = store;
    }
}
