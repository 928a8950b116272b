/*
 * Holds one static flag shared across the package; never instantiated.
 */
package com.apptimize;

final class Diagnostics {
    static boolean strictChecks;

    private Diagnostics() {
    }
}
