/*
 * Holds one AES encrypt cipher and one decrypt cipher, both built once in the static initializer
 * from the same key. Whole buffers go through them in a single doFinal call, and failures are
 * printed and reported as a null result.
 */
package com.ralsavo.antivirus.sdk.cipher;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("TrulyRandom")
public final class AES {
  /**
   * Its 32-byte length gives a 256-bit key.
   */
  private final static byte[] key = {
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00
  };

  /**
   * Shared by every caller, including code that obtains them through the getters.
   */
  private static Cipher encryptCipher;
  private static Cipher decryptCipher;

  static {
    // If setup fails, the ciphers stay null; each later encrypt or decrypt call then fails inside
    // its try and returns null.
    try {
      SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
      // The plain "AES" name leaves the mode and padding to the provider's default.
      encryptCipher = Cipher.getInstance("AES");
      encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
          
      decryptCipher = Cipher.getInstance("AES");
      decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec);
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static byte[] decryptData(byte[] srcBuffer) {
	  byte[] buffer = null;
	  
	  try {
		  // Returns null on bad padding, a wrong block size or any other failure.
		  buffer = AES.decryptCipher.doFinal(srcBuffer);
	  } catch(Exception e) {
	      e.printStackTrace();	  
	  }
	  
	  return buffer;
  }
  
  public static byte[] encryptData(byte[] srcBuffer) {
	  byte[] buffer = null;
	  
	  try {
		  buffer = AES.encryptCipher.doFinal(srcBuffer);
	  } catch(Exception e) {
	      e.printStackTrace();	  
	  }
	  
	  return buffer;
  }
  
  public static Cipher getDecryptCipher() {
	  return decryptCipher;
  }
  
  public static Cipher getEncryptCipher() {
	  return encryptCipher;
  }
  
}
