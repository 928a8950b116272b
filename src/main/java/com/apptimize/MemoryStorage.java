package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link Storage} lock held within this process only.
 */
class MemoryStorage implements Storage {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void begin() {
        lock.lock();
    }

    @Override
    public void end() {
        lock.unlock();
    }
}
