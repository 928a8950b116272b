/*
 * Task that reads the tracker's current list of changes, checks it with the tracker's validator
 * and, if the check passes, applies it to the tracker's target. When built with applyImmediately
 * it then dispatches a follow-up task that rebinds the tracker's view bindings against that
 * target.
 */
package com.apptimize;

import java.util.List;

class ChangeApplier extends BaseTask {

    final ActivityTracker tracker;
    final boolean applyImmediately;

    ChangeApplier(ActivityTracker tracker, boolean applyImmediately) {
        this.tracker = tracker;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        final List changes = tracker.source.list();
        // A rejected list is only logged: nothing is applied and no follow-up is dispatched.
        if(!tracker.validator.check(changes)) {
            Logger.infoDefaultTag(ActivityTracker.TAG, LOG_MESSAGE);
            return;
        }
        tracker.target.apply(changes);
        if(applyImmediately) {
            // The follow-up gets this task so it can reach the same tracker.
            tracker.dispatcher.dispatch(new ListenerNotifyTask(this));
        }
    }

    /**
     * Built once at class load by the static block below.
     */
    private static final String LOG_MESSAGE;
    static {
        // Decodes the obfuscated message with a repeating five-value XOR key
        char[] chars = "".toCharArray();
        // Each character is XORed with one of five key values chosen by its index modulo 5, so
        // index 7 uses the key for remainder 2, which is 70.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LOG_MESSAGE = new String(chars).intern();
    }
}
