/*
 * Builds the property map of a replayed call's checksum mismatch under keys "0" to "4": target,
 * call name, arguments as text, remote checksum and local checksum.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The properties of a checksum mismatch found when replaying another process's call.
 */
class CallMismatchProperties extends HashMap<String, Object> {

    final MessengerServiceBridge outer;

    private static final String[] KEYS = {"0", "1", "2", "3", "4"};

    CallMismatchProperties(MessengerServiceBridge bridge, String target, String name, Object[] args, long remote, long local) {
        this.outer = bridge;
        put(KEYS[0], target);
        put(KEYS[1], name);
        // Arguments are stored as Arrays.toString text, such as [1, abc].
        put(KEYS[2], Arrays.toString(args));
        put(KEYS[3], remote);
        put(KEYS[4], local);
    }
}
