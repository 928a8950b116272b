package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends BaseTask {
    final ActionQueue outer;
    final Set whitelist;

    WhitelistApplyTask(ActionQueue queue, Set whitelist) {
        this.outer = queue;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        outer.ensureInitialized();
        outer.applyWhitelist(whitelist);
    }
}
