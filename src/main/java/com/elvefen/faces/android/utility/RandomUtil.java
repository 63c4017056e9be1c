/*
 * Builds a string of the requested length from random decimal digits drawn from SecureRandom.
 */
package com.elvefen.faces.android.utility;

import java.security.SecureRandom;
import java.util.Random;

public class RandomUtil {

	public static String generatePassword(int length) {
		int number;
		Random random = new SecureRandom();
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < length; index++) {
			number = random.nextInt(10);
			// nextInt(10) yields 0–9, which is added to '0' to give one digit; a zero or negative
			// length gives an empty string.
			buffer.append((char) ('0' + number));
		}
		return buffer.toString();
	}
}
