/*
 * Converts between an Integer JSON value and TypedValue: fromJson wraps the integer with a null
 * first argument, toJson reads it back through getValue, and the getters report both classes.
 */
package com.apptimize;

public class TypedValueConverter implements Converter<Integer, TypedValue> {
    @Override // com.apptimize.Converter
    public TypedValue fromJson(Integer value) {
        return new TypedValue(null, value);
    }

    @Override // com.apptimize.Converter
    public Integer toJson(TypedValue typedValue) {
        return typedValue.getValue();
    }

    @Override // com.apptimize.Converter
    public Class<Integer> getJsonClass() {
        return Integer.class;
    }

    @Override // com.apptimize.Converter
    public Class<TypedValue> getValueClass() {
        return TypedValue.class;
    }
}
