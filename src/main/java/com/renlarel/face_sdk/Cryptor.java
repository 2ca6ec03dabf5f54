package com.renlarel.face_sdk;

import javax.crypto.Cipher;

/**
 * Decrypts the licence server's "result" with the key the request sent ("key"),
 * AES/ECB/PKCS7Padding. Data that does not decrypt gives no bytes.
 */
public class Cryptor {
    public byte[] decrypt(String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, LivenessFileEncryptor.buildAesKey(key));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LivenessFileEncryptor.printError(e);
            return new byte[0];
        }
    }
}
