/*
 * Two static debug switches; the class cannot be instantiated.
 */
package com.apptimize;

final class DebugOptions {
    static boolean debugViewInfo;
    static boolean reportRegistrations;

    private DebugOptions() {
    }
}
