/*
 * Results come back only through the shared reference, which the caller reads after the task runs
 * and finds unchanged when the file is missing or unreadable.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a cache file of the files directory, with its modification time, into a reference;
 * deletes the file afterwards when asked to.
 */
class CacheTask implements Runnable {
    private static final String TAG = CacheTask.class.getSimpleName();

    final Context context;
    final String fileName;
    final AtomicReference<TimestampedValue> holder;
    final boolean deleteData;

    CacheTask(Context context, String fileName, AtomicReference<TimestampedValue> holder, boolean deleteData) {
        this.context = context;
        this.fileName = fileName;
        this.holder = holder;
        this.deleteData = deleteData;
    }

    @Override
    public void run() {
        File file = StorageUtils.getFile(context, fileName);
        // A missing path or a directory ends the task at once, so nothing is read and nothing is
        // deleted.
        if (!file.isFile()) {
            return;
        }
        try {
            // Reads the whole file and decodes it as UTF-8, and its last-modified time becomes the
            // value's timestamp.
            String contents = new String(CodecUtils.readFully(new FileInputStream(file)), StandardCharsets.UTF_8);
            holder.set(new TimestampedValue(new Date(file.lastModified()), contents));
        } catch (IOException e) {
            Logger.debugWithThrowableLocalOnly(TAG, fileName, e);
        }
        // Deletion also follows a failed read, so an unreadable file is still removed when
        // deletion was requested.
        if (deleteData) {
            file.delete();
        }
    }
}
