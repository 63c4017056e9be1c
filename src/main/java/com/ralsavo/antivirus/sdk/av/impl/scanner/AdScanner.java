/*
 * Flags an app as adware when any of its activities, services, receivers or application meta-data
 * keys begins with a prefix in AD_MODULE. On the Linux and Windows config sets, and when an
 * installed package name cannot be found, the work is passed to AdScannerByPattern. Otherwise the
 * package manager supplies the component lists, either by package name for an installed app or by
 * file path for an APK. The result starts as CLEAN and becomes ADWARE on the first match. Non-APK
 * files are returned clean without inspection, and unknown source types raise AV_SCAN_FAILURE.
 */
package com.ralsavo.antivirus.sdk.av.impl.scanner;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanner;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.utility.Util;

import java.util.Locale;
import java.util.Set;

public class AdScanner implements AvScanner {
	/**
	 * Matching is by lowercase prefix, so every entry must be lowercase. Entries ending in a dot
	 * match package prefixes, while the others match full class names or a meta-data key such as
	 * admob_publisher_id, also as prefixes.
	 */
	public static final String [] AD_MODULE = new String[] {
		"com.airpush.", //
		"com.leadbolt.",  //
		"com.appenda.",  //
		"com.iac.notification.",  //
		"com.bloatfreezer.",  //
		"com.pad.",  //
		"com.tapit.adview.notif.",  //
		"com.adnotify.",  //
		"admob_publisher_id",  //
		"com.admob.android.ads.admobactivity",//
		"com.mobclix.android.sdk.mobclixbrowseractivity",//
		"com.google.ads.adactivity", //
	};

	@Override
	public AvResult scan(final AvScanFile scanFile) throws AvException {
		//PC builds are scanned by pattern
		if (SDKConfig.configSet == SDKConfig.ConfigSet.ForLinux ||
				SDKConfig.configSet == SDKConfig.ConfigSet.ForWindows) {
			return new AdScannerByPattern().scan(scanFile);
		}
		
		Context ctx = SDKConfig.context;
		if (ctx == null)
			throw new AvException(AvErrorType.AV_CONTEXT_SHOULD_NOT_BE_NULL);

		// This clean result is returned unchanged when nothing matches, when pkgInfo stays null,
		// or when the lookup throws a RuntimeException.
		DefaultAvResult result = new DefaultAvResult(scanFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);
		PackageInfo  pkgInfo = null;
		boolean isDetected = false;

		if (scanFile.getSourceType() == AvScanFile.SourceType.PackageInfo) {
			String pkgName = scanFile.getPackageName();
			try {
				// The flags ask for activities, services, receivers and meta-data; without them
				// those fields come back null and detection finds nothing.
				pkgInfo =  ctx.getPackageManager().
						getPackageInfo(pkgName,
								PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS  | 
								PackageManager.GET_META_DATA
								);
			} catch (PackageManager.NameNotFoundException e) {
				//use AdScannerByPattern to check whether the target apk has ad feature.
				return new AdScannerByPattern().scan(scanFile);		
			} catch (RuntimeException e) {
				// A runtime failure from the package manager is reported as a clean result, not as
				// an error.
				return result;
			}
		} else if (scanFile.getSourceType() == AvScanFile.SourceType.ApkInfo) {
			String apkPath = scanFile.getFilePath();
			// getPackageArchiveInfo returns null for a file it cannot parse, which leaves the
			// result clean.
			pkgInfo = ctx.getPackageManager().
					getPackageArchiveInfo(apkPath,
							PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS  | 
							PackageManager.GET_META_DATA
							);
		} else if (scanFile.getSourceType() == AvScanFile.SourceType.NonApkInfo){
			//non apk files carry no package info, the result stays clean
		} else {
			throw new AvException(AvErrorType.AV_SCAN_FAILURE);
		}

		if (null != pkgInfo) {
			ActivityInfo[] activities =  pkgInfo.activities;
			ServiceInfo [] services = pkgInfo.services;
			ActivityInfo[] receivers =  pkgInfo.receivers;
			Bundle meta_data = pkgInfo.applicationInfo.metaData;
			Set<String> metaDataKeys = null;
			if (null != meta_data) {
				metaDataKeys = meta_data.keySet();
			}

			// Groups are checked in the order activities, services, receivers, then meta-data, and
			// checking stops at the first group that matches.
			if (activities != null)
				isDetected = detect(activities);
			if (!isDetected && services != null)
				isDetected = detect(services);
			if (!isDetected && receivers!= null)
				isDetected = detect(receivers);
			if (!isDetected && metaDataKeys!= null)
				isDetected = detect(metaDataKeys);
			if (isDetected) {
				result.setMalware(true);
				result.setMalwareType(AvScanType.ADWARE);
			}
		}			
		return result;
	}

	private boolean detect (PackageItemInfo[] componentList) {
		boolean isDetected = false;
		for (PackageItemInfo tmp_component: componentList) {
			// Locale.US keeps the lowercasing independent of the device locale; for example,
			// "com.AirPush.MainActivity" becomes "com.airpush.mainactivity" and matches
			// "com.airpush.".
			String tmp_name = tmp_component.name.toLowerCase(Locale.US);
			for (String ad_signature : AD_MODULE) {
				if (tmp_name.startsWith(ad_signature)) {
					isDetected = true;
					break;
				}
			}

			if (isDetected) break;
		}

		return isDetected;
	}

	private boolean detect (Set<String> key_set) {
		boolean isDetected = false;
		for (String key : key_set) {
			// A key such as "ADMOB_PUBLISHER_ID" lowercases to "admob_publisher_id" and matches
			// that entry as a prefix.
			String  low_key = key.toLowerCase();
			for (String ad_signature : AD_MODULE) {
				if (low_key.startsWith(ad_signature)) {
					isDetected = true;
					break;
				}
			}

			if (isDetected) break;
		}

		return isDetected;
	}
}
