/*
 * Holds SDK settings as four optional long durations, four optional name or key lists, an optional
 * string map and an optional list of event names, plus a hash of the four lists that is computed
 * once in the constructor. fromJson reads the fields under keys at table indexes 2 to 11, and
 * toJson writes them under keys at indexes 12 to 21; the key table is filled by a static block.
 * Every collection is stored as an unmodifiable copy, so an instance does not change after
 * construction. getEventTypes turns the event names into EventData values through a fixed lookup
 * table. equals and hashCode cover all ten fields but not the hash, and isDefault compares only
 * the hash.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** SDK configuration that can be read from and written to JSON. */
public class SdkConfig implements Serializable {
    /**
     * Thirty-three strings filled once by the static block below and read only through str(i):
     * index 0 is the empty-item error, 1 the unknown-event warning, 2 to 11 the fromJson keys, 12
     * to 21 the toJson keys and 22 to 32 the toString labels.
     */
    private static final String[] STRINGS = new String[33];

    static {
        // Each entry is first passed through toMaskedChars and then through decode, the same two
        // steps every string literal in this class goes through.
        STRINGS[0] = decode(toMaskedChars(""));
        STRINGS[1] = decode(toMaskedChars(""));
        STRINGS[2] = decode(toMaskedChars(""));
        STRINGS[3] = decode(toMaskedChars(""));
        STRINGS[4] = decode(toMaskedChars(""));
        STRINGS[5] = decode(toMaskedChars(""));
        STRINGS[6] = decode(toMaskedChars(""));
        STRINGS[7] = decode(toMaskedChars(""));
        STRINGS[8] = decode(toMaskedChars(""));
        STRINGS[9] = decode(toMaskedChars(""));
        STRINGS[10] = decode(toMaskedChars(""));
        STRINGS[11] = decode(toMaskedChars(""));
        STRINGS[12] = decode(toMaskedChars(""));
        STRINGS[13] = decode(toMaskedChars(""));
        STRINGS[14] = decode(toMaskedChars(""));
        STRINGS[15] = decode(toMaskedChars(""));
        STRINGS[16] = decode(toMaskedChars(""));
        STRINGS[17] = decode(toMaskedChars(""));
        STRINGS[18] = decode(toMaskedChars(""));
        STRINGS[19] = decode(toMaskedChars(""));
        STRINGS[20] = decode(toMaskedChars(""));
        STRINGS[21] = decode(toMaskedChars(""));
        STRINGS[22] = decode(toMaskedChars(""));
        STRINGS[23] = decode(toMaskedChars(""));
        STRINGS[24] = decode(toMaskedChars(""));
        STRINGS[25] = decode(toMaskedChars(""));
        STRINGS[26] = decode(toMaskedChars(""));
        STRINGS[27] = decode(toMaskedChars(""));
        STRINGS[28] = decode(toMaskedChars(""));
        STRINGS[29] = decode(toMaskedChars(""));
        STRINGS[30] = decode(toMaskedChars(""));
        STRINGS[31] = decode(toMaskedChars(""));
        STRINGS[32] = decode(toMaskedChars(""));
    }

    private static String str(int i) {
        return STRINGS[i];
    }

    private static final String TAG = SdkConfig.class.getSimpleName();

    /**
     * Each default holds exactly one element and is unmodifiable; DEFAULT and EMPTY both start
     * from these same four lists and the same map.
     */
    static final List<String> DEFAULT_INCLUDED  = Collections.unmodifiableList(Collections.singletonList(decode(toMaskedChars(""))));
    static final List<String> DEFAULT_EXCLUDED  = Collections.unmodifiableList(Collections.singletonList(decode(toMaskedChars(""))));
    static final List<String> DEFAULT_FEATURE_KEYS = Collections.unmodifiableList(Collections.singletonList(decode(toMaskedChars(""))));
    static final List<String> DEFAULT_VARIANT_KEYS = Collections.unmodifiableList(Collections.singletonList(decode(toMaskedChars(""))));
    static final Map<String,String> DEFAULT_CUSTOM_VALUES = Collections.unmodifiableMap(Collections.singletonMap(decode(toMaskedChars("")), decode(toMaskedChars(""))));

