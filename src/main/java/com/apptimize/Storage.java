package com.apptimize;

import java.io.IOException;

/**
 * A transaction lock around a group of preference reads and writes.
 */
interface Storage {
    void begin() throws IOException;

    void end() throws IOException;
}
