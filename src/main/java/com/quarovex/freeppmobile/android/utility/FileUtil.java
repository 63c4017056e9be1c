/*
 * Reads a whole file into memory, writes a byte array to a file, and checks a file-name pattern.
 * The I/O helpers print errors and signal failure through their return values.
 */
package com.quarovex.freeppmobile.android.utility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * load file content to byte array
	 */
	public static byte[] getBytes(String filePath) {
		// Copies in 1024-byte chunks into a growing buffer. Returns null when the file cannot be
		// opened or read, and an empty array for an empty file.
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			byte[] b = new byte[1024];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
	/**
	 * Create a file object from byte array
	 */
	public static File getFileFromBytes(byte[] buf, String filePath) {
	    // `FileOutputStream` creates or truncates the file. The `File` is returned even when
	    // writing fails (a null `buf` included); a null path makes `new File` throw, and the
	    // method then returns null.
	    BufferedOutputStream bos = null;
	    File file = null;
	    try {
	    	try {
	    		file = new File(filePath);
			} catch (Exception e) {
				e.printStackTrace();
				return file;
			}
	        
	        FileOutputStream fos = new FileOutputStream(file);
	        bos = new BufferedOutputStream(fos);
	        bos.write(buf);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (bos != null) {
	            try {
	                bos.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        } 
	    }
	    return file;
	}
	
	/**
	 * Accepts 1 to 255 characters. The first character cannot be whitespace or any of \ / : * ? "
	 * < > |, and inner characters follow the same rule but may be spaces. The last character also
	 * cannot be '.'. The pattern needs at least two characters, so "a" fails, "a b" and "a.txt"
	 * pass, and "file." and " a" fail.
	 */
	public static boolean isValidFileName(String fileName){
		if (fileName == null || fileName.length() == 0 || fileName.length() > 255)
			return false;
		
		return fileName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
	}
}
