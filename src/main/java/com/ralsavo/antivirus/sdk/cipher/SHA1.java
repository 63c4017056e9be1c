/*
 * Computes SHA-1 digests of byte arrays, files or streams as text. Every overload is routed to the
 * stream version, which reads in 4096-byte chunks and then closes the stream.
 */
package com.ralsavo.antivirus.sdk.cipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1 {

  /**
   * Format selectors for getValue: HEX_FMT gives 40 lowercase hex characters, and any other value
   * gives BASE64.encode output.
   */
  public static final int HEX_FMT = 0;
  public static final int BASE64_FMT = 1;

  public static String getValue(byte[] data, int fmt) {
    return getValue(new ByteArrayInputStream(data), fmt);
  }
  
  public static String getValue(File file, int fmt) {
    try {
      return getValue(new FileInputStream(file), fmt);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public static String getValue(InputStream is, int fmt) {
	  try {
		    MessageDigest md = MessageDigest.getInstance("SHA1");

		      byte[] buf = new byte[4096];
		      int nRead;
		      md.reset();
		      while ((nRead = is.read(buf)) >= 0) md.update(buf, 0, nRead);
		      is.close();

		      // The digest is taken exactly once on whichever branch runs.
		      return fmt == HEX_FMT ? HEX.binToHexStr(md.digest())
		          : BASE64.encode(md.digest());

		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(SecurityException e) {
			e.printStackTrace();
		}
		return null;	  
  }

  public static String getValue(String filePath, int fmt) {
    return getValue(new File(filePath), fmt);  	
  }
}
