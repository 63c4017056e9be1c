/*
 * Identifies an APK's signer by the SHA-1, in lowercase hex, of the first certificate that signs
 * its AndroidManifest.xml entry. It returns null for an unreadable, unsigned or manifest-less
 * archive.
 */
package com.ralsavo.antivirus.sdk.cipher;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SIGNATURE {

	/**
	 * Same values as the SHA1 format constants; getSha1Value always produces hex.
	 */
	public static final int HEX_FMT = 0;
	public static final int BASE64_FMT = 1;

	public static String getSha1Value(File file) {
	    byte[] data = new byte[8192];
	    JarFile jf = null;
	    try {
	        jf = new JarFile(file);
	        // Signed entries carry the signer certificates, and the manifest is an entry that
	        // every APK contains.
	        JarEntry je = (JarEntry) jf.getEntry("AndroidManifest.xml");
	        if(je != null) {
		        // The entry must be read fully before its certificates are available.
		        InputStream is = jf.getInputStream(je);
		        while(is.read(data, 0, data.length) != -1) {
		        }
		        is.close();
		        
		        Certificate[] certs = je.getCertificates();
		        if(certs != null) {
		        	// Only the first certificate counts, so an APK with several signers is
		        	// identified by its first.
		        	Certificate cer = certs[0];
		        	return SHA1.getValue(cer.getEncoded(), SHA1.HEX_FMT);
		        }
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	// The jar is closed on every path, including the early return inside the try.
	    	if(jf != null) {
	    		try {
	    			jf.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    
	    return null;
	}
	
	public static String getSha1Value(String filePath) {
	    return getSha1Value(new File(filePath));  	
	}
	
}
