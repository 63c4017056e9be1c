/*
 * Static wrappers around NewAES. Each call builds a fresh NewAES from the IV and the key's
 * default-charset bytes, runs one encrypt or decrypt, and catches every exception by printing its
 * stack trace.
 */
package com.elvefen.faces.android.utility;

import org.apache.commons.codec.binary.Hex;

import java.io.InputStream;

public class NewAESUtil {

	public static String encryptDatas(byte[] ivParas, String key, String strToEncrypt) {
		byte[] enBuff = null;

		try {
			// The plaintext is also turned into bytes with the platform default charset, and
			// decryptDatas turns bytes back into text the same way.
			enBuff = new NewAES(ivParas, key.getBytes()).encrypt(strToEncrypt.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NewAES.toHexString(enBuff);
	}

	public static byte[] encryptDatas(byte[] ivParas, String key, InputStream inputStream) {
		byte[] enBuff = null;
		try {
			enBuff = new NewAES(ivParas, key.getBytes()).encrypt(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null when NewAES construction or encryption throws.
		return enBuff;
	}

	/**
	 * Returns the raw cipher bytes with no hex step, so decrypt them with the byte[] overload of
	 * decryptDatas.
	 */
	public static byte[] encryptDatasUseBase64(byte[] ivParas, String key, String strToEncrypt) {
		byte[] enBuff = null;
		try {
			enBuff = new NewAES(ivParas, key.getBytes()).encrypt(strToEncrypt.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enBuff;
	}

	/**
	 * Takes the hex string that the hex-returning encryptDatas gives.
	 */
	public static String decryptDatas(byte[] ivParas, String key, String encBuff) {
		byte[] deBuff = null;

		try {
			// Hex.decodeHex throws DecoderException on odd-length or non-hex input, and the catch
			// below takes it.
			deBuff = new NewAES(ivParas, key.getBytes()).decrypt(Hex.decodeHex(encBuff.toCharArray()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new String(deBuff);
	}

	public static String decryptDatas(byte[] ivParas, String key, byte[] encDatas) {
		byte[] deBuff = null;

		try {
			deBuff = new NewAES(ivParas, key.getBytes()).decrypt(encDatas);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new String(deBuff);
	}

}
