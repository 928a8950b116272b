/*
 * Converter between JSON strings and character sequences: toJson calls toString on the sequence,
 * and fromJson returns the string unchanged, since a String already is a CharSequence.
 */
package com.apptimize;

public class StringConverter implements Converter<String, CharSequence> {
    @Override
    public String toJson(CharSequence o) {
        return o.toString();
    }

    @Override
    public CharSequence fromJson(String value) {
        return value;
    }

    @Override
    public Class<String> getJsonClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getValueClass() {
        return CharSequence.class;
    }
}
