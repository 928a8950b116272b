package com.apptimize;

/**
 * An entry the applied state lists to the app: one chosen variant of a variant group.
 */
interface VariantEntry {
    long getId();
}
