/*
 * Appends timestamped lines to a per-day file under FreePP/log on external storage and echoes each
 * line through Print. The public log methods format a line and pass its bytes to log(byte[]),
 * which calls intialize to open or roll over the day's file in append mode, then writes while
 * holding both the in-process fair lock and an exclusive channel FileLock. The first open of a
 * day's file also starts a background sweep of old files. The stream, flag and lock are static,
 * shared by every caller in the process.
 */
package com.elvefen.faces.android.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * File system log.
 * Make sure the write permission had been granted before calling {@link FileLog#intialize()}.
 */

public class FileLog {

    private static final String TAG = "FileLog";

    private static final ReentrantLock m_lock = new ReentrantLock(true);

    private static final String LOG_DIRECTOR = Environment.getExternalStorageDirectory().getPath() + "/FreePP/log/";

    //save log for three days.
    private static final long EXPIRED_TIME = 3 * 24 * 60 * 60 * 1000;
    private static final long DAY_OF_MILLISECONDS = 24 * 60 * 60 * 1000;

    private static FileOutputStream m_systemLog = null;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter for line
     * timestamps.
     */
    private static final ThreadLocal<DateFormat> m_formatter = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
    };

    /**
     * Starts true so the first write opens the file; it turns false only when no stream is
     * available or a write fails, and then log(byte[]) stops reopening.
     */
    private static boolean m_intialized = true;

    /**
     * initialize the file system log
     *
     */
    private static void intialize() throws IOException {
        m_lock.lock();
        try {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.getDefault());
            // The name is today's date as yyyy-MM-dd plus .log, so the first write after midnight
            // resolves to, and opens, a new file.
            File file = new File(LOG_DIRECTOR + format.format(
                    System.currentTimeMillis()) + ".log");
            if (!file.exists()) {
                deleteOlderLogFile(format);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // The new stream is opened before the old one is closed, so a rollover never leaves
            // m_systemLog null; if opening throws, the old stream stays in place.
            FileOutputStream previous = m_systemLog;
            m_systemLog = new FileOutputStream(file, true);
            safeClose(previous);
            m_intialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m_lock.unlock();
        }
    }

    /**
     * Delete the expired log file
     *
     * @param format Date form
     */
    private static void deleteOlderLogFile(final DateFormat format) {
        // The sweep runs on its own low-priority thread so the writer does not wait on the
        // directory listing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(
                        Environment.getExternalStorageDirectory().getPath()
                                + "/FreePP/log/");
                if (!file.exists()) {
                    Print.i(TAG, "LogFileDirect was not exists.");
                    return;
                }

                File[] files = file.listFiles();
                if (files == null) {
                    return;
                }

                long nowTime = System.currentTimeMillis();
                for (File logFile : files) {
                    String name = logFile.getName();
                    Print.i(TAG, "name = " + name);
                    // Names with no dot, or whose only dot is the first character, fall to the
                    // else branch and are deleted, as are names that fail to parse.
                    int pos = name.lastIndexOf('.');
                    if (pos > 0) {
                        String dateName = name.substring(0, pos);
                        try {
                            long fileLastTime = format.parse(dateName).getTime();
                            // Math.abs also removes files dated more than three days ahead. E.g. a
                            // file dated four days back gives at least 345,600,000 ms, above the
                            // 259,200,000 ms limit, so it is deleted; one dated two days back
                            // stays.
                            if (Math.abs(nowTime - fileLastTime)
                                    > EXPIRED_TIME) {
                                Print.w(TAG, "file log " + name
                                        + " was expired, so delete.");
                                logFile.delete();
                            }
                        } catch (Exception e) {
                            Print.w(TAG, "Parse old file log ", e);
                            logFile.delete();
                        }
                    } else {
                        logFile.delete();
                    }
                }
            }
        });
        thread.setName("Delete_Old_Log_File");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void log(String tag, Object msg) {
        String data = String.valueOf(msg);
        log(String.format(Locale.US,"[%s] (%s): %s\n",m_formatter.get().format(new Date()),tag,data).getBytes());
        Print.i(tag, data);
    }

    public static void log_w(String tag, String msg) {
        log(String.format(Locale.US,"[%s] (%s): %s\n",m_formatter.get().format(new Date()),tag,msg).getBytes());
        Print.w(tag, msg);
    }

    public static void log_w(String tag, String msg, Throwable tr) {
        log(String.format(Locale.US,"[%s] (%s): %s\n",m_formatter.get().format(new Date()),tag,msg).getBytes());
        Print.w(tag, msg, tr);
    }

    public static void log_e(String tag, String msg, Throwable tr) {
        log(String.format(Locale.US,"[%s] (%s): %s\n",m_formatter.get().format(new Date()),tag,msg + '\n'
                + getStackTraceString(tr)).getBytes());
        Print.e(tag, msg, tr);
    }

    /**
     * Returns an empty string for null; if any throwable in the cause chain is an
     * UnknownHostException, only that class name is returned instead of the full trace.
     */
    private static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "UnknownHostException";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * While m_intialized is true the file is reopened on every write, closing the previous
     * stream; this also rolls over to the new day's file.
     */
    private static void log(byte[] data) {
        if (m_intialized) {
            try {
                intialize();
            } catch (Exception e) {
                Print.w(TAG, "Intialize FileLog failed", e);
            }
        }

        // Once no stream exists, the flag goes false and this and every later call return here
        // without writing, because intialize, which sets it true, is no longer called.
        if (m_systemLog == null) {
            m_intialized = false;
            return;
        }

        FileLock fl = null;
        m_lock.lock();
        try {
            // Blocks until no other process holds a lock on the file; released in finally even
            // when the write fails.
            fl = m_systemLog.getChannel().lock();
            if (m_systemLog == null) {
                m_intialized = false;
                return;
            }
            m_systemLog.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            close();
        } finally {
            if (fl != null) {
                try {
                    fl.release();
                } catch (IOException e) {
                }
            }
            m_lock.unlock();
        }
    }

    private static void close() {
        m_intialized = false;
        safeClose(m_systemLog);
        m_systemLog = null;
    }

    private static void safeClose(FileOutputStream fos) {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
