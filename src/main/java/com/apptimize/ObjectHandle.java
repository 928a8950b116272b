/*
 * Wrapper whose equality and hash come from the wrapped value, so handles around equal objects
 * match as map keys.
 */
package com.apptimize;

public class ObjectHandle {
    private Object value;

    private ObjectHandle(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof ObjectHandle) {
            // The wrapped value must be non-null, since both equals and hashCode call methods on
            // it.
            return value.equals(((ObjectHandle) other).value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * The marker argument is ignored; this constructor only forwards the value.
     */
    ObjectHandle(Object value, AccessMarker marker) {
        this(value);
    }
}
