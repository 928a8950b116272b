package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view class, through its setter.
 *
 * @param <V> The value.
 * @param <T> The view class.
 */
interface ViewPropertyAccessor<V, T> {
    Class<T> getTargetClass();

    Method getMethod() throws NoSuchMethodException;

    void write(T target, V value);

    V read(T target);
}
