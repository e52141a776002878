package com.dalvato.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a block of bytes.
 */
public class MD5 {

    private final byte[] mDigest;

    public MD5(byte[] a_Data) {
        try {
            mDigest = MessageDigest.getInstance("MD5").digest(a_Data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
