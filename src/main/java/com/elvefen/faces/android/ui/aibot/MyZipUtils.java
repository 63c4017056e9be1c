/*
 * Walks a folder tree recursively and writes each regular file into one ZipOutputStream, naming
 * each entry by its path relative to the root folder. zipLogFolder opens the archive and closes it
 * when done, and addToZip does the walk.
 */
package com.elvefen.faces.android.ui.aibot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder (the app's log folder) into one zip archive for upload.
 */
public class MyZipUtils {

    /**
     * Zips every file under srcFolder into zipFileName, entries named by their path inside the
     * folder. The archive itself is skipped when it lies inside the folder.
     */
    public static void zipLogFolder(String srcFolder, String zipFileName) throws IOException {
        File folder = new File(srcFolder);
        File zipFile = new File(zipFileName);
        // Creates missing parent folders so that FileOutputStream can open the archive.
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Canonical paths let the archive match even when it is reached through another path
            // spelling. With root "logs" and archive "logs/all.zip", the archive is not added to
            // itself.
            addToZip(zout, folder, "", zipFile.getCanonicalFile());
        }
    }

    private static void addToZip(ZipOutputStream zout, File file, String path, File skip) throws IOException {
        File[] children = file.listFiles();
        // listFiles gives null for a path that is not a readable folder, and then nothing is
        // added, so a missing source yields an empty archive.
        if (children == null) {
            return;
        }
        byte[] buffer = new byte[4096];
        for (File child : children) {
            String name = path + child.getName();
            if (child.isDirectory()) {
                // Folders get no entry of their own. The "/" suffix names children like
                // "sub/x.log", so an empty folder leaves no trace in the archive.
                addToZip(zout, child, name + "/", skip);
            } else if (!child.getCanonicalFile().equals(skip)) {
                zout.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(child)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zout.write(buffer, 0, len);
                    }
                }
                zout.closeEntry();
            }
        }
    }
}
