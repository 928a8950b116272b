/*
 * begin() and end() must be paired on the same thread, because the ReentrantLock belongs to the
 * thread that took it and end() unlocks it.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link TransactionLock} shared by every process of the app: a lock on a file, taken after the
 * lock of this process.
 */
class CrossProcessLock implements TransactionLock {
    private final File file;
    private final ReentrantLock lock = new ReentrantLock();
    private RandomAccessFile lockFile;
    private FileLock fileLock;

    CrossProcessLock(File file) {
        this.file = file;
    }

    @Override
    public void begin() throws IOException {
        // The thread lock comes first because a FileLock is held per JVM, not per thread, so it
        // cannot keep two threads of one process apart.
        lock.lock();
        try {
            lockFile = new RandomAccessFile(file, "rw");
            fileLock = lockFile.getChannel().lock();
        } catch (IOException e) {
            // On failure the file is closed and the thread lock released before rethrowing, so a
            // failed begin() leaves nothing held and needs no end().
            if (lockFile != null) {
                lockFile.close();
                lockFile = null;
            }
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void end() throws IOException {
        try {
            fileLock.release();
            lockFile.close();
        } finally {
            fileLock = null;
            lockFile = null;
            lock.unlock();
        }
    }
}
