/*
 * Waits on a latch for at most one second, after making sure the worker is initialized. It then
 * clears the worker's latch holder, but only if the holder still refers to this latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchAwaitTask extends BaseTask {
    final EventLogWorker queue;
    final CountDownLatch latch;

    LatchAwaitTask(EventLogWorker actionQueue, CountDownLatch countDownLatch) {
        queue = actionQueue;
        latch = countDownLatch;
    }

    @Override
    public void run() {
        try {
            queue.ensureInitialized();
            // Returns after one second even if the count has not reached zero; the boolean result
            // is ignored.
            latch.await(1, TimeUnit.SECONDS);
            // compareAndSet leaves the holder alone if another latch was stored in it in the
            // meantime.
            queue.latchHolder.compareAndSet(latch, null);
        } catch (InterruptedException e) {
            // Restores the interrupt status. The holder is not cleared on this path.
            Thread.currentThread().interrupt();
        }
    }
}
