package com.apptimize;

/** A config element that cannot be used as it is. */
class ValidationException extends Exception {
    ValidationException(String message) {
        super(message);
    }
}
