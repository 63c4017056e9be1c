/*
 * Buffers a call's analysis records in a text file in the app cache's CallLog directory, one JSON
 * object per line, then turns them into an encrypted upload. VE records go through a shared static
 * writer that stays open and unflushed. Writing the AnalyzeAppModel flushes and closes that writer
 * and at once runs processFileToServerFile, so the app record must be the last line written for
 * each call. Processing rebuilds one JSON object, gzips it, encrypts it with NewAESUtil, saves it
 * under a timestamped name and hands that path to the call HTTP kit.
 */
package com.quarovex.freeppmobile.android.call.analyze.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quarovex.freeppmobile.android.call.CallManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.GZipUtils;
import com.quarovex.freeppmobile.android.utility.NewAESUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeUtils {
    /**
     * Resolved once when the class loads, from Freepp.context, so that context must already be set
     * when this class is first used.
     */
    private static final String calllogFileDirPath = Freepp.context.getCacheDir().getAbsolutePath() + "/CallLog/";
    private static final String tempCalllogFilePath = calllogFileDirPath + "call_log";
    private static final String gZipCalllogFilePath = tempCalllogFilePath + ".gz";

    private static final int NO_NETWORK = -1;
    private static final int NETWORK_WIFI = 2;
    private static final int NETWORK_3G = 3;
    private static final String key = "KEY_PLACEHOLDER_";
    private static final String iv = "IV_PLACEHOLDER__";
    /**
     * Shared by both write methods. While it is null, the next write opens the temp file without
     * append, which discards whatever an earlier call left there.
     */
    private static BufferedWriter WRITER = null;


    /**
     * Creates the directory and an empty temp file if they are missing; a failed create is only
     * logged.
     */
    private static void makeSureFileExists() {
        File file = new File(calllogFileDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File file_temp = new File(tempCalllogFilePath);
        if (!file_temp.exists()) {
            try {
                file_temp.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public static void writeAnalyzeVEModelToLocalFile(AnalyzeVEModel model) {
        makeSureFileExists();
        try {
            if (WRITER == null) {
                WRITER = new BufferedWriter(new FileWriter(tempCalllogFilePath));
            }
            // VE lines stay in the buffer until the app record's write flushes and closes the
            // writer. Each record ends with \r\n.
            WRITER.write(model.toJsonObject().toString());
            WRITER.write("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeAnalyzeAppModelToLocalFile(AnalyzeAppModel mode) {
        makeSureFileExists();
        try {
            if (WRITER == null) {
                WRITER = new BufferedWriter(new FileWriter(tempCalllogFilePath));
            }
            WRITER.write(mode.toJsonObject().toString());
            WRITER.write("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally and setting WRITER to null even after an error means the next
            // call's first write reopens, and so truncates, the temp file.
            if (WRITER != null) {
                try {
                    WRITER.flush();
                    WRITER.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            WRITER = null;
        }
        // Processing runs inline on the caller's thread, after the writer is closed so that every
        // buffered line is on disk.
        processFileToServerFile();
    }

    // Reads the temp file from its end: the last line (app data) becomes the root object,
    // the earlier lines (VE data) go into its "statics" array; the result is gzipped, encrypted and uploaded.
    private static void processFileToServerFile() {
        RandomAccessFile raf = null;
        try {
            Log.d("Analyze", "temp file to  calllog file");
            raf = new RandomAccessFile(tempCalllogFilePath, "r");
            long len = raf.length();
            long start = raf.getFilePointer();
            // Scans backward from the last byte; reading a CR or LF makes readLine return the text
            // after it. For the bytes A CR LF B CR LF, offset 5 (LF) yields null at end of file
            // and the extra decrement skips the CR to offset 3. Offset 2 (LF) then yields B as the
            // root object, and at offset 0 the first line, A, goes into statics.
            long nextend = start + len - 1;
            String line;
            raf.seek(nextend);
            int c = -1;
            int lineNum = 1;
            JSONObject appObject = null;
            JSONObject veObject;
            JSONArray staticsJsonArray = new JSONArray();
            // Lines are collected last to first, so the statics array lists VE records newest
            // first. An empty file never enters the loop and leaves appObject null, so putOpt
            // throws into the catch below.
            while (nextend > start) {
                c = raf.read();
                if (c == '\n' || c == '\r') {
                    line = raf.readLine();
                    if (line != null) {
                        Log.d("Analyze", "line num is :" + lineNum + "    file line data : " + line);
                        if (lineNum == 1) {
                            appObject = new JSONObject(line);
                        } else {
                            veObject = new JSONObject(line);
                            staticsJsonArray.put(veObject);
                        }
                        lineNum++;
                    }
                    nextend--;
                }
                nextend--;
                raf.seek(nextend);
                // The first line has no separator before it, so it is read once the scan reaches
                // offset 0.
                if (nextend == 0) {
                    line = raf.readLine();
                    if (line != null) {
                        Log.d("Analyze", "line num is :" + lineNum + "    file line data : " + line);
                        if (lineNum == 1) {
                            appObject = new JSONObject(line);
                        } else {
                            veObject = new JSONObject(line);
                            staticsJsonArray.put(veObject);
                        }
                    }
                }
            }
            JSONObject result = appObject.putOpt("statics", staticsJsonArray);
            Log.d("Analyze", "file line is " + lineNum + "content : " + result.toString());
            writeStringToFile(result.toString(), false);
            GZipUtils.compress(tempCalllogFilePath, true);
            // The encrypted bytes are read from the .gz path, so compress must leave its output
            // there.
            byte[] buffer = NewAESUtil.encryptDatas(key.getBytes(), iv, new FileInputStream(new File(gZipCalllogFilePath)));
            deleteGzipCalllogFile();
            // The saved name is the temp path plus a 14-digit yyyyMMddHHmmss stamp in Locale.US,
            // so each second gives a distinct file name.
            final String analyzeFilePath = tempCalllogFilePath + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            FileOutputStream fos = new FileOutputStream(analyzeFilePath);
            fos.write(buffer, 0, buffer.length);
            fos.flush();
            fos.close();
            sendDataFile(analyzeFilePath);
            Log.d("Analyze", "analyze file ok");
        } catch (Exception e) {
            Log.d("Analyze", "temp file to  callog file an error :" + e);
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    public static void deleteTempFile() {
        File file = new File(tempCalllogFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteGzipCalllogFile() {
        File file = new File(gZipCalllogFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteCalllogFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    private static void writeStringToFile(String content, boolean isAppend) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(tempCalllogFilePath, isAppend);
            writer.write(content);
            writer.write("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("Analyze", "processFileToServerFile an error");
                }
            }
        }
    }

    /**
     * Deletes only regular files directly inside CallLog, including the timestamped upload files;
     * subdirectories and the directory itself are kept.
     */
    public static void clearAllCallLogFile() {
        File file = new File(calllogFileDirPath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File childFile : files) {
                    if (childFile != null && childFile.exists() && childFile.isFile()) {
                        childFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Hands the saved path to the HTTP kit of the CallManager singleton's state machine; the file
     * is not deleted here.
     */
    private static void sendDataFile(String calllogFilePath) {
        Print.d("Analyze", "upload callog file ,calllogfile path:" + calllogFilePath);
        CallManager.getInstance().getCallStateMachine().callHttpKit
                .upload_calllog(calllogFilePath);


    }

    /**
     * Returns a value for the first connected network in the system's list that is mobile (3) or
     * Wi-Fi (2). Connected networks of other types are skipped, and -1 means none matched.
     */
    public static int getNetworkMode() {
        int mode = -1;
        ConnectivityManager cm = (ConnectivityManager) Freepp.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                int type = networkInfo.getType();
                if (ConnectivityManager.TYPE_MOBILE == type) {
                    return NETWORK_3G;
                } else if (ConnectivityManager.TYPE_WIFI == type) {
                    return NETWORK_WIFI;
                }
            }
        }
        return mode;
    }

}
