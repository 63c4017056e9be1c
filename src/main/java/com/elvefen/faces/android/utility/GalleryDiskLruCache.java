/*
 * Keeps cache entries as plain files and uses their modification times as the order of use. get
 * opens every value file of a key and stamps each with the current time; open's trimToSize then
 * deletes the files with the oldest stamps until the directory fits maxSize. Size is checked only
 * when the cache is opened, so the directory can hold more than maxSize between openings. A
 * Snapshot only carries the opened streams, and the caller closes them.
 */
package com.elvefen.faces.android.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The gallery's disk cache of decoded thumbnails: a directory with one file per entry value,
 * named "key.index". Reads hand out FileInputStreams (GalleryAsyncImageLoader decodes from their
 * file descriptor). Reading an entry marks it as recently used; when the directory holds more than
 * maxSize bytes, opening it drops the least recently used files first.
 */
public final class GalleryDiskLruCache {
    private final File directory;
    private final int valueCount;
    /**
     * In bytes, counted over every file in the directory.
     */
    private final long maxSize;

    private GalleryDiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory (made if missing). appVersion is kept for the callers' sake:
     * this format has one version.
     */
    public static GalleryDiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // Checked before the disk is touched, so bad arguments make no directory.
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot make " + directory);
        }
        GalleryDiskLruCache cache = new GalleryDiskLruCache(directory, valueCount, maxSize);
        cache.trimToSize();
        return cache;
    }

    private File file(String key, int index) {
        // Value i of a key lives in "key.i": key "a" with two values uses "a.0" and "a.1".
        return new File(directory, key + "." + index);
    }

    /** The entry of key, or null when some of its values are not on disk. */
    public synchronized Snapshot get(String key) throws IOException {
        InputStream[] ins = new InputStream[valueCount];
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            File f = file(key, i);
            // An entry counts only when all its values exist. The streams already opened for lower
            // indexes are closed before null is returned.
            if (!f.isFile()) {
                for (int j = 0; j < i; j++) {
                    ins[j].close();
                }
                return null;
            }
            // Stamped before the file is opened; this time is what trimToSize sorts by.
            f.setLastModified(now);
            ins[i] = new FileInputStream(f);
        }
        return new Snapshot(ins);
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        // listFiles gives null when the directory can't be listed; then nothing is deleted.
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        java.util.Arrays.sort(files, new java.util.Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes oldest first until the total fits. With maxSize 100 and files of 60, 30 and 40
        // bytes from oldest to newest, the total is 130; deleting the 60-byte file leaves 70, and
        // the loop stops. A key can lose only some of its value files, and get then treats the
        // whole entry as missing.
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    /** The values of one entry, as streams the caller reads and closes. */
    public static final class Snapshot {
        private final InputStream[] ins;

        Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            // index runs from 0 to valueCount - 1. Every call returns the same stream, so each
            // value can be read through once.
            return ins[index];
        }
    }
}
