/*
 * Encrypts and decrypts with DES in CBC mode and PKCS5 padding, building a fresh Cipher on each
 * call, so the two methods share no state. Because the key also serves as the 8-byte IV, a key
 * that is not exactly 8 bytes makes init throw; this and a wrong-key padding failure pass to the
 * caller.
 */
package com.zallaria.mitan.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MyyDES {

    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

    // 8字节密钥，向量与密钥相同
    public static byte[] encryptDES(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }

    public static byte[] decryptDES(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }
}
