/*
 * Picks a builder by the kind of input: a File goes to the APK builder, a PackageInfo to the
 * package-info builder and a path string to the file-info builder. Each call makes a fresh
 * builder, returns what its parse yields and passes its AvException on.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.content.pm.PackageInfo;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanFileFactory;

import java.io.File;

public class DefaultAvScanFileFactory implements AvScanFileFactory {

	@Override
	public AvScanFile create(File file) throws AvException {
		ApkAvScanFileBuilder builder = new ApkAvScanFileBuilder(file);
		return builder.parse();
	}

	@Override
	public AvScanFile create(PackageInfo packageInfo) throws AvException {
		PkgInfoAvScanFileBuilder builder = new PkgInfoAvScanFileBuilder(packageInfo);
		return builder.parse();
	}

	@Override
	public AvScanFile create(String filePath) throws AvException {
		FileInfoAvScanFileBuilder builder = new FileInfoAvScanFileBuilder(filePath);
		return builder.parse();
	}
	
}
