package com.apptimize;

/**
 * Thrown when a capture of the view hierarchy cannot be put together yet.
 */
class CaptureException extends Exception {

    CaptureException(Throwable cause) {
        super(cause);
    }
}
