/*
 * Converts bytes to single-line BASE64 text and back. A null input gives null in both directions.
 */
package com.ralsavo.antivirus.sdk.cipher;

import android.util.Base64;

/**
 * BASE64 text of binary digests (no line breaks), the BASE64_FMT of the digest classes.
 */
public final class BASE64 {

  public static String encode(byte[] data) {
    if (data == null) return null;
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  public static byte[] decode(byte[] data) {
    if (data == null) return null;
    // DEFAULT decoding also accepts input that is wrapped across lines.
    return Base64.decode(data, Base64.DEFAULT);
  }
}
