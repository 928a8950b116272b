package com.apptimize;

/**
 * Runs once the hooks are installed and verified: the view hooks start out active.
 */
class PostInstall {
    static void run() {
        DebugConfig.resumeViewHooks();
    }
}
