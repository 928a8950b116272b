/*
 * Holds an event-log record made of a count limit, a set of ids and a list of time ranges, all
 * copied out of an AbstractSetListBuilder when the record is constructed. writeJson writes the
 * count and the ids as an array, then only the time ranges whose duration and end are both set,
 * and it writes that range array only when it is non-empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class ExperimentListSpec extends EventLogRecord {

    /**
     * Key for the filtered range array, computed once when the class loads.
     */
    private static final String arrayKey;
    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with one of five keys picked by its position modulo 5, so
        // positions 0, 5 and 10 share a key.
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        arrayKey = new String(chars).intern();
    }

    private final int maxCount;
    private final Set<Long> ids;
    private final List<TimeRange> entries;

    public static AbstractSetListBuilder<?> create() {
        return new ExperimentListSpecBuilder(RecordKind.EXPERIMENT_LIST);
    }

    protected ExperimentListSpec(AbstractSetListBuilder<?> builder) {
        super(builder);
        this.maxCount = AbstractSetListBuilder.getCount(builder);
        // The ids go into a fresh HashSet before being wrapped read-only, so later changes to the
        // builder's collection do not reach this record, and duplicate ids collapse to one.
        this.ids = Collections.unmodifiableSet(
                new HashSet<Long>(AbstractSetListBuilder.getIds(builder)));
        // A copied list keeps the builder's order, which is the order the ranges are written in.
        this.entries = new ArrayList<TimeRange>(AbstractSetListBuilder.getEntries(builder));
    }

    @Override protected void writeJson(JSONObject out) {
        out.put("", maxCount);
        out.put("", new JSONArray(ids));
        JSONArray arr = new JSONArray();
        for (TimeRange individualEntry : entries) {
            // A range is skipped when either its duration or its end equals -1; for example, a
            // range with end -1 and duration 500 is left out.
            if (individualEntry.getDurationMillis() != -1 && individualEntry.getEndMillis() != -1) {

                arr.put(individualEntry.toJson());
            }
        }
        // When no range passes the filter, the key is left out of the output entirely rather than
        // written as an empty array.
        if (arr.length() > 0) {
            out.put(arrayKey, arr);
        }
    }
}
