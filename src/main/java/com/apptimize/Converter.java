package com.apptimize;

/**
 * Turns a property value to and from its JSON form.
 *
 * @param <J> The JSON form.
 * @param <V> The value.
 */
interface Converter<J, V> {
    J toJson(V value);

    V fromJson(J json);

    Class<J> getJsonClass();

    Class<? extends V> getValueClass();
}
