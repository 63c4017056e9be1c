/*
 * Static helpers for byte conversion, hex logging, hashing and form posts. intToByte and byteToInt
 * convert between ints and big-endian arrays of one to four bytes, and showByteArray logs bytes as
 * hex. getMD5 and getSHA1 turn a string into lowercase hex through the shared bytesToHex, and
 * httpsPost sends form parameters through a client obtained from SSL.
 */
package com.rendara.utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

public class Util {
	private static final String TAG = "Util";
	public static final int INT_MAX_BYTE_SIZE = 4;

	public static byte[] intToByte(int value, int byteSize) {
		if (1 <= byteSize && byteSize <= INT_MAX_BYTE_SIZE) {
			// The int is written as four big-endian bytes and only the low byteSize bytes are
			// kept, e.g. 0x1234 with byteSize 2 gives {0x12, 0x34}. Any higher bytes are dropped.
			byte[] tmpByte = ByteBuffer.allocate(INT_MAX_BYTE_SIZE).putInt(value).array();
			return ByteBuffer.allocate(byteSize).put(tmpByte, INT_MAX_BYTE_SIZE - byteSize, byteSize).array();
		} else {
			Log.w(TAG + ".intToByte", "byte size is out of range");
			return new byte[0];
		}
	}

	public static byte[] intToByte(int value) {
		return intToByte(value, INT_MAX_BYTE_SIZE);
	}

	public static int byteToInt(byte[] value) {
		if (1 <= value.length && value.length <= INT_MAX_BYTE_SIZE) {
			int result = 0;
			for (int i = 0; i < value.length; i++) {
				// Bytes are added big-endian and masked to unsigned, e.g. {0x01, 0xFF} gives 256 +
				// 255 = 511. A four-byte input whose top bit is set comes out negative.
				result <<= 8;
				result += (value[i] & 0xff);
			}
			return result;
		} else {
			throw new IllegalArgumentException("byte array length is out of range (1~" + INT_MAX_BYTE_SIZE + ")");
		}
	}

	public static void showByteArray(byte[] value, String name) {
		if (value == null) {
			Log.w(TAG + ".showByteArray", "byte array should not be null");
			return;
		}
		if (name == null) {
			Log.w(TAG + ".showByteArray", "name should not be null");
			return;
		}
		StringBuffer buffer = new StringBuffer(name + "[" + value.length + "] = { ");
		for (int i = 0; i < value.length; i++) {
			// Values 0 to 15 get a leading zero so each byte prints as two digits, e.g. 0x0a.
			// Negative bytes are masked, so -1 prints as 0xff.
			buffer.append("0x" + (value[i] >= 0x00 && value[i] <= 0x0F ? "0" : "") + Integer.toHexString(value[i] & 0xff));
			if (i != value.length - 1) {
				buffer.append(", ");
			}
		}
		buffer.append(" };");
		Log.i(TAG, buffer.toString());
	}

	public static void showByteArray(byte[] value) {
		showByteArray(value, "byte");
	}

	public static String getMD5(String input) {
		if (input == null) {
			Log.e(TAG, "getMD5(): input should not be null");
			return null;
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input can hash
			// differently across platforms.
			return bytesToHex(digest.digest(input.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "getMD5(): failure, " + e.getMessage());
			return null;
		}
	}

	public static String getSHA1(String input) {
		if (input == null) {
			Log.e(TAG, "getSHA1(): input should not be null");
			return null;
		}

		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(input.getBytes("iso-8859-1"), 0, input.length());
			return bytesToHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "getSHA1(): failure, " + e.getMessage());
			return null;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getSHA1(): failure, " + e.getMessage());
			return null;
		}
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces a three-digit hex string, and dropping its first digit leaves
			// two, e.g. byte 0x05 gives "105", then "05".
			result.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		}

		return result.toString();
	}

	public static HttpResponse httpsPost(String url, List<NameValuePair> params, int timeout)
	                                                                                         throws ClientProtocolException,
	                                                                                         IOException {
		// Each bad argument throws InvalidParameterException before any request is built. An empty
		// params list is accepted.
		if (url == null || url.length() == 0) {
			throw new InvalidParameterException("url should not be null or empty");
		} else if (params == null) {
			throw new InvalidParameterException("params should not be null or empty");
		} else if (timeout <= 0) {
			throw new InvalidParameterException("timeout should not less then 0");
		}

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		// The timeout goes straight to SSL.getHttpClient, and the response comes back as it is, so
		// reading its status and entity is left to the caller.
		return SSL.getHttpClient(timeout).execute(httpPost);
	}
}
