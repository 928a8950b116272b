/*
 * Fluent builder for a PropertiesSpec that pairs a key with a map of values. Both fields are
 * private and are read through the static getKey and getMap helpers. The map is stored by
 * reference, so later changes by the caller are visible through getMap.
 */
package com.apptimize;

import java.util.Map;

public abstract class AbstractStringMapBuilder<T extends AbstractStringMapBuilder<T>> extends BaseBuilder<T, PropertiesSpec> {

    private String key;
    private Map<String, Object> map;

    public AbstractStringMapBuilder(RecordKind context) {
        super(context);
    }

    public T setKey(String key) {
        this.key = key;
        return self();
    }

    public T setMap(Map<String, Object> map) {
        this.map = map;
        return self();
    }

    @Override
    public PropertiesSpec build() {
        return new PropertiesSpec(this);
    }

    static String getKey(AbstractStringMapBuilder<?> builder) {
        return builder.key;
    }

    static Map<String, Object> getMap(AbstractStringMapBuilder<?> builder) {
        return builder.map;
    }

}
