package com.apptimize;

import java.util.HashMap;

/**
 * The properties of a CHECKSUM_MISMATCH report: component, process and both checksums.
 */
class ChecksumMismatchProperties extends HashMap<String, Object> {
    private static final String[] KEYS = {"0", "1", "2", "3"};

    final ChecksumMismatchTask task;

    ChecksumMismatchProperties(ChecksumMismatchTask task, String procName) {
        this.task = task;
        put(KEYS[0], task.outer.name);
        put(KEYS[1], procName);
        put(KEYS[2], task.outer.msgChecksum);
        put(KEYS[3], task.outer.myChecksum);
    }
}
