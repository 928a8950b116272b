/*
 * Reports a fixed message to DebugHooks and then calls onExperimentsProcessed on each listener in
 * the list it was given. The report always comes before any listener runs.
 */
package com.apptimize;

import java.util.List;

/**
 * Notifies listeners that experiments have been processed.
 */
class ExperimentsProcessedNotifier extends BaseTask {
    private static final String processedLogMessage = decode("");

    /**
     * The list is raw, and run casts it to a list of listeners. Every element must be an
     * OnExperimentsProcessedListener, or iterating it throws ClassCastException.
     */
    final List listeners;
    final StateProvider outer;

    ExperimentsProcessedNotifier(StateProvider provider, List listeners) {
        outer = provider;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        DebugHooks.report(processedLogMessage);

        // Listeners are called in list order. An exception from one of them stops the loop, so the
        // later listeners are not called.
        for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>) listeners) {
            listener.onExperimentsProcessed();
        }
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is chosen by index modulo 5; for example, index 9 gives 9 % 5 = 4, which
            // falls to the default, key 98.
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