    /**
     * DEFAULT's event-name list is empty rather than null, so getEventTypes returns only SESSION
     * for it, because the loop over names runs zero times.
     */
    public static final SdkConfig DEFAULT = new SdkConfig(600000L, 86400000L, 120000L, 7200000L, DEFAULT_INCLUDED, DEFAULT_EXCLUDED, DEFAULT_FEATURE_KEYS, DEFAULT_VARIANT_KEYS, DEFAULT_CUSTOM_VALUES, new ArrayList<String>());
    /**
     * EMPTY leaves every duration and the event-name list null, so getEventTypes returns every
     * mapped type for it; its hash is built from the same four lists as DEFAULT's.
     */
    public static final SdkConfig EMPTY   = new SdkConfig(null, null, null, null, DEFAULT_INCLUDED, DEFAULT_EXCLUDED, DEFAULT_FEATURE_KEYS, DEFAULT_VARIANT_KEYS, DEFAULT_CUSTOM_VALUES, null);

    /**
     * Maps each accepted event name to the EventData values it turns on; one name can turn on
     * several, for example the entry holding EVENT together with EVENT_ATTRIBUTES.
     */
    private static final Map<String, EventData[]> EVENT_TYPE_MAP;

    final Long foregroundTimeout;
    final Long refreshInterval;
    final Long uploadInterval;
    final Long maxAge;
    final List<String> includedNames;
    final List<String> excludedNames;
    final List<String> featureKeys;
    final List<String> variantKeys;
    final Map<String, String> customValues;
    final List<String> eventNames;
    /**
     * Hash over the included, excluded, feature and variant lists only; durations, custom values
     * and event names never affect it, and toJson does not write it.
     */
    private final String configHash;

    static {
        EVENT_TYPE_MAP = new HashMap<String, EventData[]>();
        EVENT_TYPE_MAP.put(decode(toMaskedChars("")), new EventData[] { EventData.LIFECYCLE });
        EVENT_TYPE_MAP.put(decode(toMaskedChars("")), new EventData[] { EventData.CONFIG });
        EVENT_TYPE_MAP.put(decode(toMaskedChars("")), new EventData[] { EventData.VARIANT });
        EVENT_TYPE_MAP.put(decode(toMaskedChars("")), new EventData[] { EventData.EVENT, EventData.EVENT_ATTRIBUTES });
        EVENT_TYPE_MAP.put(decode(toMaskedChars("")), new EventData[] { EventData.EXCEPTION });
        EVENT_TYPE_MAP.put(decode(toMaskedChars("")), new EventData[] { EventData.SDK });
        EVENT_TYPE_MAP.put(decode(toMaskedChars("")), new EventData[] { EventData.DEVICE, EventData.APP , EventData.SYSTEM });
    }

    /**
     * Every list and the map are copied into unmodifiable snapshots, with null kept as null, so
     * later changes to the caller's collections do not reach this object; the hash is taken from
     * the arguments, which at that moment match the copies.
     */
    SdkConfig(Long foregroundTimeout, Long refreshInterval, Long uploadInterval, Long maxAge, List<String> includedNames, List<String> excludedNames, List<String> featureKeys, List<String> variantKeys, Map<String, String> customValues, List<String> eventNames) {
        this.foregroundTimeout = foregroundTimeout;
        this.refreshInterval = refreshInterval;
        this.uploadInterval = uploadInterval;
        this.maxAge = maxAge;
        this.includedNames = copyList(includedNames);
        this.excludedNames = copyList(excludedNames);
        this.featureKeys = copyList(featureKeys);
        this.variantKeys = copyList(variantKeys);
        this.customValues = copyMap(customValues);
        this.configHash = CodecUtils.hashStringLists(includedNames, excludedNames, featureKeys, variantKeys);
        this.eventNames = copyList(eventNames);
    }

    /**
     * Null passes through unchanged so that a setting that is not set stays distinct from an empty
     * list.
     */
    private static List<String> copyList(List<String> src) {
        if (src == null) {
            return null;
        }
        return Collections.unmodifiableList(new ArrayList<String>(src));
    }

    private static Map<String, String> copyMap(Map<String, String> src) {
        if (src == null) {
            return null;
        }
        return Collections.unmodifiableMap(new HashMap<String, String>(src));
    }

    /**
     * optLong gives 0 when a key is missing or its value is not a number, so a missing key and an
     * explicit 0 both become null here; the lists and the map are null when their key is missing
     * or holds the wrong JSON type.
     */
    public static SdkConfig fromJson(JSONObject json) {
        // Use null rather than 0
        Long foregroundTimeout = json.optLong(str(10));
        if (foregroundTimeout.longValue() == 0L) {
            foregroundTimeout = null;
        }
        Long refreshInterval = json.optLong(str(9));
        if (refreshInterval.longValue() == 0L) {
            refreshInterval = null;
        }
        Long uploadInterval = json.optLong(str(3));
        if (uploadInterval.longValue() == 0L) {
            uploadInterval = null;
        }
        Long maxAge = json.optLong(str(4));
        if (maxAge.longValue() == 0L) {
            maxAge = null;
        }

        // readStringList rejects an empty string element with a ConfigException, while an empty
        // JSON array gives an empty, non-null list.
        final List<String> includedNames = readStringList(json, str(6));
        final List<String> excludedNames = readStringList(json, str(11));

        final List<String> featureKeys = readStringList(json, str(5));
        final List<String> variantKeys = readStringList(json, str(8));

        final List<String> eventNames = readStringList(json, str(7));

        final Map<String, String> customValues = readStringMap(json, str(2));

        return new SdkConfig(foregroundTimeout, refreshInterval, uploadInterval, maxAge, includedNames, excludedNames, featureKeys, variantKeys, customValues, eventNames);
    }

