/*
 * Wraps a JSONObject converter for a ViewComponent subtype and adds the component's own data on
 * each pass. toJson lets the delegate build the object, then has the component write into that
 * same object. fromJson lets the delegate create the component, then sets on it the properties
 * extracted from the same JSON. The value class is taken from the delegate, while the JSON class
 * is always JSONObject.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * a converter that wraps other T<->JSONObject converters into a ViewComponent to JSONObject converter
 */
public class JsonEntityConverter<E extends ViewComponent> implements Converter<JSONObject, E> {

    private Converter<JSONObject, E> delegate;

    /**
     * Returns the raw JsonEntityConverter type, so callers receive it without the E type argument.
     */
    public static <E extends ViewComponent> JsonEntityConverter wrap(final Converter<JSONObject, E> delegate) {
        return new JsonEntityConverter<>(delegate);
    }

    private JsonEntityConverter(final Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(final E component) {
        final JSONObject jsonComponent = delegate.toJson(component);
        component.writeTo(jsonComponent);
        return jsonComponent;
    }

    @Override
    public E fromJson(final JSONObject json) {
        final E component = delegate.fromJson(json);
        component.setProperties(JsonProperties.extractProperties(json));
        return component;
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getValueClass() {
        return delegate.getValueClass();
    }
}
