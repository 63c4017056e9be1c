/*
 * Builds a DefaultAvScanFile for an installed package from its PackageInfo. It takes the APK path
 * from applicationInfo.publicSourceDir, then the package name, the version code and the APK file's
 * modification time. The constructor only stores the PackageInfo, and parse does all the work,
 * giving a new scan file on each call.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.content.pm.PackageInfo;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvScanFile;

import java.io.File;

public class PkgInfoAvScanFileBuilder {	
	private PackageInfo packageInfo;

	public PkgInfoAvScanFileBuilder (PackageInfo pkgInfo) {
		packageInfo = pkgInfo;
	}

	public AvScanFile parse() throws AvException {
		DefaultAvScanFile info = new DefaultAvScanFile(AvScanFile.SourceType.PackageInfo, this.packageInfo);

		String apk_path = this.packageInfo.applicationInfo.publicSourceDir;
		String pkg_name = this.packageInfo.packageName;
		String verCode = String.valueOf(this.packageInfo.versionCode);

		String name ;
		// The name is the last path segment without ".apk"; for example, "/data/app/x/base.apk"
		// gives "/base.apk", then "base.apk", then "base". The replace removes every ".apk" in the
		// name, not only a trailing one.
		int index = apk_path.lastIndexOf('/');		
		//extract file name
		if (index == -1)
			name = apk_path.substring(0);
		else
			name = apk_path.substring(index).replace("/", "");
	
		name = name.replace(".apk", "");

		// The timestamp stays 0 when the APK is missing or unreadable, so 0 stands for an unknown
		// modification time.
		long timestamp = 0;
		File file = new File(apk_path);
		if (file.exists() && file.canRead()) {
			timestamp = file.lastModified();
		}

		if (name != null && apk_path != null && pkg_name != null && verCode != null) {
			info.setFileName(name);
			info.setFilePath(apk_path);
			info.setPackageName(pkg_name);
			info.setVersionCode(verCode);	
			info.setLastModified(timestamp);
			return info;
		}		
		return null;
	}

}
