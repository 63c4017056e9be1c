package com.elvefen.faces.android.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding, for NewAESUtil: built with the IV and the key bytes (16, 24
 * or 32 of them).
 */
public class NewAES {

	private final SecretKeySpec mKey;
	private final IvParameterSpec mIv;

	public NewAES(byte[] iv, byte[] key) {
		mIv = new IvParameterSpec(iv);
		mKey = new SecretKeySpec(key, "AES");
	}

	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
		return cipher.doFinal(data);
	}

	/**
	 * Reads the stream to its end and closes it, then encrypts what it held.
	 */
	public byte[] encrypt(InputStream inputStream) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return encrypt(out.toByteArray());
	}

	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
		return cipher.doFinal(data);
	}

	/**
	 * Lower-case hex, two digits a byte; null for null.
	 */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
