/*
 * Holds an event-log record that pairs a name with a property map copied from an
 * AbstractStringMapBuilder. writeJson writes the name and then the map as a nested JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class PropertiesSpec extends EventLogRecord {

    private final String name;
    private final Map<String,Object> properties;

    public static AbstractStringMapBuilder<?> create() {
        return new ConfigBuilder(RecordKind.PROPERTIES);
    }

    protected PropertiesSpec(AbstractStringMapBuilder<?> builder) {
        super(builder);
        this.name = AbstractStringMapBuilder.getKey(builder);
        // The map is copied before it is wrapped, so this record does not see later changes to the
        // builder's map.
        this.properties = Collections.unmodifiableMap(
                new HashMap<String,Object>(AbstractStringMapBuilder.getMap(builder)));
    }

    @Override
    protected void writeJson(JSONObject out) {
        out.put("", name);
        out.put("", new JSONObject(properties));
    }

}
