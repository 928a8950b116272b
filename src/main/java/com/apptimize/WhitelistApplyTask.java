package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends BaseTask {
    final ActionQueue outer;
    final Set whitelist;

    WhitelistApplyTask(ActionQueue queue, Set set) {
        this.outer = queue;
        this.whitelist = set;
    }

    @Override
    public void run() {
        outer.ensureInitialized();
        outer.applyWhitelist(whitelist);
    }
}
