/*
 * Holds one static int, starting at 0; the private constructor prevents instances.
 */
package com.apptimize;

final class LoopControl {
    static int flag = 0;

    private LoopControl() {
    }
}
