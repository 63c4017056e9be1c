/*
 * Builds a scan descriptor for a file handled as non-APK, filling in its name, full path and
 * modification time from the path given at construction.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvScanFile;

import java.io.File;

public class FileInfoAvScanFileBuilder
{
    private String path;
    
    public FileInfoAvScanFileBuilder(final String path) {
        super();
        this.path = path;
    }
    
    public AvScanFile parse() throws AvException {
        final DefaultAvScanFile defaultAvScanFile = new DefaultAvScanFile(AvScanFile.SourceType.NonApkInfo, this.path);
        // The file name is the text after the last slash, e.g. /sdcard/doc/a.txt gives a.txt,
        // while a path without one keeps the whole string.
        int lastIndex = this.path.lastIndexOf(47);
        if (lastIndex == -1) {
            lastIndex = 0;
        }
        final String fileName = this.path.substring(lastIndex).replace("/", "");
        final String path = this.path;
        final File file = new File(path);
        long lastModified = 0L;
        // lastModified stays 0 when the file is missing or unreadable.
        if (file.exists() && file.canRead()) {
            lastModified = file.lastModified();
        }
        if (fileName == null || path == null) {
            return null;
        }
        defaultAvScanFile.setFileName(fileName);
        defaultAvScanFile.setFilePath(path);
        defaultAvScanFile.setLastModified(lastModified);
        return defaultAvScanFile;
    }
}
