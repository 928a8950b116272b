package com.apptimize;

/**
 * Thrown when a capture of the view hierarchy cannot be put together yet.
 */
class ParseException extends Exception {

    ParseException(Throwable cause) {
        super(cause);
    }
}
