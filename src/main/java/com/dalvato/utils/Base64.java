package com.dalvato.utils;

/**
 * Base64 without line breaks, over the platform's coder.
 */
public class Base64 {

    public static byte[] encodeBase64(byte[] a_Data) {
        return android.util.Base64.encode(a_Data, android.util.Base64.NO_WRAP);
    }

    /**
     * Characters outside the Base64 alphabet, line breaks say, are skipped.
     */
    public static byte[] decodeBase64(byte[] a_Data) {
        return android.util.Base64.decode(a_Data, android.util.Base64.DEFAULT);
    }
}
