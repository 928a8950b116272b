/*
 * Immutable snapshot of a source KeyValueStore: value, extra and flag maps, group sets, a list of
 * record maps, an SdkConfig and a version number. The constructor copies each map and the list
 * into unmodifiable wrappers, while the source, the config and the Set values inside groups are
 * kept by reference. Each with method builds a new snapshot that changes one field. equals and
 * hashCode cover all eight fields, and toString fills a format string decoded at class load.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class StateSnapshot {

    private final int version;
    private final KeyValueStore source;
    private final Map<String, Object> values;
    private final Map<String, Object> extras;
    private final Map<String, Boolean> flags;
    private final Map<String, Set<String>> groups;
    private final List<Map<String, Object>> records;
    private final SdkConfig session;

    public StateSnapshot(KeyValueStore source,
                         Map<String, Object> values,
                         Map<String, Object> extras,
                         Map<String, Boolean> flags,
                         List<Map<String, Object>> records,
                         Map<String, Set<String>> groups,
                         SdkConfig session,
                         int version) {
        this.source = source;

        // Each map argument must be non-null, because the HashMap copy constructor throws
        // NullPointerException on null. Copying before wrapping means later changes to the
        // caller's map do not reach the snapshot.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
        this.extras = Collections.unmodifiableMap(new HashMap<>(extras));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
        // Records are copied one level deep: the list and each record map are new, but the values
        // inside each record are shared.
        List<Map<String, Object>> recordsCopy = new ArrayList<>();
        for (Map<String, Object> record : records) {
            recordsCopy.add(new HashMap<>(record));
        }
        this.records = Collections.unmodifiableList(recordsCopy);
        // Only the outer groups map is copied, so each Set value is still the caller's object and
        // later changes to it show in this snapshot.
        this.groups = Collections.unmodifiableMap(new HashMap<>(groups));

        this.version = version;
        this.session = session;
    }

    /**
     * The parameter shadows the field, so only flags changes. The other fields pass back through
     * the constructor and are copied again, so each with call costs a full copy.
     */
    public StateSnapshot withFlags(Map<String, Boolean> flags) {
        return new StateSnapshot(source, values, extras, flags, records, groups, session, version);
    }

    public StateSnapshot withGroups(Map<String, Set<String>> groups) {
        return new StateSnapshot(source, values, extras, flags, records, groups, session, version);
    }

    public StateSnapshot withVersion(int version) {
        return new StateSnapshot(source, values, extras, flags, records, groups, session, version);
    }

    public KeyValueStore getSource() {
        return source;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getGroups() {
        return groups;
    }

    public SdkConfig getSession() {
        return session;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StateSnapshot)) {
            return false;
        }
        StateSnapshot other = (StateSnapshot) obj;
        // values and extras are compared through Equality.areEqual and session through
        // Equality.objectsEqual. The source, flags, records and groups use equals, and version is
        // compared as an int.
        return source.equals(other.getSource())
                && Equality.areEqual(values, other.getValues())
                && Equality.areEqual(extras, other.getExtras())
                && flags.equals(other.getFlags())
                && records.equals(other.getRecords())
                && groups.equals(other.getGroups())
                && Equality.objectsEqual(session, other.getSession())
                && version == other.getVersion();
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares.
        return Objects.hash(source, values, extras, flags, records, groups, session, version);
    }

    /**
     * Decoded once at class load through decode below, where character i is XORed with the key for
     * i % 5. For example, i = 8 gives 8 % 5 = 3, so the key is 123.
     */
    private static final String format = decode("");

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String toString() {
        // Passes seven arguments: the identity string from super.toString, then source, values,
        // extras, flags, records and version. groups and session do not appear in the output.
        return String.format(format, super.toString(), source, values, extras, flags, records, version);
    }

}
