/*
 * Records the tracked experiment's id under the SDK name, either by queueing a SET_VALUE event, by
 * writing it directly into the stored values map, or both.
 */
package com.apptimize;

class ExperimentIdSaver extends BaseTask {

    final ExperimentTracker tracker;

    private static final String logTag;
    // Decodes the obfuscated log string
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;

        // Each character is XORed with a key chosen by its index modulo 5; index 7, for example,
        // takes the case 2 key.
        while (i < length) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 100;
            }

            chars[i] ^= key;
            ++i;
        }

        logTag = (new String(chars)).intern();
    }

    ExperimentIdSaver(ExperimentTracker experimentTracker) {
        tracker = experimentTracker;
    }

    @Override
    public void run() {
        // An interceptor that claims the verbose message ends the task before anything is
        // recorded.
        if(Apptimize.logInterceptor != null && Apptimize.logInterceptor.intercept(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.tag, logTag)) {
            return;
        }

        if(Apptimize.valueQueue != null) {
            Apptimize.valueQueue.enqueue(EventType.SET_VALUE, ApptimizeManager.sdkName, tracker.id);

            // Once the id is queued, it is also stored directly only when Apptimize.flag is
            // nonzero.
            if(Apptimize.flag == 0) {
                return;
            }
        }

        Apptimize.storedValues.put(ApptimizeManager.sdkName, tracker.id);
    }
}
