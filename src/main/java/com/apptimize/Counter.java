package com.apptimize;

/**
 * A task handed to experiment listeners while a config is applied; the static
 * counters are the flow guards read by the debug and list code.
 */
abstract class Counter extends BaseTask {
    static int value = 0;
    static int count = 0;
}
