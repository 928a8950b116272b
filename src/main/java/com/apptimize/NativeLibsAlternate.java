package com.apptimize;

/**
 * Stand-in for the embedded native hooking library (ART, per ABI) of this API band. The native
 * layer is a device facility that is not rebuilt here: no library is embedded, every ABI reports
 * none (an empty payload), so {@link DebugConfig} cannot load it and takes its incompatible-device
 * path.
 */
class NativeLibsAlternate {
    static String armLibrary() {
        return "";
    }

    static String arm64Library() {
        return "";
    }

    static String x86Library() {
        return "";
    }

    static String x86_64Library() {
        return "";
    }
}
