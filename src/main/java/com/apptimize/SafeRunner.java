/*
 * Runs a task now, logging any Throwable under the tag instead of rethrowing it.
 */
package com.apptimize;

final class SafeRunner {

    private SafeRunner() {
    }

    static void run(String tag, BaseTask task) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.errorWithThrowable(tag, "", t);
        }
    }
}
