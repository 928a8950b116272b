/*
 * A HashMap of error details that records the given error code under a fixed key during
 * construction, so every instance starts with that entry and callers can add more.
 */
package com.apptimize;

import java.util.HashMap;

final class ErrorMap extends HashMap<String, Object> {
    final String errorCode;
    private static final String errorCodeKey = decode("");

    ErrorMap(String code) {
        super();
        this.errorCode = code;
        put(errorCodeKey, errorCode);
    }

    /**
     * Each char is XORed with one of five keys picked by its position mod 5 (index 7 gives 7 % 5 =
     * 2, key 88), and the result is interned so equal strings share one instance.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 12;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
