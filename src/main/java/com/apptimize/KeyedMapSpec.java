/*
 * Holds an event-log record with a name, an EventData source and an attribute map, all taken from
 * an AbstractKeyedBuilder. writeJson first calls writeBase for the name and the source's key, then
 * adds the attributes as a nested JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class KeyedMapSpec extends EventLogRecord {

    private final String name;
    private final EventData key;
    private final Map<String,Object> attributes;

    public static AbstractKeyedBuilder<?> create() {
        return new KeyedMapSpecBuilder(RecordKind.KEYED_MAP);
    }

    protected KeyedMapSpec(AbstractKeyedBuilder<?> builder) {
        super(builder);
        this.name = AbstractKeyedBuilder.getKey(builder);
        this.key = AbstractKeyedBuilder.getSource(builder);
        // The map is copied and then wrapped read-only, so later builder changes cannot alter it.
        this.attributes = Collections.unmodifiableMap(
                new HashMap<String,Object>(AbstractKeyedBuilder.getMap(builder)));
    }

    @Override
    protected void writeJson(JSONObject out) {
        this.writeBase(out);
        out.put("", new JSONObject(attributes));
    }

    @Override protected void writeBase(JSONObject out) {
        out.put("", name);
        // The source must be non-null here, or this call throws NullPointerException.
        out.put("", this.key.getKey());
    }
}
