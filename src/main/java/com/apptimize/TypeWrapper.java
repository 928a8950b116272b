/*
 * Wraps the Class of a property's value type. The generic type comes from the argument, so
 * of(Integer.class) gives a TypeWrapper<Integer>.
 */
package com.apptimize;

/**
 * The value class of a view property.
 */
class TypeWrapper<V> {
    private final Class<V> valueClass;

    private TypeWrapper(Class<V> valueClass) {
        this.valueClass = valueClass;
    }

    static <V> TypeWrapper<V> of(Class<V> valueClass) {
        return new TypeWrapper<V>(valueClass);
    }

    Class<V> getValueClass() {
        return valueClass;
    }
}
