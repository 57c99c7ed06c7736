/*
 * Hashes a string to its MD5 hex form and wraps any checked failure in an unchecked one.
 */
package com.qihoo.appstore.dllib.util;

import java.security.MessageDigest;

public class Md5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text, 32 characters long.
     */
    public static String md5LowerCase(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Utils.ENCODING));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The 0xFF mask stops sign extension: byte -1 prints as ff, not ffffffff.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
