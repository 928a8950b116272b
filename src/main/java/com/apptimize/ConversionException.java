package com.apptimize;

/**
 * Thrown when a property value cannot be converted to or from its JSON form.
 */
class ConversionException extends Exception {

    ConversionException(String message) {
        super(message);
    }
}
