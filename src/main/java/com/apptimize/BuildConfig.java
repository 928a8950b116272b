package com.apptimize;

/**
 * Build switches of the library (a release build: the debug-only paths are off).
 */
final class BuildConfig {
    static final boolean debugBuild = false;
    static final boolean disabledOnArt = false;
    static final boolean dumpTraceLogs = false;
    static final boolean debugFlush = false;

    private BuildConfig() {
    }
}
