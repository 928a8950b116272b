package com.apptimize;

/**
 * A variable the app declares with a name, a type and a default value; its value comes from
 * the config when one holds it (see {@link ApptimizeManager#getVariableValue}).
 *
 * @param <T> The class of the variable's value.
 */
public class ApptimizeVar<T> {

    private final String name;
    private final String type;
    private final T defaultValue;
    private final String experimentName;

    ApptimizeVar(String name, String type, T defaultValue, String experimentName) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.experimentName = experimentName;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return declare(new ApptimizeVar<String>(name, String.class.getSimpleName(), defaultValue, null));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return declare(new ApptimizeVar<Integer>(name, Integer.class.getSimpleName(), defaultValue, null));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return declare(new ApptimizeVar<Double>(name, Double.class.getSimpleName(), defaultValue, null));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return declare(new ApptimizeVar<Boolean>(name, Boolean.class.getSimpleName(), defaultValue, null));
    }

    // Registers the variable on the SDK thread; a variable declared before under the same name and type is reused.
    @SuppressWarnings("unchecked")
    private static <T> ApptimizeVar<T> declare(ApptimizeVar<T> variable) {
        return (ApptimizeVar<T>) new VariableReader(variable).compute();
    }

    String getName() {
        return name;
    }

    String getType() {
        return type;
    }

    T getDefaultValue() {
        return defaultValue;
    }

    String getExperimentName() {
        return experimentName;
    }
}
