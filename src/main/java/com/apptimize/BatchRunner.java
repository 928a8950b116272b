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
        List previousTasks = queue.pending.remove(batchNumber);
        if (previousTasks != null) {
            Iterator ite = previousTasks.iterator();
            do {
                if (!ite.hasNext())
                    break;
                BaseTask task = (BaseTask)ite.next();
                task.run();
            } while (flag == 0);
        }
    }
}
