/*
 * Fills itself, in the constructor, with a JSON description of one variable: its name and type, an
 * experiment name when there is one, and its value. The type string picks how the value is stored:
 * null becomes JSONObject.NULL, one type is copied from a List into a JSONArray, another from a
 * Map into a nested JSONObject, and any other value is put unchanged. The fields keep the
 * constructor inputs, and all keys and type names come from STRINGS by index.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Produces a JSON representation of a variable.
 */
class VariableJsonObject extends JSONObject
{
    final MessageDispatcher messageDispatcher;
    final ApptimizeVar apptimizeVar;
    /**
     * Compared against STRINGS[2] and STRINGS[3] to choose how the value is written.
     */
    final String type;
    // The variable's value at the time this object was created.
    final Object defaultValue;

    private static final String[] STRINGS;

    static
    {
        // strings are stored XOR-encoded and decoded once when the class loads
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        int[] key = {44, 76, 36, 4, 90};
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

    VariableJsonObject(MessageDispatcher messageDispatcher, ApptimizeVar apptimizeVar, String type, Object defaultValue)
    {
        this.messageDispatcher = messageDispatcher;
        this.apptimizeVar = apptimizeVar;
        this.type = type;
        this.defaultValue = defaultValue;

        put(STRINGS[0], VariableFormatter.getName(this.apptimizeVar));
        put(STRINGS[6], this.type);

        // The STRINGS[5] key is added only when the experiment name is non-null, so it is absent
        // otherwise.
        String description = VariableFormatter.getExperimentName(this.apptimizeVar);
        if (description != null)
        {
            put(STRINGS[5], VariableFormatter.getExperimentName(this.apptimizeVar));
        }

        // The null check comes before the type tests, so a null list or map never reaches the
        // casts below.
        if (this.defaultValue == null)
        {
            this.put(STRINGS[8], JSONObject.NULL);
            return;
        }

        if (STRINGS[2].equals(this.type))
        {
            // Assumes the value is a List whenever the type matches; any other value throws
            // ClassCastException here.
            this.put(STRINGS[1], new JSONArray((List) this.defaultValue));
            return;
        }

        if (STRINGS[3].equals(this.type))
        {
            Map<String, Object> mapValues = (Map<String, Object>) this.defaultValue;
            JSONObject mapJson = new JSONObject();

            // Null entries are written as JSONObject.NULL because JSONObject.put with a null value
            // removes the key instead of storing it.
            for (Map.Entry<String, Object> entry : mapValues.entrySet())
            {
                if (entry.getValue() != null)
                {
                    mapJson.put(entry.getKey(), entry.getValue());
                }
                else
                {
                    mapJson.put(entry.getKey(), JSONObject.NULL);
                }
            }
            this.put(STRINGS[4], mapJson);
            return;
        }

        // Every earlier branch returns, so exactly one of the value branches runs for each object.
        this.put(STRINGS[7], this.defaultValue);
    }
}
