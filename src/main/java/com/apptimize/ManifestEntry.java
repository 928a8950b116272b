/*
 * Describes one manifest entry, made of a SourceInfo plus an sdkKey and a name, and converts it to
 * and from JSON using keys taken from an in-class string table. fromJsonArray builds every entry
 * but keeps only those whose source id equals the current device id, logging a debug message for
 * each one dropped. Field values come only from the private constructor, so they are fixed once an
 * entry exists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestEntry {

    private static final String[] strings;
    private static final String logTag;
    static boolean bailOut = false;

    // the string table is stored XOR-encoded and decoded once when the class loads
    static {
        // Index 0 is the source key, 1 the sdkKey key, 2 the name key and 3 the format of the
        // mismatch log message.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The XOR key repeats every five characters, so position 7 uses the same constant
                // as position 2.
                switch (i % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 51;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        logTag = ManifestEntry.class.getSimpleName();
    }

    public final String sdkKey;
    public final String name;
    public final SourceInfo source;
    
    /**
     * Instances are created only through fromJson.
     */
    private ManifestEntry(SourceInfo source, String sdkKey, String name) {
        this.source = source;
        this.sdkKey = sdkKey;
        this.name = name;
    }

    public static ManifestEntry fromJson(JSONObject json) {
        // The org.json getters throw when a key is missing or has the wrong type, so a malformed
        // object yields an exception rather than a partial entry.
        return new ManifestEntry(SourceInfo.fromJson(json.getJSONObject(strings[0])),
                json.getString(strings[1]),
                json.getString(strings[2]));
    }

    public JSONObject toJson() {
        // An instance initializer on an anonymous JSONObject subclass fills in the three keys as
        // the object is built.
        return new JSONObject() {{
            put(strings[0], source.toJson());
            put(strings[1], sdkKey);
            put(strings[2], name);
        }};
    }

    public static List<ManifestEntry> fromJsonArray(JSONArray infoArray) {
        List<ManifestEntry> list = new ArrayList<ManifestEntry>();
        for (int i = 0, n = infoArray.length(); i < n; ++i) {
            ManifestEntry info = fromJson(infoArray.getJSONObject(i));
            // Entries from other devices are parsed and then discarded, so the list may be shorter
            // than the array.
            if (info.isValid()) {
                list.add(info);
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(List<ManifestEntry> infos) {
        JSONArray infoArray = new JSONArray();
        for (ManifestEntry info : infos) {
            infoArray.put(info.toJson());
        }
        return infoArray;
    }

    public boolean isValid() {
        // source.id must be non-null here.
        if (!source.id.equals(DeviceIds.getDeviceId())) {
            Logger.debug(logTag, String.format(strings[3], DeviceIds.getDeviceId(), source.id));
            return false;
        }
        return true;
    }

}
