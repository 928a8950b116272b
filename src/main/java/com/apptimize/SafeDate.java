package com.apptimize;

import java.text.SimpleDateFormat;
import java.util.Date;

class SafeDate extends Date {
    private final static String[] strings = {decode(""), decode("")};

    private SafeDate() {}

    private SafeDate(final Long time) {
        super(time);
    }

    // accessor constructor for Guard.toDate (javac's form of a call to the private constructor)
    SafeDate(final Long time, final Object access) {
        this(time);
    }

    @SuppressWarnings("all")
    @Override
    public String toString() {
        String text = "";

        try {
            // When the flag is set, formatting goes straight to the SimpleDateFormat fallback.
            if (Config.forceDateFallback)
                throw new AssertionError(strings[0]);
            text = super.toString();
        } catch (AssertionError | Exception x) {
            try {
                text = new SimpleDateFormat(strings[1]).format(this);
            } catch (AssertionError|Exception xx) {}
        }

        return text;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] key = {3, 73, 46, 78, 75};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= key[i % 5];
            i++;
        }
        return new String(chars).intern();
    }
}
