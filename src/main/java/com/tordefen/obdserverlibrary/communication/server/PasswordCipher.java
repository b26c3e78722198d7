package com.tordefen.obdserverlibrary.communication.server;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enciphers the passwords that go to the server, and deciphers them on the server's side: AES
 * keyed by the first 16 bytes of the SHA-256 of the key.
 */
public final class PasswordCipher {

    /**
     * Only static use, so no instances.
     */
    private PasswordCipher() {
    }

    /** Enciphers data when encrypt is set, else deciphers it. */
    public static byte[] encrypt(byte[] data, byte[] key, boolean encrypt) throws IOException {
        try {
            // Cutting the 32-byte digest to 16 bytes gives an AES-128 key for a key of any length.
            byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
            // Both sides must use the same transformation. With PKCS5 padding the output is a
            // multiple of 16 bytes: 10 bytes give 16, and 16 give 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or damaged data while deciphering arrives here as an IOException.
            throw new IOException(e);
        }
    }
}
