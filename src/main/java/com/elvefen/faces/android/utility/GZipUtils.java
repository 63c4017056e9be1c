/*
 * Gzip-compresses and decompresses byte arrays, files and streams. Every overload ends in one of
 * the stream methods, which copy data in 1024-byte chunks. The byte-array versions wrap in-memory
 * streams around them. The file and path versions write a sibling file with the .gz suffix added
 * or removed, and delete the source unless delete is false.
 */
package com.elvefen.faces.android.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {

    public static final int    BUFFER = 1024;
    public static final String EXT    = ".gz";


    public static byte[] compress(byte[] data) throws Exception {

        ByteArrayInputStream srcStream = new ByteArrayInputStream(data);
        ByteArrayOutputStream destStream = new ByteArrayOutputStream();

        compress(srcStream, destStream);

        // Read only after compress returns, because closing the gzip stream there writes the
        // trailer; bytes taken earlier would be incomplete.
        byte[] ret = destStream.toByteArray();

        destStream.flush();
        destStream.close();
        srcStream.close();

        return ret;

    }


    public static void compress(File file) throws Exception {

        compress(file, true);

    }


    public static void compress(File file, boolean delete) throws Exception {

        FileInputStream srcStream = new FileInputStream(file);
        // Output goes beside the input, so photo.jpg becomes photo.jpg.gz.
        FileOutputStream destStream = new FileOutputStream(file.getPath() + EXT);

        compress(srcStream, destStream);
        srcStream.close();
        destStream.flush();
        destStream.close();
        if (delete) {
            // The source is deleted only after the compressed copy is written and closed; the
            // one-argument overloads pass true.
            file.delete();
        }

    }


    /**
     * Closing the GZIPOutputStream also closes destStream, while srcStream stays open for the
     * caller to close.
     */
    public static void compress(InputStream srcStream, OutputStream destStream) throws Exception {

        GZIPOutputStream gzipStream = new GZIPOutputStream(destStream);
        byte[] b = new byte[BUFFER];
        int n = 0;

        while ((n = srcStream.read(b, 0, b.length)) != -1) {

            gzipStream.write(b, 0, n);

        }
        gzipStream.flush();
        gzipStream.close();

    }


    public static void compress(String path) throws Exception {

        compress(path, true);

    }


    public static void compress(String path, boolean delete) throws Exception {

        File file = new File(path);

        compress(file, delete);

    }


    public static byte[] decompress(byte[] data) throws Exception {

        ByteArrayInputStream srcStream = new ByteArrayInputStream(data);
        ByteArrayOutputStream destStream = new ByteArrayOutputStream();

        decompress(srcStream, destStream);

        byte[] ret = destStream.toByteArray();

        destStream.flush();
        destStream.close();
        srcStream.close();

        return ret;

    }


    public static void decompress(File file) throws Exception {

        decompress(file, true);

    }


    public static void decompress(File file, boolean delete) throws Exception {

        FileInputStream srcStream = new FileInputStream(file);
        // String.replace strips every .gz in the path, not only the suffix; archive.gz becomes
        // archive.
        FileOutputStream destStream = new FileOutputStream(file.getPath().replace(EXT, ""));

        decompress(srcStream, destStream);

        srcStream.close();
        destStream.flush();
        destStream.close();

        if (delete) {
            file.delete();
        }

    }


    /**
     * Closing the GZIPInputStream also closes srcStream, and destStream is left open for the
     * caller. If the input is not gzip data, the GZIPInputStream constructor throws before
     * anything is written.
     */
    public static void decompress(InputStream srcStream, OutputStream destStream) throws Exception {

        GZIPInputStream gzipStream = new GZIPInputStream(srcStream);
        byte[] b = new byte[BUFFER];
        int n = 0;

        while ((n = gzipStream.read(b, 0, b.length)) != -1) {

            destStream.write(b, 0, n);

        }

        gzipStream.close();

    }


    public static void decompress(String path) throws Exception {

        decompress(path, true);

    }


    public static void decompress(String path, boolean delete) throws Exception {

        File file = new File(path);

        decompress(file, delete);

    }

}
