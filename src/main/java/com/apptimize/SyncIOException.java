/*
 * IOException subtype that carries only a detail message.
 */
package com.apptimize;

import java.io.IOException;

public class SyncIOException extends IOException {
    public SyncIOException(final String detailMessage) {
        super(detailMessage);
    }
}
