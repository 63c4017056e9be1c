/*
 * Encodes and decodes a type-length-value layout: a 2-byte title, a 4-byte big-endian length, then
 * that many value bytes. builder produces one entry, parser walks a buffer of back-to-back entries
 * into title and value pairs, and isTlvFormat checks that a buffer holds exactly one well-formed
 * entry. On malformed input parser and builder throw TlvException, while isTlvFormat logs and
 * returns false.
 */
package com.rendara.utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TLV {

	private static final String TAG = "TLV";
	private static final boolean DEBUG = true;

	public static final int T_LENGTH = 2;
	public static final int L_LENGTH = 4;
	public static final int HEADER_LENGTH = T_LENGTH + L_LENGTH;

	// builder TLV data without compress
	public static byte[] builder(byte[] titleByte, byte[] value) {
		if (titleByte == null) {
			throw new TlvException("Title should not be null.");
		}
		if (titleByte.length != T_LENGTH) {
			throw new TlvException("Title should be " + T_LENGTH + " bytes length.");
		}
		if (value == null) {
			throw new TlvException("Value should not be null.");
		}

		// A 3-byte value gives 9 bytes: the 2 title bytes, then 00 00 00 03, then the value.
		// ByteBuffer writes the int big-endian.
		ByteBuffer buffer = ByteBuffer.allocate(value.length + HEADER_LENGTH);
		buffer.put(titleByte).putInt(value.length).put(value);
		return buffer.array();
	}

	// parser TLV data and return result list [[title, value], ...]
	public static List<byte[][]> parser(byte[] data) {
		List<byte[][]> arrays = new ArrayList<byte[][]>();

		int titleIndex = 0;

		// Each pass reads one header at titleIndex and moves past its value. A clean end needs
		// titleIndex to land exactly on data.length, so one to five leftover bytes throw instead
		// of being dropped.
		while (titleIndex < data.length) {
			int lengthIndex = titleIndex + T_LENGTH;
			if (lengthIndex > data.length) {
				Util.showByteArray(data, TAG + "_DEBUG");
				throw new TlvException("is not match TLV format");
			}

			byte[] titleBuffer = ByteBuffer.allocate(T_LENGTH).put(data, titleIndex, T_LENGTH).array();

			int valueIndex = lengthIndex + L_LENGTH;
			if (valueIndex > data.length) {
				Util.showByteArray(data, TAG + "_DEBUG");
				throw new TlvException("is not match TLV format");
			}

			byte[] lengthBuffer = ByteBuffer.allocate(L_LENGTH).put(data, lengthIndex, L_LENGTH).array();
			// byteToInt reads the four bytes big-endian, so a set top bit gives a negative length,
			// which the next check rejects.
			int valueLength = Util.byteToInt(lengthBuffer);

			if (valueLength < 0) {
				Util.showByteArray(data, TAG + "_DEBUG");
				throw new TlvException("Value length should not be negative " + valueLength);
			}

			// empty values are skipped, the next entry starts right after the header
			if (valueLength == 0) {
				titleIndex = valueIndex;
				continue;
			}

			if (valueIndex + valueLength > data.length) {
				Util.showByteArray(data, TAG + "_DEBUG");
				throw new TlvException("is not match TLV format");
			}

			byte[] valueBuffer = ByteBuffer.allocate(valueLength).put(data, valueIndex, valueLength).array();

			// Title and value are fresh arrays copied out of data, so later changes to data do not
			// affect them.
			arrays.add(new byte[][] { titleBuffer, valueBuffer });

			titleIndex = valueIndex + valueLength;
		}
		return arrays;
	}

	// true if data is TLV format.
	public static boolean isTlvFormat(byte[] data) {
		if (data == null) {
			Log.e(TAG, "isTlvFormat(): data should not be null");
			return false;
		} else if (data.length < HEADER_LENGTH) {
			Util.showByteArray(data, TAG + "_DEBUG");
			Log.e(TAG, "isTlvFormat(): data is too short " + data.length);
			return false;
		}

		// Only the first header is read, and the buffer must match it exactly, e.g. a 3-byte value
		// needs 9 bytes in total, so a buffer holding two entries is rejected.
		int valueLength = Util.byteToInt(ByteBuffer.allocate(L_LENGTH).put(data, T_LENGTH, L_LENGTH).array());
		if (valueLength < 0) {
			Util.showByteArray(data, TAG + "_DEBUG");
			Log.e(TAG, "isTlvFormat(): value length should not be negative " + valueLength);
			return false;
		} else if (data.length != (T_LENGTH + L_LENGTH + valueLength)) {
			Util.showByteArray(data, TAG + "_DEBUG");
			Log.e(TAG, "isTlvFormat(): value length %d is not match to data length %d", valueLength, data.length);
			return false;
		}
		return true;
	}

	/**
	 * Unchecked, so callers of builder and parser are not forced to catch it, and the
	 * package-private constructor means only this package creates it.
	 */
	public static class TlvException extends RuntimeException {
		TlvException(String message) {
			super(message);
		}
	}
}
