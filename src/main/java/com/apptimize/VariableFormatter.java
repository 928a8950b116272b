package com.apptimize;

/**
 * Reads the parts of an {@link ApptimizeVar} that describe it to the dashboard
 * ({@link VariableJsonObject}, {@link MessageDispatcher#sendVariables}).
 */
final class VariableFormatter {

    private VariableFormatter() {
    }

    static String getName(ApptimizeVar<?> variable) {
        return VarAccessor.label(variable);
    }

    /** @return the experiment the variable belongs to, or null for a variable of its own */
    static String getExperimentName(ApptimizeVar<?> variable) {
        return VarAccessor.experimentName(variable);
    }

    /** @return the variable's type */
    static String getType(ApptimizeVar<?> variable) {
        return VarAccessor.type(variable);
    }

    /** @return the variable's default value */
    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return VarAccessor.defaultValue(variable);
    }
}
