package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Gives this SDK installation its install id: the stored one, or a new random one that it stores.
 */
class InstallIdTask implements StorageAction {
    final AtomicReference<String> idReference;

    InstallIdTask(AtomicReference<String> idReference) {
        this.idReference = idReference;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        String preferenceKey = Guard.getStrings()[15];
        String id = sharedPreferences.getString(preferenceKey, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(preferenceKey, id);
        }
        idReference.set(id);
    }
}
