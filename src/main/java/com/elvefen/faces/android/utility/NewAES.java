/*
 * Wraps a fixed IV and AES key and builds a new Cipher for every call, so one instance can encrypt
 * and decrypt repeatedly with no cipher state carried between calls. The stream variant buffers
 * all input in memory, then hands it to the byte-array encrypt, and toHexString turns the result
 * into text.
 */
package com.elvefen.faces.android.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding, for a given 16-byte IV and a 16, 24 or 32-byte key (as
 * NewAESUtil hands them in). Used to encrypt log uploads.
 */
public class NewAES {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final IvParameterSpec iv;
    private final SecretKeySpec key;

    public NewAES(byte[] ivParas, byte[] key) {
        this.iv = new IvParameterSpec(ivParas);
        this.key = new SecretKeySpec(key, "AES");
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        // A key length or IV size that does not suit AES fails here, on first use, not in the
        // constructor.
        c.init(mode, key, iv);
        return c;
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    /** Encrypts the whole stream and closes it. */
    public byte[] encrypt(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The whole stream is read before encrypting because doFinal takes the full plaintext,
            // so memory use grows with the input size.
            while ((n = in.read(buf)) != -1) {
                plain.write(buf, 0, n);
            }
            return encrypt(plain.toByteArray());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    /** Lower-case hex of the bytes; null for null. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
