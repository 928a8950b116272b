package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link TransactionLock} held within this process only.
 */
class InProcessLock implements TransactionLock {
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
