/*
 * Static switches and a countdown held per process; the private constructor keeps the class from
 * being instantiated.
 */
package com.apptimize;

final class Config {
    static int countdown;
    static boolean loggingEnabled;
    static boolean verbose;
    static boolean verifySerialization;
    static boolean forceDateFallback;

    private Config() {
    }
}
