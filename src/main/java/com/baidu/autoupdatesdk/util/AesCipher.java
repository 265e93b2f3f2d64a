/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, building the key and
 * IV from strings on each call. decrypt restores the data only when given the same iv and
 * secureKey that encrypt used.
 */
package com.baidu.autoupdatesdk.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    public static byte[] encrypt(String iv, String secureKey, byte[] source)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The key bytes come from String.getBytes(), so the platform default charset applies. init
        // rejects keys whose byte length is not 16, 24 or 32, and the IV must be 16 bytes.
        SecretKeySpec key = new SecretKeySpec(secureKey.getBytes(), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key,
                new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(source);
    }

    public static byte[] decrypt(String iv, String secureKey, byte[] dest)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec key = new SecretKeySpec(secureKey.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(dest);
    }
}
