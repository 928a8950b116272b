/*
 * HashMap filled at construction with two entries whose keys and one value come from a decoded
 * table; the other value is the builder's text at that moment.
 */
package com.apptimize;

import java.util.HashMap;

final class StringBuilderMap extends HashMap<String, Object> {

    private final static String[] strings = {decode(""), decode(""), decode("")};

    final StringBuilder sb;

    StringBuilderMap(StringBuilder sb) {
        this.sb = sb;
        this.put(strings[1], strings[2]);
        // toString is taken only once, here, so later changes to sb do not show in the map even
        // though sb is kept.
        this.put(strings[0], sb.toString());
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] key = {41, 31, 42, 107, 57};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= key[i % 5];
            i++;
        }
        return new String(chars).intern();
    }
}
