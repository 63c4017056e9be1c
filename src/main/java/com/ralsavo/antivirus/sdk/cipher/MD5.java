/*
 * Computes raw 16-byte MD5 digests of byte arrays, files or streams, all routed through the stream
 * overload, which returns null on any failure.
 */
package com.ralsavo.antivirus.sdk.cipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class MD5 {

	public static byte[] getValue(byte[] data) {
		return getValue(new ByteArrayInputStream(data));
	}
	
	public static byte[] getValue(File file) {
	    try {
	      // A missing file throws FileNotFoundException, an IOException, so this prints it and
	      // returns null.
	      return getValue(new FileInputStream(file));
	    } catch (IOException e) {
	      e.printStackTrace();
	      return null;
	    }
	  }
	
	public static byte[] getValue(InputStream is) {
		MessageDigest md;
		try {
			
			md = MessageDigest.getInstance("MD5");

		      byte[] buf = new byte[4096];
		      int nRead;
		      md.reset();
		      while ((nRead = is.read(buf)) >= 0) md.update(buf, 0, nRead);
		      is.close();

		      return md.digest();
			
			
		} catch(Exception e) {
			
		}
		return null;
	}
	
	public static byte[] getValue(String filePath) {
		return getValue(new File(filePath));
	}		
}
