/*
 * Builds a DefaultAvScanFile of source type ApkInfo from an archive on disk, filling in name,
 * path, package name, version code and modification time. With the Linux or Windows configs,
 * package name and version come from decoding the manifest inside the archive. Otherwise they come
 * from Android's PackageManager through SDKConfig.context, which AndroidAvEngine.init sets. parse
 * returns null when the archive can't be read or a required field is missing.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.content.pm.PackageInfo;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.util.ParseAndroidManifest;
import com.ralsavo.antivirus.sdk.util.SDKConfig;

import java.io.File;
import java.util.jar.JarFile;

public class ApkAvScanFileBuilder {
    private File file;

    public ApkAvScanFileBuilder(File file) {
        this.file = file;
    }

    public AvScanFile parse() throws AvException {
        DefaultAvScanFile avFile = new DefaultAvScanFile(AvScanFile.SourceType.ApkInfo, file);
        String fileName = null;
        String fileAbsolutePath = null;
        String packageName = null;
        String versionCode = null;
        long lastModifiedTime = 0;

        try {
            fileName = file.getName();
            fileAbsolutePath = file.getAbsolutePath();
            if (SDKConfig.configSet == SDKConfig.ConfigSet.ForLinux
                    || SDKConfig.configSet == SDKConfig.ConfigSet.ForWindows) {
                // The JarFile is closed in finally, including when decode fails and parse returns
                // null.
                JarFile jar = new JarFile(file);
                try {
                    ParseAndroidManifest pam = new ParseAndroidManifest();

                    if (pam.decode(jar) == false) {
                        return null;
                    }

                    packageName = pam.getPackageName();

                    versionCode = pam.getVersionCode();
                } finally {
                    jar.close();
                }
            } else {
                // Requires SDKConfig.context to be set before parsing on Android.
                if (SDKConfig.context == null) {
                    throw new AvException(AvErrorType.AV_CONTEXT_SHOULD_NOT_BE_NULL);
                }
                // getPackageArchiveInfo returns null for an archive it cannot parse; dereferencing
                // it then throws, and the catch below turns that into a null result.
                PackageInfo info = SDKConfig.context.getPackageManager().getPackageArchiveInfo(fileAbsolutePath, 0);
                packageName = info.packageName;
                versionCode = String.valueOf(info.versionCode);
            }

            File tmpFile = new File(fileAbsolutePath);

            // lastModifiedTime stays 0 when the file is missing or unreadable.
            if (tmpFile.exists() == true && tmpFile.canRead() == true) {
                lastModifiedTime = tmpFile.lastModified();
            }
        } catch (Exception e) {
            System.out.println("The file : " + fileName + " in " + fileAbsolutePath + " can not be decompressed!!");
            return null;
        }

        // A decoder that yields no package name or version code makes the file unusable, so null
        // is returned instead of a partial result.
        if (fileName == null || fileAbsolutePath == null || packageName == null || versionCode == null) {
            return null;
        }

        avFile.setFileName(fileName);
        avFile.setFilePath(fileAbsolutePath);
        avFile.setPackageName(packageName);
        avFile.setVersionCode(versionCode);
        avFile.setLastModified(lastModifiedTime);

        return avFile;
    }
}
