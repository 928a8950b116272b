/*
 * Names two thread kinds, MAIN and SYNC.
 */
package com.apptimize;

enum ThreadType {
    MAIN,
    SYNC
}
