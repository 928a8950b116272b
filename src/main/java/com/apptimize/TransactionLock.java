package com.apptimize;

import java.io.IOException;

/**
 * A transaction lock around a group of preference reads and writes.
 */
interface TransactionLock {
    void begin() throws IOException;

    void end() throws IOException;
}
