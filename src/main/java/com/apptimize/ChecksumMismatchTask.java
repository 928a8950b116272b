/*
 * Logs a formatted warning about a checksum mismatch and then tracks a CHECKSUM_MISMATCH event
 * with the dispatcher. Both use the same process name, looked up once per run from the owner's
 * context. The format string is computed once, when the class is initialized, by a per-character
 * key transform.
 */
package com.apptimize;

class ChecksumMismatchTask extends BaseTask {
    final ChecksumMismatchReport outer;

    /**
     * The format must take four arguments, in this order: the report's name, the process name, the
     * message checksum and the local checksum.
     */
    private static final String checksumLogFormat = decode("");

    ChecksumMismatchTask(ChecksumMismatchReport manager) {
        outer = manager;
    }

    @Override
    public void run() {
        // Looked up once so that the logged warning and the tracked event report the same process
        // name.
        String procName = Guard.getCurrentProcessName(outer.outer.context);
        Logger.warning(MessengerServiceBridge.tag, String.format(checksumLogFormat,
            outer.name, procName, outer.msgChecksum, outer.myChecksum));

        // The properties object gets this task and the process name, so it can read the report's
        // fields through outer.
        outer.outer.dispatcher.track(SdkEventType.CHECKSUM_MISMATCH, new ChecksumMismatchProperties(this, procName));
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the index modulo 5, so the five keys repeat along the string; for
            // example, index 7 gives 7 % 5 = 2 and so key 86.
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 106;
                    break;
            }
            // XOR with the same key is its own inverse, so applying this loop twice with the same
            // keys returns the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
