/*
 * Immutable record of a type, a key and an ExperimentDefinition payload. fromJson reads it from a
 * JSONObject using field names from a decoded table, and toJson writes it back through RecordJson.
 */
package com.apptimize;

import org.json.JSONObject;

public class SdkRecord {
    private final static String[] keys = {decode(""), decode(""), decode("")};
    public final String type;
    public final String key;
    public final ExperimentDefinition payload;

    private SdkRecord(ExperimentDefinition payload, String key, String type) {
        this.payload = payload;
        this.key = key;
        this.type = type;
    }

    public static SdkRecord fromJson(JSONObject o) {
        // The org.json getters throw JSONException when a field is missing or has the wrong type.
        // The constructor takes its arguments in the order payload, key, type, so keys[1], keys[2]
        // and keys[0] map to them in that order.
        return new SdkRecord(ExperimentDefinition.fromJson(o.getJSONObject(keys[1])), o.getString(keys[2]), o.getString(keys[0]));
    }

    public JSONObject toJson() {
        // Serialization is delegated to a RecordJson built from this record.
        return new RecordJson(this);
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] key = {3, 108, 81, 20, 94};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= key[i % 5];
            i++;
        }
        return new String(chars).intern();
    }
}
