package com.apptimize;

/**
 * Supplies the value of an attribute that a compared attribute map lacks.
 */
interface ValueSource {
    Object valueFor(String key);
}
