/*
 * Logs a local-only debug message, resets the fetcher's queue and then schedules the next run. The
 * message constant is built once at class initialization, by the same key transform the other
 * tasks use.
 */
package com.apptimize;

class StartupTask extends BaseTask {

    final ConfigFetcher outer;
    private static final String disableLogMessage = decode("");

    StartupTask(ConfigFetcher handler) {
        outer = handler;
    }

    @Override
    public void run() {
        Logger.debugLocalOnly(ConfigFetcher.logTag, disableLogMessage);

        // The queue is reset before scheduleNext is called, so the next run is scheduled on a
        // queue that has just been reset.
        outer.queue.reset();
        outer.scheduleNext();
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The index modulo 5 selects the key; for example, index 10 gives 10 % 5 = 0 and so
            // key 22.
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
