/*
 * Task that runs, in list order, the tasks queued in the batch queue's pending store under one
 * batch number.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchRunner extends BaseTask {

    final int batchNumber;
    final BatchQueue queue;

    BatchRunner(BatchQueue queue, int batchNumber) {
        this.queue = queue;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        int flag = BatchQueue.flowGuard;
        // The batch is taken out of the pending store before its tasks run; when nothing is stored
        // for this number the result is null and the task does nothing.
        List tasks = queue.pending.remove(batchNumber);
        if (tasks != null) {
            Iterator iterator = tasks.iterator();
            // The loop goes past the first task only while the guard read at the start is zero.
            do {
                if (!iterator.hasNext())
                    break;
                BaseTask task = (BaseTask)iterator.next();
                task.run();
            } while (flag == 0);
        }
    }
}
