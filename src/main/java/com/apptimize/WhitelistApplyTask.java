/*
 * Ensures the event log worker is initialized and then passes the given set, unchanged, to
 * applyWhitelist.
 */
package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends BaseTask {
    final EventLogWorker outer;
    final Set whitelist;

    WhitelistApplyTask(EventLogWorker queue, Set whitelist) {
        this.outer = queue;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        outer.ensureInitialized();
        outer.applyWhitelist(whitelist);
    }
}
