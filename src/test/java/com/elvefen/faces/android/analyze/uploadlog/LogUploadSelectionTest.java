/*
 * Drives the log upload on a temporary folder: the test subclass lists every file in the folder as
 * an item and records whatever reaches the upload step. Compression is real gzip, encryption
 * returns each file unchanged, and a min-heap filter keeps a given number of items. The sent files
 * are then gunzipped and compared by name with their expected text.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log upload (UploadFileUtil as UploadLogUtil drives it): the newest day logs are picked by the
 * min-heap filter, gzipped and handed to the uploader. Encryption is left as it is here.
 */
public class LogUploadSelectionTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final List<FileItem> sent = new ArrayList<>();

    private UploadFileUtil<FileItem> uploader(int count) {
        // Overrides the two package-private steps, so the test has to live in the uploader's
        // package.
        UploadFileUtil<FileItem> u = new UploadFileUtil<FileItem>() {
            @Override
            List<FileItem> findFiles(String path) {
                List<FileItem> items = new ArrayList<>();
                // Takes every file in the folder; listFiles returns null if the folder is missing,
                // which would throw here.
                for (File f : new File(path).listFiles()) {
                    items.add(new FileItem(f));
                }
                return items;
            }

            @Override
            void uploadFiles(List<FileItem> fileList) {
                sent.addAll(fileList);
            }
        };
        u.compressBehavior = new GzipCompress();
        u.encryptBeheavior = file -> file;
        u.filterBeheavior = new MinHeapFilter<FileItem>(count);
        u.filePath = dir.getRoot().getPath();
        return u;
    }

    private void log(String day) throws Exception {
        Files.write(new File(dir.getRoot(), day + ".log").toPath(), ("log of " + day).getBytes(StandardCharsets.UTF_8));
    }

    private static String gunzip(File f) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /**
     * A TreeMap keyed by file name makes the comparison independent of the order the uploader sent
     * files in.
     */
    private TreeMap<String, String> sentContents() throws Exception {
        TreeMap<String, String> byName = new TreeMap<>();
        for (FileItem item : sent) {
            byName.put(item.getFile().getName(), gunzip(item.getFile()));
        }
        return byName;
    }

    @Test
    public void theNewestLogsAreSentGzipped() throws Exception {
        // Written out of order, so only the filter's ordering, not creation order, can pick the
        // two names that sort last.
        for (String day : new String[] {"2020-01-03", "2020-01-05", "2020-01-01", "2020-01-04", "2020-01-02"}) {
            log(day);
        }
        uploader(2).uploadFilesToServer();
        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("2020-01-04.log.gz", "log of 2020-01-04");
        expected.put("2020-01-05.log.gz", "log of 2020-01-05");
        assertEquals(expected, sentContents());
    }

    @Test
    public void fewerLogsThanTheLimitAreAllSent() throws Exception {
        log("2020-02-01");
        uploader(2).uploadFilesToServer();
        // With one file and a limit of two, the filter keeps the single file and it is still
        // gzipped.
        assertEquals("{2020-02-01.log.gz=log of 2020-02-01}", sentContents().toString());
    }
}
