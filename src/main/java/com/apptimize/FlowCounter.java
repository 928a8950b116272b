/*
 * A shared static int counter that starts at zero.
 */
package com.apptimize;

class FlowCounter {
    static int count = 0;
}
