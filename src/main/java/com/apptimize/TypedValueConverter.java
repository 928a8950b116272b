package com.apptimize;

public class TypedValueConverter implements Converter<Integer, TypedValue> {
    @Override // com.apptimize.Converter
    public TypedValue convert(Integer value) {
        return new TypedValue(null, value);
    }

    @Override // com.apptimize.Converter
    public Integer revert(TypedValue typedValue) {
        return typedValue.getValue();
    }

    @Override // com.apptimize.Converter
    public Class<Integer> getSourceType() {
        return Integer.class;
    }

    @Override // com.apptimize.Converter
    public Class<TypedValue> getTargetType() {
        return TypedValue.class;
    }
}
