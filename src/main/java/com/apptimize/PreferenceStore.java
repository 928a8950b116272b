/*
 * Provides a single key/value store over SharedPreferences, where each read and write runs between
 * begin and end on the lock held in storage. getInstance returns null until init is called, and
 * later init calls are ignored. Getters seed an AtomicReference with the default and let a task
 * fill it inside the transaction, so the default comes back if the task never sets it or the lock
 * fails. Writes go through execute. open replaces the in-process lock with a CrossProcessLock
 * built on a file.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    private static final String[] keyNames = {"", "", ""};
    private static final String logTag = PreferenceStore.class.getSimpleName();
    private SessionManager config = null;
    private TransactionLock storage;

    /**
     * Set by the first init call only and null until then.
     */
    private static PreferenceStore instance = null;

    public static void init(SessionManager config) {
        if (instance == null) {
            instance = new PreferenceStore(config);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(SessionManager config) {
        this.config = config;
        storage = new InProcessLock();
    }

    SharedPreferences getPreferences(Context context) {
        SharedPreferences prefs;
        // StrictMode is relaxed to allow disk reads while the preferences are opened. The previous
        // policy is restored in finally, even if the call throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            prefs = context.getSharedPreferences(keyNames[2] + context.getPackageName(), Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        return prefs;
    }

    public synchronized boolean getBoolean(Context context, final String key, final boolean defaultValue) {
        // Switching to the application context keeps the task from holding a shorter-lived context
        // such as an Activity.
        context = context.getApplicationContext();
        final AtomicReference<Boolean> ref = new AtomicReference<Boolean>(defaultValue);
        runTransaction(new GetBooleanTask(this, ref, context, key, defaultValue));
        return ref.get();
    }

    public synchronized void putBoolean(Context context, final String key, boolean value) {
        context = context.getApplicationContext();
        // Puts run through execute, which wraps the task in a transaction.
        execute(context, new PutBooleanTask(this, key, value));
    }

    public synchronized long getLong(Context context, final String key, final long defaultValue) {
        context = context.getApplicationContext();
        final AtomicReference<Long> ref = new AtomicReference<Long>(defaultValue);
        runTransaction(new GetLongTask(this, ref, context, key, defaultValue));
        return ref.get();
    }

    public synchronized void putLong(Context context, final String key, final long value) {
        context = context.getApplicationContext();
        execute(context, new PutLongTask(this, key, value));
    }

    public synchronized String getString(Context context, final String key, final String defaultValue) {
        context = context.getApplicationContext();
        final AtomicReference<String> ref = new AtomicReference<String>(defaultValue);
        runTransaction(new GetStringTask(this, ref, context, key, defaultValue));
        return ref.get();
    }

    public synchronized void putString(Context context, final String key, final String value) {
        context = context.getApplicationContext();
        execute(context, new PutStringTask(this, key, value));
    }

    public synchronized void execute(Context context, final StorageAction action) {
        context = context.getApplicationContext();
        runTransaction(new ExecuteTask(this, context, action));
    }

    public synchronized void clear(Context context) {
        context = context.getApplicationContext();
        execute(context, new PreferenceClearer(this));
    }

    /** Switches to file-backed storage in the app's files directory. */
    public synchronized void open(Context context) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            storage = new CrossProcessLock(new File(context.getFilesDir(), keyNames[0] + PreferenceStore.class.getSimpleName()));
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }
    /**
     * Runs the task between begin and end, and end runs even if the task throws. If begin throws,
     * the task is skipped. An IOException is logged and not rethrown, so callers see no failure,
     * and getters return their default.
     */
    private void runTransaction(BaseTask task) {
        try {
            storage.begin();
            try {
                task.run();
            } finally {
                storage.end();
            }
        }
        catch (IOException ex) {
            Logger.errorWithThrowable(logTag, keyNames[1], ex);
        }
    }
}
