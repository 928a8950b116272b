/*
 * Gives each ApptimizeOptions.LogLevel constant, by its ordinal, a fixed number from 1 (VERBOSE)
 * to 5 (ERROR), so code can branch on a level by that number.
 */
package com.apptimize;

class LogLevelMap {
    /**
     * There is one slot per enum constant; if a constant is missing at run time, its
     * NoSuchFieldError is caught and that slot stays 0.
     */
    static final int[] logLevelOrdinals = new int[ApptimizeOptions.LogLevel.values().length];
    static {
        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (final NoSuchFieldError ignored) { }

        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (final NoSuchFieldError ignored) { }

        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (final NoSuchFieldError ignored) { }

        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (final NoSuchFieldError ignored) { }

        try {
            logLevelOrdinals[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (final NoSuchFieldError ignored) { }
    }
}
