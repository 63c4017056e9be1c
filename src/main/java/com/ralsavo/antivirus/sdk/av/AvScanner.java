/*
 * Scans one AvScanFile and returns its AvResult, or throws AvException.
 */
package com.ralsavo.antivirus.sdk.av;

public interface AvScanner {
	
	AvResult scan(AvScanFile file) throws AvException;
	
}
