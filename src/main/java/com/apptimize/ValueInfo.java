package com.apptimize;

/**
 * A value read from the config, kept with the raw form it was read from.
 */
interface ValueInfo {

    /** The raw form of a value, which can describe itself for a report. */
    interface RawValue {
        String describe();
    }

    RawValue getRawValue();
}
