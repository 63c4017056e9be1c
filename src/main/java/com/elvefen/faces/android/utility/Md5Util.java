/*
 * Computes MD5 digests and renders them as hex. getMD5 hashes a text's UTF-8 bytes in one call,
 * while getFileMD5 streams a file through the digest in 8 KB chunks. Both get a fresh instance
 * from newDigest and format the result with toHex.
 */
package com.elvefen.faces.android.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits: of a text (file names for downloaded images) and of a
 * file's bytes (the checksum sent with a moment's attachment).
 */
public class Md5Util {
	private static final String TAG = Md5Util.class.getSimpleName();

	private Md5Util() {
	}

	/** The MD5 of the text's UTF-8 bytes, or null for null. */
	public static String getMD5(String text) {
		if (text == null) {
			return null;
		}
		MessageDigest digest = newDigest();
		return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The MD5 of the file's content, or null when it can't be read. */
	public static String getFileMD5(String filePath) {
		if (filePath == null) {
			return null;
		}
		MessageDigest digest = newDigest();
		byte[] buffer = new byte[8192];
		try (InputStream in = new FileInputStream(filePath)) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Only the n bytes actually read go into the digest, since the last read is
				// usually shorter than the buffer.
				digest.update(buffer, 0, n);
			}
		} catch (IOException e) {
			Print.w(TAG, "getFileMD5: can't read " + filePath);
			return null;
		}
		return toHex(digest.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // every Java platform has MD5
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask after the signed shift keeps negative bytes to one digit each: 0xAB gives
			// 'a' then 'b', and 0x05 gives '0' then '5', so 16 digest bytes always make 32
			// characters.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
