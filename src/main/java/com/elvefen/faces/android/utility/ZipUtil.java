/*
 * Extracts every entry of a zip archive into a freshly emptied folder, and packs a single file
 * into a new one-entry zip archive. unzipFile builds each output path from the folder path and the
 * entry name. It then asks isInsideDir to compare canonical paths before anything is written, and
 * throws ZipException at the first entry that resolves outside the target. zipFile reports each
 * failure by returning null instead of throwing.
 */
package com.elvefen.faces.android.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final String TAG = ZipUtil.class.getSimpleName();
    
    /**
     * Whatever the folder held before is deleted first, so afterwards it holds only the archive's
     * contents; entries already written stay in place if a later entry fails.
     */
    public static void unzipFile(File zipFile, String folderPath) throws ZipException, IOException {
        Print.d(TAG, "upZipFile, folderPath=" + folderPath);
        File desDir = new File(folderPath);
        FileUtil.deleteFile(desDir);
        desDir.mkdirs();
        
        final int BUFF_SIZE = 1024 * 50;
        byte buffer[] = new byte[BUFF_SIZE];
        ZipFile zf = new ZipFile(zipFile);
        // The destination is resolved to canonical form once, with "." and ".." removed and links
        // followed, so every entry is compared against the same path.
        String desDirPath = desDir.getCanonicalPath();

        try {
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());

            InputStream in = zf.getInputStream(entry);
            String str = String.format("%s%s%s", folderPath, File.separator, entry.getName());
            // The zip reader has already decoded the entry name, so it is used as is; the check
            // below runs on that name.
            Print.d(TAG, "upZipFile, Decompression_file=" + str);;

            File desFile = new File(str);
            // An entry named "../x" under folder "/d/out" resolves to "/d/x", which lacks the
            // "/d/out/" prefix, so extraction stops here; the finally block still closes the
            // archive.
            if (!isInsideDir(desDirPath, desFile)) {
                in.close();
                throw new ZipException("Entry is outside of the target dir: " + entry.getName());
            }
            desFile.delete();

            File fileParentDir = desFile.getParentFile();
            if (!fileParentDir.exists()) {
                fileParentDir.mkdirs();
            }

            // A name ending in the separator, such as a folder entry "img/", becomes a directory;
            // any other name becomes an empty file that the copy loop below fills.
            if (str.lastIndexOf(File.separator) == str.length() - 1) {
                desFile.mkdir();
            } else {
                desFile.createNewFile();
            }

            if (!desFile.isDirectory()) {
                OutputStream out = new FileOutputStream(desFile);

                int realLength;

                // read returns -1 at the end of the entry, which ends the copy.
                while ((realLength = in.read(buffer)) > 0) {
                    out.write(buffer, 0, realLength);
                }

                out.close();
            }
            else {
                Print.d(TAG, "[Folder]" + desFile.getAbsolutePath());
            }

            in.close();
        }
        } finally {
            zf.close();
        }
    }

    /**
     * Appending the separator before the prefix test keeps a sibling such as "/d/outX" from
     * passing as inside "/d/out"; the directory itself also counts as inside.
     */
    private static boolean isInsideDir(String dirPath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Returns the destination file holding one entry named after the source file. Returns null
     * when either argument is null, the source is missing, the destination cannot be created or
     * any read or write fails. An existing destination is overwritten.
     */
    public static File zipFile(File srcFile, String destPathFileName) {
        File destFile = null;

        if (srcFile == null || destPathFileName == null) {
            return null;
        }

        if (!srcFile.exists()) {
            return null;
        }

        destFile = new File(destPathFileName);
        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }

        FileOutputStream fout = null;
        ZipOutputStream zout = null;
        FileInputStream in = null;
        try {
            fout = new FileOutputStream(destFile);
            zout = new ZipOutputStream(fout);
            in = new FileInputStream(srcFile);
            zout.putNextEntry(new ZipEntry(srcFile.getName()));
            int len = 0;
            byte[] buffer = new byte[4096];

            while ((len = in.read(buffer)) > 0) {
                zout.write(buffer, 0, len);
            }

            zout.closeEntry();
        } catch (Exception e) {
            return null;
        } finally {
            // Closing the zip stream writes the archive's central directory, without which the
            // file is not a readable zip; a failure while closing is only logged, and the file is
            // still returned.
            try {
                if (zout != null) {
                    zout.close();
                }

                if (fout != null) {
                    fout.close();
                }

                if (in != null) {
                    in.close();
                }

            } catch (Exception e) {
                Print.w(TAG, "close Stream Exception", e);
            }
        }

        return destFile;
    }
}
