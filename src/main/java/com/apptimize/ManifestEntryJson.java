/*
 * A JSON object built from a ManifestEntry: the constructor puts the entry's source value, SDK key
 * and name under three keys, which decode derives once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ManifestEntryJson extends JSONObject {
    private static final String[] keys = new String[]{decode(""), decode(""), decode("")};
    final ManifestEntry holder;

    ManifestEntryJson(ManifestEntry entry) throws JSONException {
        this.holder = entry;
        put(keys[2], this.holder.source.getValue());
        put(keys[0], this.holder.sdkKey);
        put(keys[1], this.holder.name);
    }

    /**
     * Each char is XORed with a key picked by its index mod 5 (0→27, 1→35, 2→88, 3→57, 4→67), so
     * index 7 uses 88; the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 67;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
