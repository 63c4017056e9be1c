/*
 * Builds an AvScanFile from a File, a path name or an Android PackageInfo, and signals failure
 * with AvException.
 */
package com.ralsavo.antivirus.sdk.av;

import android.content.pm.PackageInfo;

import java.io.File;

public interface AvScanFileFactory {
	
	AvScanFile create(File file) throws AvException;
	
	AvScanFile create(String pathName) throws AvException;
	
	AvScanFile create(PackageInfo packageInfo) throws AvException;
	
}
