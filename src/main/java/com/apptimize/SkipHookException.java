package com.apptimize;

/**
 * Thrown when a property does not apply to a view, so it is skipped.
 */
class SkipHookException extends PropertyLookupException {

    SkipHookException(String message) {
        super(message);
    }
}
