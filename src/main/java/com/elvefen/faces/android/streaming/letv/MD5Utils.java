/*
 * Converts a string to the lowercase hex text of its MD5 digest; main prints the hash of a sample
 * string.
 */
package com.elvefen.faces.android.streaming.letv;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	public static String getPwd(String pwdStr) {
		String rtnPwd = "";
		try {
			// getBytes uses the platform default charset, so non-ASCII input may hash differently
			// between environments.
			byte[] input = pwdStr.getBytes();
			// 1:declare md5
			MessageDigest md5 = MessageDigest.getInstance("md5");
			// 2:digest
			byte[] output = md5.digest(input);
			for (byte b : output) {
				int newB = b & 0xff;
				// Values below 16 get a leading zero so each byte yields two hex digits, giving 32
				// characters; byte 0x0a becomes "0a", not "a".
				if(newB < 16 && newB >= 0){
					rtnPwd+="0"+Integer.toHexString(newB);
				} else {
					rtnPwd+=Integer.toHexString(newB);
				}
			} 
		} catch (NoSuchAlgorithmException e) {
			// On this path the empty string is returned.
			e.printStackTrace();
		}
		return rtnPwd;
	}

	public static void main(String[] args) {
		// sample input to hash
		String pwdStr = "abc";
		// hash it
		String result = getPwd(pwdStr);
		System.out.println(result);
	}
}
