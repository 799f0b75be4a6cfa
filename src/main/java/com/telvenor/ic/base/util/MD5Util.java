package com.telvenor.ic.base.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of UTF-8 text as hex strings: md5 in upper case, getMD5Str in lower case.
 */
public class MD5Util {

    public static String md5(String text) {
        return getMD5Str(text).toUpperCase();
    }

    public static String getMD5Str(String text) {
        StringBuilder hex = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            for (byte b : digest) {
                // Masking gives 0-255 and %02x pads to two digits, so -1 gives "ff" and 10 gives
                // "0a". The result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this is not expected.
            throw new IllegalStateException(e);
        }
        return hex.toString();
    }
}
