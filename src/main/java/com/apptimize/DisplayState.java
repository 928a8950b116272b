/*
 * Enum with exactly two constants, ENABLED and DISABLED.
 */
package com.apptimize;

enum DisplayState {
    ENABLED,
    DISABLED
}
