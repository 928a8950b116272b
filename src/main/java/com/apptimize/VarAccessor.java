package com.apptimize;

/**
 * Reads the parts of an {@link ApptimizeVar} that the SDK needs to look its value up.
 */
final class VarAccessor {

    private VarAccessor() {
    }

    static Object defaultValue(ApptimizeVar<?> variable) {
        return variable.getDefaultValue();
    }

    /** @return the key the config holds the variable's value under */
    static String label(ApptimizeVar<?> variable) {
        return variable.getName();
    }

    static String type(ApptimizeVar<?> variable) {
        return variable.getType();
    }

    /** @return the experiment the variable belongs to, or null for a variable of its own */
    static String experimentName(ApptimizeVar<?> variable) {
        return variable.getExperimentName();
    }
}
