package com.apptimize;

public class StringConverter implements Converter<String, CharSequence> {
    @Override
    public String fromCharSequence(CharSequence o) {
        return o.toString();
    }

    @Override
    public CharSequence toCharSequence(String value) {
        return value;
    }

    @Override
    public Class<String> getStringClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getCharSequenceClass() {
        return CharSequence.class;
    }
}
