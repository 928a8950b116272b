package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named, typed property of a view class: its setter, and its value in JSON form.
 *
 * @param <S> The JSON form of the value.
 * @param <T> The view class.
 * @param <V> The value.
 */
class Binding<S, T, V> implements PropertyExtractor {
    private final String variableName;
    private final Converter<S, V> converter;
    private final TypeWrapper<V> valueType;
    private final ViewPropertyAccessor<V, T> target;
    private Method method;

    private Binding(String variableName, Converter<S, V> converter, TypeWrapper<V> valueType, ViewPropertyAccessor<V, T> target) {
        this.variableName = variableName;
        this.converter = converter;
        this.valueType = valueType;
        this.target = target;
    }

    static <S, T, V> Binding<S, T, V> create(String variableName, Converter<S, V> converter, TypeWrapper<V> valueType, ViewPropertyAccessor<V, T> target) {
        return new Binding<S, T, V>(variableName, converter, valueType, target);
    }

    String getVariableName() {
        return variableName;
    }

    @Override
    public String name() {
        return variableName;
    }

    ViewPropertyAccessor<V, T> getTarget() {
        return target;
    }

    TypeWrapper<V> getValueType() {
        return valueType;
    }

    void setMethod(Method method) {
        this.method = method;
    }

    /** @return the current value of the property on the view, in JSON form */
    @Override
    public Object read(View view) throws JSONException, ConversionException {
        V value = target.read(target.getTargetClass().cast(view));
        if (value == null) {
            return JSONObject.NULL;
        }
        return converter.toJson(value);
    }

    /** Sets the property on the view from its JSON form. */
    @Override
    public void write(View view, Object value) {
        V converted = value == JSONObject.NULL ? null : converter.fromJson(converter.getJsonClass().cast(value));
        target.write(target.getTargetClass().cast(view), converted);
    }

    /** @return the property and its value on the view, null when it has no value */
    JSONObject toJson(View view) throws JSONException {
        Object value;
        try {
            value = read(view);
        } catch (ConversionException e) {
            throw new PropertyLookupException(e);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return new JSONObject()
                .put(ViewNode.strings[26], variableName)
                .put(ViewNode.strings[25], value);
    }

    @Override
    public String toString() {
        return variableName + method;
    }
}
