/*
 * Converts between byte arrays and hexadecimal strings, writing lowercase digits and reading
 * either case.
 */
package com.ralsavo.antivirus.sdk.cipher;

public final class HEX {

  private static final byte[] hexAlphabet = {
      '0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'a', 'b', 'c', 'd',
      'e', 'f'
  };

  public static String binToHexStr(byte[] data) {
    if (data == null) return null;

    // Two characters per byte, so the buffer is sized to twice the input length.
    StringBuffer sb = new StringBuffer(data.length << 1);

    for (int i=0; i<data.length; i++) {
      // Masking makes the byte unsigned, so 0xF3 (-13) yields "f3" rather than a negative index.
      int unsignedByte = data[i] & 0xFF;
      sb.append((char)hexAlphabet[unsignedByte >>> 4]);
      sb.append((char)hexAlphabet[unsignedByte & 0x0F]);
    }

    return sb.toString();
  }

  public static byte[] hexStrToBin(String str)
      throws NumberFormatException {
    if (str == null) return null;

    int length = str.length();

    byte[] data = new byte[(length+1)/2];

    int b = 0;
    // Here odd means the next digit is a high nibble. For odd lengths the first digit becomes a
    // lone low nibble: "abc" gives {0x0a, 0xbc}, while "1f" gives {0x1f}.
    boolean odd = (length % 2) != 1;

    for (int i=0, buf=0; i<length; i++) {
      int c = str.charAt(i);
      if (c >= '0' && c <= '9') c -= '0';
      else if (c >= 'A' && c <= 'F' ) c -= 'A'-10;
      else if (c >= 'a' && c <= 'f' ) c -= 'a'-10;
      else throw new NumberFormatException("Invalid hex digit '"+(char)c+"'.");
      if (odd) buf = c << 4;
      else {
        buf += c;
        data[b++] = (byte)buf;
      }
      odd = !odd;
    }

    return data;
  }
}
