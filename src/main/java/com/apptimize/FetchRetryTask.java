/*
 * Runs one fetch round when the SDK's status is enabled: it calls the fetcher's fetchFromAll up to
 * twice and stops at the first true result. If both attempts return false, it logs a warning and
 * clears the fetcher's queue. It then asks the fetcher to schedule the next round.
 */
package com.apptimize;

class FetchRetryTask extends BaseTask {
    final ConfigFetcher outer;
    final SdkContext env;

    private static final String fetchLogMessage = decode("");

    FetchRetryTask(ConfigFetcher handler, SdkContext context) {
        outer = handler;
        env = context;
    }

    @Override
    public void run() {
        boolean success = false;

        // A disabled SDK returns before scheduleNext, so this task sets up no further round.
        if (!env.getStatus().isEnabled()) return;

        // Try up to two times
        for (int i = 0; i < 2; ++i) {
            success = outer.fetchFromAll();

            if (success) {
                break;
            }
        }

        if (!success) {
            Logger.warning(ConfigFetcher.logTag, fetchLogMessage);

            outer.clearQueue();
        }

        outer.scheduleNext();
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by position: index 6 gives 6 % 5 = 1, so key 42.
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
