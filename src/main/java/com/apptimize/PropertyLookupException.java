package com.apptimize;

/**
 * Thrown when a property of a view cannot be looked up or read.
 */
class PropertyLookupException extends RuntimeException {

    PropertyLookupException(String message) {
        super(message);
    }

    PropertyLookupException(Throwable cause) {
        super(cause);
    }
}
