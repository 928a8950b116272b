/*
 * Builds a JSONObject from an ExperimentDefinition by filling itself with the definition's
 * variants (converted by Variant.toJson), id and label. Each value goes under one of three keys
 * that the static block decodes once per class load. The definition stays reachable through owner.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ExperimentDefinitionJson
        extends JSONObject {
    final ExperimentDefinition owner;
    private static final String[] keys;

    ExperimentDefinitionJson(ExperimentDefinition definition) throws JSONException
    {
        this.owner = definition;
        boolean bailOut = ManifestEntry.bailOut;
        // put is JSONObject's own method, so the object is filled while it is being constructed; a
        // failing put throws JSONException out of the constructor.
        put(keys[2], Variant.toJson(this.owner.variants));

        put(keys[1], this.owner.id);
        put(keys[0], this.owner.label);
        if (bailOut) {
            BaseTask.count += 1;
        }
    }

    static {
        // Each key is stored XOR-ed with a repeating five-value mask
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                // The mask is chosen by the character's position: index 7 gives 7 % 5 = 2, so mask
                // 23.
                switch (index % 5)
                {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[index] = ((char)(chars[index] ^ mask));
                index += 1;
            }
            // Interning makes equal decoded keys share one String instance.
            decoded[slot] = new String(chars).intern();
        }
        keys = decoded;
    }
}