    /**
     * Returns null when the key holds no array; otherwise the loop ends at the length check inside
     * it and, while the Flags.state value read at entry is zero, collects every element in order.
     * Any throwable, including ConfigException and JSON errors, is passed on unchanged through
     * sneakyThrow without being declared.
     */
    private static List<String> readStringList(final JSONObject json, String key) {
        try {
            int state = Flags.state;
            List<String> stringList = null;
            final JSONArray jsonArray = json.optJSONArray(key);
            if (jsonArray != null) {
                stringList = new ArrayList<String>();
                int i = 0;
                do {
                    if (i >= jsonArray.length()) {
                        return stringList;
                    }
                    final String item = jsonArray.getString(i);
                    // An empty element makes the whole read fail instead of being skipped: with
                    // ["a", "", "b"] the check throws at index 1 and no list is returned.
                    if (((item == null) || ("".equals(item)))) {
                        throw new ConfigException(str(0));
                    }

                    stringList.add(item);
                    i++;
                } while (state == 0);
            }

            return stringList;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when the key holds no JSON object; otherwise the conversion of its entries is
     * left to JsonMaps.toStringMap.
     */
    private static Map<String, String> readStringMap(final JSONObject json, String key) {
        Map<String, String> stringMap = null;
        final JSONObject jsonObject = json.optJSONObject(key);
        if (jsonObject != null) {
            stringMap = JsonMaps.toStringMap(jsonObject);
        }

        return stringMap;
    }

    /**
     * Writes only the fields that are not null, so durations that fromJson read as 0 get no key at
     * all, while empty lists still appear as empty arrays.
     */
    public JSONObject toJson() {
        int state = Flags.state;
        final JSONObject json = new JSONObject();
        if (foregroundTimeout != null) {
            json.put(str(21), foregroundTimeout);
        }
        if (refreshInterval != null) {
            json.put(str(16), refreshInterval);
        }
        if (uploadInterval != null) {
            json.put(str(19), uploadInterval);
        }
        if (maxAge != null) {
            json.put(str(14), maxAge);
        }
        if (includedNames != null) {
            JSONArray array = new JSONArray();
            for (String name : includedNames) {
                array.put(name);
                if (state != 0) break;
            }
            json.put(str(13), array);
        }
        if (excludedNames != null) {
            JSONArray array = new JSONArray();
            for (String name : excludedNames) {
                array.put(name);
                if (state != 0) break;
            }
            json.put(str(20), array);
        }
        if (featureKeys != null) {
            JSONArray array = new JSONArray();
            for (String key : featureKeys) {
                array.put(key);
                if (state != 0) break;
            }
            json.put(str(12), array);
        }
        if (variantKeys != null) {
            JSONArray array = new JSONArray();
            for (String key : variantKeys) {
                array.put(key);
                if (state != 0) break;
            }
            json.put(str(18), array);
        }
        // Custom values are copied entry by entry into a nested object; their order follows
        // HashMap iteration, which a JSON object does not keep anyway.
        if (customValues != null) {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, String> entry : customValues.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
                if (state != 0) break;
            }
            json.put(str(15), values);
        }
        // Event names are written in a single JSONArray constructor call rather than through a
        // loop like the other lists.
        if (eventNames != null) {
            json.put(str(17), new JSONArray(eventNames));
        }
        return json;
    }

    /** @return the foreground timeout, or null if not set */
    public Long getForegroundTimeout() {
        return foregroundTimeout;
    }

    /** @return the refresh interval, or null if not set */
    public Long getRefreshInterval() {
        return refreshInterval;
    }

    /** @return the upload interval, or null if not set */
    public Long getUploadInterval() {
        return uploadInterval;
    }

    /** @return the maximum age, or null if not set */
    public Long getMaxAge() {
        return maxAge;
    }

    /** @return the included names, or null if not set */
    public List<String> getIncludedNames() {
        return includedNames;
    }

    /** @return the excluded names, or null if not set */
    public List<String> getExcludedNames() {
        return excludedNames;
    }

    /** @return the feature keys, or null if not set */
    public List<String> getFeatureKeys() {
        return featureKeys;
    }

    /** @return the variant keys, or null if not set */
    public List<String> getVariantKeys() {
        return variantKeys;
    }

    /** @return the custom values, or null if not set */
    public Map<String, String> getCustomValues() {
        return customValues;
    }

    /** @return hash of the included, excluded, feature key and variant key lists */
    public String getConfigHash() {
        return configHash;
    }

    /**
     * @return true if this config's hash equals that of {@link #DEFAULT},
     * false if not.
     */
    public boolean isDefault()
    {
        // Only the list hash is compared, so a config with different durations, custom values or
        // event names still counts as default when its four lists hash the same as DEFAULT's.
        return this.getConfigHash().equals(DEFAULT.getConfigHash());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SdkConfig))
            return false;
        SdkConfig other = (SdkConfig) o;
        // Compares all ten fields through null-aware helpers, reading other's values through its
        // getters except eventNames; the hash is not compared because it comes from lists already
        // compared here.
        return equal(foregroundTimeout, other.getForegroundTimeout()) && equal(refreshInterval, other.getRefreshInterval()) && equal(uploadInterval, other.getUploadInterval()) && equal(maxAge, other.getMaxAge()) && Equality.listsEqual(includedNames, other.getIncludedNames()) && Equality.listsEqual(excludedNames, other.getExcludedNames()) && Equality.listsEqual(featureKeys, other.getFeatureKeys()) && Equality.listsEqual(variantKeys, other.getVariantKeys()) && Equality.objectsEqual(customValues, other.getCustomValues()) && Equality.listsEqual(eventNames, other.eventNames);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, and leaves configHash out just as
        // equals does.
        return Objects.hash(foregroundTimeout, refreshInterval, uploadInterval, maxAge, includedNames, excludedNames, featureKeys, variantKeys, customValues, eventNames);
    }

    /**
     * Two nulls count as equal, and null against a value does not.
     */
    private static boolean equal(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // Alternates labels from table indexes 22 to 32 with field values, prints each null field
        // as "null", and ends with the hash followed by a quote and a closing brace.
        StringBuilder s = new StringBuilder();
        s.append(str(24));
        s.append(foregroundTimeout);
        s.append(str(31));
        s.append(refreshInterval);
        s.append(str(28));
        s.append(uploadInterval);
        s.append(str(30));
        s.append(maxAge);
        s.append(str(32));

        s.append(includedNames);
        s.append(str(22));
        s.append(excludedNames);
        s.append(str(26));
        s.append(featureKeys);
        s.append(str(27));
        s.append(variantKeys);
        s.append(str(25));
        s.append(customValues);
        s.append(str(29));
        s.append(eventNames);
        s.append(str(23));
        s.append(configHash);
        s.append('\'');
        s.append('}');

        return s.toString();
    }

    /**
     * SESSION is added first in every case. When eventNames is null, the result gets every type in
     * the table. Otherwise it gets only the types of the listed names, and an unknown name logs
     * the warning with that name appended and adds nothing. For example, a list holding just the
     * name mapped to EVENT gives {SESSION, EVENT, EVENT_ATTRIBUTES}.
     */
    public Set<EventData> getEventTypes(){
        int state = Flags.state;
        Set<EventData> eventTypes = new HashSet<EventData>();
        eventTypes.add(EventData.SESSION);
        if (eventNames == null) {
            for (EventData[] events : EVENT_TYPE_MAP.values()){
                eventTypes.addAll(Arrays.asList(events));
                if (state != 0) break;
            }
            if (state == 0) {
                return eventTypes;
            }
        }
        for (String name : eventNames){
            final EventData[] events = EVENT_TYPE_MAP.get(name);
            if(events == null) {
                Logger.warning(TAG, str(1) + name);
                if (state != 0) {
                    eventTypes.addAll(Arrays.asList(events));
                }
            } else {
                eventTypes.addAll(Arrays.asList(events));
            }
            if (state != 0) break;
        }
        return eventTypes;
    }

    /** Applies the single-character mask; longer strings are left for {@link #decode(char[])}. */
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x68;
        return chars;
    }

    /** XORs each character with a repeating five-value key. */
    private static String decode(char[] chars) {
        // Character i takes key position i % 5, so the sixth character (i = 5) uses the same key
        // as the first; the result is interned, so equal decoded strings share one String
        // instance.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0: key = 96; break;
            case 1: key = 76; break;
            case 2: key = 40; break;
            case 3: key = 1; break;
            default: key = 104; break;
            }
            chars[i] ^= key;
            i++;
        }
        return new String(chars).intern();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
