/*
 * Applies a user id to the event log worker when the environment status is enabled. Otherwise it
 * sends a fixed message and the id through the event sink.
 */
package com.apptimize;

class UserIdTask extends BaseTask {
    final EventLogWorker outer;
    final String userId;

    private static final String userIdLogMessage = decode("");

    UserIdTask(EventLogWorker queue, String id) {
        outer = queue;
        userId = id;
    }

    @Override
    public void run() {
        // The enabled path initializes the worker before updating the id. The disabled path never
        // touches the worker.
        if (outer.outer.env.getStatus().isEnabled()) {
            outer.ensureInitialized();
            outer.updateUserId(userId);
        } else {
            outer.outer.eventSink.send(userIdLogMessage, userId);
        }
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is the index modulo 5; for example, index 13 gives 13 % 5 = 3 and so key 46.
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
