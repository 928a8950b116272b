/*
 * Builds a two-entry map describing a JSON failure. One key holds the description of a value's raw
 * value, and the other holds the exception's message. The keys come from a static table that is
 * unmasked once when the class loads, before any instance can be made.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

class ExceptionInfoMap extends HashMap<String, Object> {

    final ValueInfo valueInfo;
    final JSONException exception;

    ExceptionInfoMap(ExperimentManager manager, ValueInfo valueInfo, JSONException exception) {
        this.experimentManager = manager;
        this.valueInfo = valueInfo;
        this.exception = exception;

        // Both puts read the fields, so the fields are assigned first; valueInfo and its raw value
        // must be non-null here.
        put(keys[0], this.valueInfo.getRawValue().describe());
        put(keys[1], this.exception.getMessage());
    }

    final ExperimentManager experimentManager;

    private static final String[] keys;

    // the strings are stored masked and unmasked when the class loads
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                // The mask cycles with the position modulo 5, so the characters at 0 and 5 both
                // use 60.
                switch (i % 5) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            // Interning lets equal keys share one String instance.
            decoded[n] = new String(chars).intern();
        }
        keys = decoded;
    }
}
