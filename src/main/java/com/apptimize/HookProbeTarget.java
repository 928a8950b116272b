package com.apptimize;

/**
 * The method hooked to check that hooking works: calling it must reach {@link ProbeHook}.
 */
class HookProbeTarget {
    private static int calls;

    private static void probe(String value) {
        calls += value.length() + 1;
    }

    // javac's accessor for probe; typed Object so that probe stays the only declared (String) method
    static void probeValue(Object value) {
        probe((String) value);
    }
}
