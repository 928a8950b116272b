package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tasks grouped in numbered batches; a {@link BatchRunner} runs a batch once.
 */
class BatchQueue {
    static int flowGuard = 0;
    static int flag = 0;

    final Map<Integer, List<BaseTask>> pending = new HashMap<Integer, List<BaseTask>>();

    synchronized void add(int batchNumber, BaseTask task) {
        List<BaseTask> batch = pending.get(batchNumber);
        if (batch == null) {
            batch = new ArrayList<BaseTask>();
            pending.put(batchNumber, batch);
        }
        batch.add(task);
    }

    BatchRunner runnerFor(int batchNumber) {
        return new BatchRunner(this, batchNumber);
    }

    /** @return true if the name can name a variable: not empty, no surrounding blanks */
    static boolean isValidName(String name) {
        return name != null && name.length() > 0 && name.trim().length() == name.length();
    }
}
