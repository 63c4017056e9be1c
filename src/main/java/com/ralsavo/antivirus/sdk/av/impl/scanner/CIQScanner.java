/*
 * Flags a scan target as CIQ when its file path or package name matches one of two fixed lists,
 * and otherwise returns a clean result. Non-APK entries are compared by file name against the path
 * list. Package and APK entries are compared by package name against the package list. Any other
 * source type ends the scan with an AvException. Matches set the malware flag and type on the
 * result through a cast to DefaultAvResult.
 */
package com.ralsavo.antivirus.sdk.av.impl.scanner;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanFile.SourceType;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanner;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.utility.Util;

public class CIQScanner implements AvScanner {
	/**
	 * Compared case-insensitively with the package name of package and APK sources.
	 */
	private static final String[] CIQ_PACKAGE = new String[] { "com.carrieriq.iqagent", "com.carrieriq.tmobile", "com.htc.android.iqagent", "com.htc.android.iqrd", "com.carrieriq.attrom" };
	/**
	 * Compared case-insensitively with the file name of non-APK sources; every entry starts with
	 * "/system" or "/etc", so the prefix filter below drops no listed path.
	 */
	private static final String[] CIQ_FILES = new String[] { "/system/bin/iqd", "/system/bin/iqfd", "/system/bin/iqmsd", "/system/xbin/iqbridged", "/system/lib/libciq_client.so", "/system/lib/libciq_htc.so", "/system/lib/libiq_service.so", "/system/lib/libiq_client.so", "/system/lib/libhtciqagent.so", "/etc/iqprofile.pro", "/system/etc/iqprofile.pro", "/system/app/IQRD.apk",
			"/system/app/IQRD.odex", "/system/app/HtcIQAgent.apk", "/system/app/HtcIQAgent.odex" };

	public AvResult scan(AvScanFile avFile) throws AvException {
		AvResult avResult = new DefaultAvResult(avFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);

		if (avFile.getSourceType() == SourceType.NonApkInfo) {
			// startsWith is case-sensitive, so a name such as "/SYSTEM/bin/iqd" never reaches the
			// case-insensitive list comparison and stays clean.
			if (avFile.getFileName().startsWith("/system") || avFile.getFileName().startsWith("/etc")) {
				for (String ciqFile : CIQ_FILES) {
					// The loop does not stop at a match; a second match would only set the same
					// two values again.
					if (ciqFile.equalsIgnoreCase(avFile.getFileName())) {
						((DefaultAvResult) avResult).setMalware(true);
						((DefaultAvResult) avResult).setMalwareType(AvScanType.CIQ);
					}
				}
			}

		} else {

			if (avFile.getSourceType() == SourceType.PackageInfo) {
				for (String ciqPackage : CIQ_PACKAGE) {
					if (ciqPackage.equalsIgnoreCase(avFile.getPackageName())) {
						((DefaultAvResult) avResult).setMalware(true);
						((DefaultAvResult) avResult).setMalwareType(AvScanType.CIQ);
					}
				}
			} else if (avFile.getSourceType() == SourceType.ApkInfo) {
				for (String ciqPackage : CIQ_PACKAGE) {
					if (ciqPackage.equalsIgnoreCase(avFile.getPackageName())) {
						((DefaultAvResult) avResult).setMalware(true);
						((DefaultAvResult) avResult).setMalwareType(AvScanType.CIQ);
					}
				}
			} else {
				// Source types other than the three handled here produce AV_SCAN_FAILURE instead
				// of a clean result.
				throw new AvException(AvErrorType.AV_SCAN_FAILURE);
			}
		}
		return avResult;
	}
}
