/*
 * Resolves the app's private files directory and files inside it while StrictMode is briefly
 * relaxed, and opens cache values through a CacheTask run on the SessionManager executor. Each
 * relaxing call saves the policy the allow method returns and restores it in a finally block, so
 * the relaxation ends with the call even when an exception is thrown. openCache and
 * openCacheForWrite differ only in the deleteData flag passed to the task.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helpers for accessing files in the app's private files directory.
 */
public class StorageUtils {

    public static final String TAG = StorageUtils.class.getSimpleName();

    public static File getFilesDir(final Context context) {
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public static File getFile(final Context context, final String filename) {
        // The files directory is resolved on every call, each time under the relaxed read policy.
        return new File(getFilesDir(context), filename);
    }

    public static TimestampedValue openCache(final Context context, SessionManager sessionManager, final String fileName) {
        return openCacheInternal(context, sessionManager, fileName, false);
    }

    public static TimestampedValue openCacheForWrite(final Context context, SessionManager sessionManager, final String fileName) {
        return openCacheInternal(context, sessionManager, fileName, true);
    }

    private static TimestampedValue openCacheInternal(final Context context, SessionManager sessionManager, final String fileName, final boolean deleteData) {
        // Disk writes are allowed while the task is handed to the client's executor.
        final AtomicReference<TimestampedValue> holder = new AtomicReference<>(null);
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // StrictMode policies are per thread, so this relaxation covers the task only if the
            // executor runs it on the calling thread.
            sessionManager.getExecutor().execute(new CacheTask(context, fileName, holder, deleteData));
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }

        // Returns whatever the task placed in holder by the time execute returned. This is null if
        // the executor has not yet run the task or the task stored nothing.
        return holder.get();
    }

}
