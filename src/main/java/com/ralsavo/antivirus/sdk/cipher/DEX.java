/*
 * Computes the SHA-1 or MD5 of an APK's classes.dex as lowercase hex. For SHA-1 it first reuses
 * the digest recorded for classes.dex in the JAR manifest and hashes the entry itself only when
 * that digest is unavailable. Every failure ends in null, and the archive is closed on every path.
 */
package com.ralsavo.antivirus.sdk.cipher;

import java.io.File;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class DEX {
	public static final boolean SKIP = false;
	
	/**
	 * Closes the jar and ignores errors; it accepts null so it can run whether or not the jar
	 * opened.
	 */
	private static void closeQuietly(JarFile jarFile) {
		if (jarFile == null)
			return;
		try {
			jarFile.close();
		} catch (Exception e) {
		}
	}
	
	public static String getSha1Value(File file) {
		String dexFicationFix = null;

		JarFile jarFile = null;
		// A failed open leaves jarFile null; both later blocks then fail at their first call and
		// the method returns null.
		try{
			jarFile = new JarFile(file);
		} catch(Exception e) {
		}
				
		try {

			Manifest manifest = jarFile.getManifest();
			Attributes attrs = manifest.getAttributes("classes.dex");
			byte[] sha1Bytes;
			if (attrs != null) {
				// Manifest digests are Base64, so decoding and re-encoding as hex makes this match
				// the hex SHA-1 computed from the entry below.
				sha1Bytes = BASE64.decode(attrs.getValue("SHA1-Digest").getBytes("UTF-8"));
				dexFicationFix = HEX.binToHexStr(sha1Bytes);
				closeQuietly(jarFile);
				return dexFicationFix;
			}
		} catch (Exception e) {
		}
		
		// No usable manifest digest, so hash classes.dex directly.
		try {
			ZipEntry zipEntry = jarFile.getEntry("classes.dex");
			if (zipEntry == null)
				return null;
			InputStream is = jarFile.getInputStream(zipEntry);
			
			dexFicationFix = SHA1.getValue(is, SHA1.HEX_FMT);
			is.close();
			if (dexFicationFix == null)
				return null;
		} catch(Exception e) {
			dexFicationFix = null;
		} finally {
			closeQuietly(jarFile);
		}
		return dexFicationFix;
	}
	
	public static String getSha1Value(String filePath) {
		return getSha1Value(new File(filePath));
	}	
	
	/**
	 * Opens and hashes classes.dex directly; there is no manifest shortcut for MD5.
	 */
	public static String getMd5Value(File file) {
		String dexFicationFix = null;
			
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(file);
			
			ZipEntry zipEntry = jarFile.getEntry("classes.dex");
			if (zipEntry == null)
				return null;
			InputStream is = jarFile.getInputStream(zipEntry);
			
			// A failed digest makes MD5.getValue return null, which binToHexStr passes through as
			// null.
			dexFicationFix = HEX.binToHexStr(MD5.getValue(is));
			is.close();
			if (dexFicationFix == null)
				return null;
		} catch(Exception e) {
			dexFicationFix = null;
		} finally {
			closeQuietly(jarFile);
		}	
		return dexFicationFix;
	}

	public static String getMd5Value(String filePath) {
		return getMd5Value(new File(filePath));
	}	
	
}
