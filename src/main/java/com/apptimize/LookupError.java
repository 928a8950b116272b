package com.apptimize;

/**
 * Thrown when a property of a view cannot be looked up or read.
 */
class LookupError extends RuntimeException {

    LookupError(String message) {
        super(message);
    }

    LookupError(Throwable cause) {
        super(cause);
    }
}
