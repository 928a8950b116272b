/*
 * Holds a list of variants, an id and a label, read from a JSONObject by fromJson and written back
 * out through ExperimentDefinitionJson. fromJson reads one array and two string fields under keys
 * from STRINGS. The private constructor lets fromJson be the only way to create an instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ExperimentDefinition
{
    public final List<Variant> variants;
    public final String id;
    public final String label;

    private static final String[] STRINGS;

    static
    {
        // strings are stored XOR-encoded and decoded once when the class loads
        String[] encoded = {"", "", ""};
        int[] key = {52, 2, 65, 25, 6};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                chars[k] = (char) (chars[k] ^ key[k % key.length]);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }

    private ExperimentDefinition(List<Variant> variants, String id, String label)
    {
        // unmodifiableList wraps the given list as a read-only view without copying it, so changes
        // made through another reference to that list still show.
        this.variants = Collections.unmodifiableList(variants);
        this.id = id;
        this.label = label;
    }

    public static ExperimentDefinition fromJson(JSONObject object)
    {
        // getJSONArray and getString throw JSONException when a key is missing, so incomplete
        // input fails here; the STRINGS[2] value becomes id and the STRINGS[0] value becomes
        // label.
        return new ExperimentDefinition(
                Variant.fromJsonArray(object.getJSONArray(STRINGS[1])),
                object.getString(STRINGS[2]),
                object.getString(STRINGS[0]));
    }

    public JSONObject toJson()
    {
        return new ExperimentDefinitionJson(this);
    }
}
