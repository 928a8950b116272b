/*
 * Wraps Android's Base64 codec: encoding emits one line with no breaks, and decoding uses the
 * default flags.
 */
package com.apptimize;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
class Base64Util {
    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decode(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
