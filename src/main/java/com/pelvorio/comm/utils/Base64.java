package com.pelvorio.comm.utils;

/**
 * Base64 text of the first len bytes, on one line; the work is done by android.util.Base64.
 */
public class Base64 {
    public static String encode(byte[] data, int len) {
        return android.util.Base64.encodeToString(data, 0, len, android.util.Base64.NO_WRAP);
    }
}
