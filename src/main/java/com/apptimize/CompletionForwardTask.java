/*
 * Logs a fixed debug message under ExperimentConfigManager's tag and then runs a wrapped task
 * directly inside its own run. No new task is queued, so the callback runs on the same thread as
 * this task, right after the log line. Any exception from the callback propagates out of run.
 */
package com.apptimize;

class CompletionForwardTask extends BaseTask {
    final ExperimentConfigManager outer;
    final BaseTask completionCallback;

    private static final String completionLogMessage = decode("");

    CompletionForwardTask(ExperimentConfigManager manager, BaseTask callback) {
        outer = manager;
        completionCallback = callback;
    }

    @Override
    public void run() {
        Logger.debug(ExperimentConfigManager.TAG, completionLogMessage);

        // Called synchronously, not scheduled, so the callback has finished by the time run
        // returns.
        completionCallback.run();
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The index modulo 5 picks the key; for example, index 6 gives 6 % 5 = 1 and so key
            // 79.
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
