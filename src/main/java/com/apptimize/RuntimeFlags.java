/*
 * Holds two process-wide int flags as mutable statics; both start at zero.
 */
package com.apptimize;

final class RuntimeFlags {
    static int mode;
    static int controlFlag;

    private RuntimeFlags() {
    }
}
