/*
 * Timer contract with start, resume and stop controls and an elapsed reading as a long.
 */
package com.apptimize;

public interface Stopwatch {
    void start();
    void resume();
    void stop();
    long elapsed();
}
