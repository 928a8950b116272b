/*
 * Unchecked exception created either without details or wrapping a causing Throwable.
 */
package com.apptimize;

public class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException() {
        super();
    }

    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }
}
