/*
 * HashSet that starts with two strings from a decoded table; as a set, it holds a single entry if
 * both strings are equal.
 */
package com.apptimize;

import java.util.HashSet;

final class StringSet extends HashSet<String> {

    private final static String[] strings = {decode(""), decode("")};

    StringSet() {
        add(strings[0]);
        add(strings[1]);
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] key = {1, 115, 125, 27, 53};
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= key[i % 5];
            i++;
        }
        return new String(chars).intern();
    }

}
