package com.apptimize;

/**
 * An entry the applied state lists to the app: one chosen variant of a variant group.
 */
interface EventType2Entry {
    long getId();
}
