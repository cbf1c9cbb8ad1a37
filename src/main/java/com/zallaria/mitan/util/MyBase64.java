/*
 * Base64 helpers on java.util.Base64 that ignore flags; the encoder adds no line breaks, and the
 * decoder skips every character outside the Base64 alphabet.
 */
package com.zallaria.mitan.util;

import java.util.Base64;

public class MyBase64 {

    // flags 只支持默认(0)行为
    public static String encodeToString(byte[] input, int flags) {
        return Base64.getEncoder().encodeToString(input);
    }

    // MIME 解码器可容忍换行
    public static byte[] decode(String str, int flags) {
        return Base64.getMimeDecoder().decode(str);
    }
}
