/*
 * Holds one static counter; the private constructor prevents instances.
 */
package com.apptimize;

final class Counters {
    static int count;

    private Counters() {
    }
}
