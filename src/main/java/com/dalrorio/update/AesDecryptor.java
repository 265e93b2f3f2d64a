/*
 * Decrypts an input stream into an output stream with AES in CBC mode with PKCS5 padding. The key
 * comes from the bytes of the given string and the IV from the bytes of a fixed constant string.
 * Data passes through a CipherOutputStream in 1 KB reads; on success both streams end up closed.
 */
package com.dalrorio.update;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    public static void decrypt(InputStream is, OutputStream os, String key) throws IOException {

        // getBytes uses the platform default charset; the cipher accepts only 16, 24 or 32 key
        // bytes, and any other length fails in init below.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec("PLACEHOLDER_IV16".getBytes()));
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            // Each setup failure is rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e1);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new IOException(e);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new IOException(e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        CipherOutputStream cos = new CipherOutputStream(os, cipher);

        byte[] buffer = new byte[1024];
        try {
            int read;
            // Stops only when read returns -1; a zero-length read simply writes nothing.
            while ((read = is.read(buffer)) >= 0) {
                cos.write(buffer, 0, read);
            }
            cos.flush();
            // Closing the cipher stream finishes decryption, writes out the final unpadded block,
            // and also closes os.
            cos.close();
            is.close();
        } catch (IOException e) {
            Log.e("AES", "aes exception :" + e.toString());
            throw e;
        }
    }


}
