/*
 * Converts between a StateDrawableBundle and JSON. toJson writes one object per state, holding the
 * state's int array and its drawable serialized through the ImageStore, and puts these objects in
 * an array under one key. fromJson reads such entries back into a new StateListDrawable. Entries
 * flagged as custom in the JSON are collected separately as state arrays instead of being added to
 * the drawable. The JSON keys and an error message come from the lookupStrings table, which the
 * static initializer fills once, and checked exceptions leave both directions through sneakyThrow.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateListJsonConverter implements Converter<JSONObject, StateDrawableBundle> {

    public static DebugFlags<JSONArray> jsonArrayHolder;

    private static final String[] lookupStrings;
    private static final String logTag;
    // Decodes the obfuscated lookup strings
    static {
        String[] decoded = new String[9];
        String encoded = "";

        // stringKey tracks which slot the next decoded text fills. It starts at -1, so the default
        // branch fills slot 0, then cases 0 to 7 fill slots 1 to 8 in order; case 7 also assigns
        // the remaining static fields and leaves the loop after nine passes.
        int stringKey = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int i = 0;

            while (i < length) {
                int key;
                // The key depends on the index modulo 5, so every fifth character shares a key.
                switch(i % 5) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 84;
                        break;
                    case 3:
                        key = 89;
                        break;
                    default:
                        key = 5;
                }

                chars[i] ^= key;
                ++i;
            }

            String intern = (new String(chars)).intern();
            switch(stringKey) {
                case 0:
                    decoded[1] = intern;
                    stringKey = 1;
                    break;
                case 1:
                    decoded[2] = intern;
                    stringKey = 2;
                    break;
                case 2:
                    decoded[3] = intern;
                    stringKey = 3;
                    break;
                case 3:
                    decoded[4] = intern;
                    stringKey = 4;
                    break;
                case 4:
                    decoded[5] = intern;
                    stringKey = 5;
                    break;
                case 5:
                    decoded[6] = intern;
                    stringKey = 6;
                    break;
                case 6:
                    decoded[7] = intern;
                    stringKey = 7;
                    break;
                case 7:
                    decoded[8] = intern;
                    lookupStrings = decoded;
                    logTag = StateListJsonConverter.class.getSimpleName();

                    // jsonArrayHolder is set only here, after the string table is complete.
                    jsonArrayHolder = new Loader(ImageStore.loaderSource);

                    break decode;
                default:
                    decoded[0] = intern;
                    stringKey = 0;
            }

            encoded = "";
        }
    }

    private ImageStore imageStore;

    public StateListJsonConverter(SdkContext sdkContext) {
        imageStore = ImageStore.forContext(sdkContext);
    }

    @Override
    public JSONObject toJson(StateDrawableBundle input) {
        try {
            JSONArray statesArray = new JSONArray();
            try {
                int count = input.getStateCount();
                int i = 0;

                // Each state index i yields one entry; both loops also stop after their current
                // element whenever BatchQueue.flag is nonzero.
                while(i < count) {
                    int[] states = input.getStateSet(i);
                    Drawable drawable = input.getStateDrawable(i);

                    JSONArray stateValues = new JSONArray();
                    int stateCount = states.length;

                    int j = 0;
                    while (j < stateCount) {
                        stateValues.put(states[j]);
                        j++;
                        if(BatchQueue.flag != 0) {
                            break;
                        }
                    }

                    JSONObject entry = new JSONObject();
                    // The entry keys are slot 7 (states) and slot 6 (image JSON); the wrapping key
                    // is slot 5.
                    entry.put(lookupStrings[7], stateValues);
                    entry.put(lookupStrings[6], imageStore.toJson(DrawableImage.toImage(drawable)));

                    statesArray.put(entry);
                    ++i;
                    if(BatchQueue.flag != 0) {
                        break;
                    }
                }
            } catch (WrappedRuntimeException wrapped) {
                // A WrappedRuntimeException raised inside the loop becomes a ConversionException
                // with the slot 8 message; the outer catch rethrows it unchanged.
                throw new ConversionException(lookupStrings[8]);
            }

            JSONObject result = new JSONObject();
            result.put(lookupStrings[5], statesArray);

            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public StateDrawableBundle fromJson(JSONObject input) {
        try {
            // Reads entries from slot 4; each entry holds a state array under slot 0, an optional
            // custom flag under slot 3 and image JSON under slot 2.
            JSONArray stateEntries = input.getJSONArray(lookupStrings[4]);
            StateListDrawable drawable = new StateListDrawable();
            ArrayList customStates = new ArrayList();

            for(int i = 0; i < stateEntries.length(); ++i) {
                JSONObject stateEntry = stateEntries.getJSONObject(i);
                List stateList = (List) JsonValues.toJavaValue(stateEntry.getJSONArray(lookupStrings[0]));
                int[] states = new int[stateList.size()];

                int j = 0;
                while (j < stateList.size()) {
                    // Elements are cast to Number and truncated by intValue, so a non-numeric
                    // element throws ClassCastException.
                    states[j] = ((Number)stateList.get(j)).intValue();
                    j++;
                    if(BatchQueue.flag != 0) {
                        break;
                    }
                }

                // A missing flag counts as false. For example, with BatchQueue.flag at zero, an
                // entry with states [1, 2] and the flag set to true lands in customStates and gets
                // no image.
                boolean customState = stateEntry.has(lookupStrings[3]) && stateEntry.getBoolean(lookupStrings[3]);
                if(customState) {
                    // Flagged states are returned separately instead of being added to the drawable
                    customStates.add(states);
                    if(BatchQueue.flag == 0) {
                        continue;
                    }
                }

                drawable.addState(states, imageStore.fromJson(stateEntry.getJSONObject(lookupStrings[2])).toDrawable(null));
                if(BatchQueue.flag != 0) {
                    break;
                }
            }

            // The bundle's first argument is null, and customStates holds the int arrays in entry
            // order.
            return new StateDrawableBundle(null, drawable, customStates);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<StateDrawableBundle> getValueClass() {
        return StateDrawableBundle.class;
    }

    // Rethrows checked JSON exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates as it is; callers
        // write throw sneakyThrow(...) so that the compiler sees the branch end.
        throw (T) thrown;
    }
}
