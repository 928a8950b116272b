/*
 * Fetches the SDK's preferences and lets the action read them and stage edits on a single editor,
 * which is then committed.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Runs a {@link StorageAction} on the SDK's preferences and commits its changes.
 */
class ExecuteTask extends BaseTask {
    final PreferenceStore store;
    final Context context;
    final StorageAction action;

    ExecuteTask(PreferenceStore store, Context context, StorageAction action) {
        this.store = store;
        this.context = context;
        this.action = action;
    }

    @Override
    public void run() {
        SharedPreferences preferences = store.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        action.apply(preferences, editor);
        // commit writes synchronously and returns whether it succeeded. That result is ignored
        // here.
        editor.commit();
    }
}
