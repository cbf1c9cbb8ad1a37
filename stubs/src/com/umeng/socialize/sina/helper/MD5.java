// Stand-in for the Umeng share SDK's MD5 helper (com.umeng.socialize.sina.helper.MD5): not served by any registry here; a real MD5.
package com.umeng.socialize.sina.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /** Lowercase 32-char hex MD5 of the UTF-8 bytes of s (null is treated as ""). */
    public static String hexdigest(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5")
                    .digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
