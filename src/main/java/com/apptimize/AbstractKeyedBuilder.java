/*
 * Fluent builder that collects a key, an EventData source and a map, then passes itself to
 * KeyedMapSpec on build. The fields are private, so the static getKey, getSource and getMap
 * helpers are the package-level way to read a given builder. Unset values stay null, and the map
 * is kept by reference.
 */
package com.apptimize;

import java.util.Map;

public abstract class AbstractKeyedBuilder<T extends AbstractKeyedBuilder<T>> extends BaseBuilder<T, KeyedMapSpec> {

    private String key;
    private EventData source;
    private Map<String, Object> map;

    public AbstractKeyedBuilder(RecordKind context) {
        super(context);
    }

    public T setKey(String key) {
        this.key = key;
        return self();
    }

    public T setSource(EventData source) {
        this.source = source;
        return self();
    }

    public T setMap(Map<String, Object> map) {
        this.map = map;
        return self();
    }

    @Override
    public KeyedMapSpec build() {
        return new KeyedMapSpec(this);
    }

    /**
     * Returns the same source the static getSource helper reads.
     */
    @Override
    public EventData getSource() {
        return source;
    }

    static String getKey(AbstractKeyedBuilder<?> builder) {
        return builder.key;
    }

    static EventData getSource(AbstractKeyedBuilder<?> builder) {
        return builder.source;
    }

    static Map<String, Object> getMap(AbstractKeyedBuilder<?> builder) {
        return builder.map;
    }

}
