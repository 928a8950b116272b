package com.apptimize;

/**
 * Computes a value when asked.
 *
 * @param <E> The class of the value.
 */
interface Supplier<E> {
    E compute();
}
