/*
 * Logs a debug message with a fixed prefix, then gives the event log one enrollment record for
 * each active experiment id, along with the id collection itself.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;

class DebugLogTask extends BaseTask {

    final String debugMessage;
    final StateProvider outer;

    private static final String debugLogPrefix= decode("");

    DebugLogTask(StateProvider core, String message) {
        outer = core;
        debugMessage = message;
    }

    @Override
    public void run() {
        Logger.debug(StateProvider.CLASS_NAME, debugLogPrefix + debugMessage);

        // Pass an entry for each active experiment to the event log
        List records = new LinkedList();
        for(Long experimentId: outer.getActiveExperimentIds()) {
            records.add(outer.buildEnrollmentRecord(experimentId));
        }
        outer.eventLog.recordEnrollments(outer.getActiveExperimentIds(), records);
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key follows the index modulo 5; for example, index 8 gives 8 % 5 = 3 and so key
            // 115.
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
