/*
 * Appends timestamped text lines to a per-day log file under LOG_DIRECTOR and mirrors each line to
 * Print. Every public log call formats "[MM-dd HH:mm:ss.SSS] (tag): message" and passes the bytes
 * to log(byte[]). While m_intialized is true, log(byte[]) reopens today's file through intialize
 * before each write. Writes are serialized within the process by the fair m_lock and across
 * processes by a FileLock on the file channel. Creating a new day's file starts a background
 * thread that removes old files.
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

public class TokenFileLog {

	private final static String TAG = "TokenFileLog";
	
	private final static ReentrantLock m_lock = new ReentrantLock(true);
	/**
	 * Three days in milliseconds; a file whose name-date differs from now by more than this is
	 * deleted.
	 */
	private final static long EXPIRED_TIME = 259200000L;
	private final static long DAY_OF_MILLISECONDS = 86400000;
	private final static String LOG_DIRECTOR = Environment.getExternalStorageDirectory().getPath() + "/FreePP/token_log/";
	private static FileOutputStream m_systemLog = null;
	/**
	 * One formatter per thread, because SimpleDateFormat is not thread-safe.
	 */
	private static final ThreadLocal<DateFormat> m_formatter = new ThreadLocal<DateFormat>() {
		
		@Override
		protected DateFormat initialValue()
		{
			return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
		}
	};
	/**
	 * While true, each write reopens the file. close() and a missing stream set it false, and
	 * nothing here sets it back, so file output then stops while Print output goes on.
	 */
	private static boolean m_intialized = true;
	
	private static void intialize() throws IOException
	{
		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// The name is the current date as yyyy-MM-dd plus ".log", so the target file changes
			// when the day changes.
			File logFile = new File(LOG_DIRECTOR + sdf.format(System.currentTimeMillis()) + ".log");
			if (!logFile.exists()) {
				deleteOlderLogFile(sdf);
				logFile.getParentFile().mkdirs();
				logFile.createNewFile();
			}
			// Opened in append mode. The old stream is closed and replaced under m_lock, so a
			// write already holding the lock finishes on its stream first.
			FileOutputStream stream = new FileOutputStream(logFile, true);
			m_lock.lock();
			try {
				safeClose(m_systemLog);
				m_systemLog = stream;
			} finally {
				m_lock.unlock();
			}
			m_intialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void deleteOlderLogFile(final DateFormat date) {
		Thread mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				File logFileDirect = new File(Environment.getExternalStorageDirectory().getPath() + "/FreePP/token_log/");
				if (!logFileDirect.exists()) {
					Print.i(TAG, "LogFileDirect was not exists.");
					return;
				} else {
					File[] logFileList = logFileDirect.listFiles();
					if (null != logFileList) {
						long time = System.currentTimeMillis();
						for (File dateFile : logFileList) {
							String fileName = dateFile.getName();
							Print.i(TAG, "name = " + fileName);
							// A file is kept only if the part of its name before the last dot
							// parses with the yyyy-MM-dd format and lies within EXPIRED_TIME of
							// now in either direction. Names with no dot, names starting with a
							// dot and names that fail to parse are deleted.
							int index = fileName.lastIndexOf('.');
							if (index > 0) {
								String fileFormatName = fileName.substring(0, index);
								// check this file if it expired
								try {
									if (Math.abs(time - date.parse(fileFormatName).getTime()) > EXPIRED_TIME) {
										Print.w(TAG, "file log " + fileName + " was expired, so delete.");
										dateFile.delete();
									}
								} catch (Exception e) {
									Print.w(TAG, "Parse old file log ", e);
									dateFile.delete();
								}
							} else {
								dateFile.delete();
							}
						}
					}
				}
			}
		});
		mThread.setName("Delete_Old_Log_File");
		mThread.setPriority(Thread.MIN_PRIORITY);
		mThread.start();
	}
	
	public static void log(String tag,Object msg){
		String str = String.valueOf(msg);
		log(
				String.format(
						Locale.US,
						"[%s] (%s): %s\n", 
						m_formatter.get().format(new Date()), 
						tag, 
						str
				).getBytes()
		);
		Print.i(tag, str);
	}
	
	public static void log_w(String tag,String msg){
		log(
				String.format(
						Locale.US,
						"[%s] (%s): %s\n", 
						m_formatter.get().format(new Date()), 
						tag, 
						msg
				).getBytes()
		);
		Print.w(tag, msg);
	}
	
	public static void log_w(String tag,String msg,Throwable tr){
		log(
				String.format(
						Locale.US,
						"[%s] (%s): %s\n", 
						m_formatter.get().format(new Date()), 
						tag, 
						msg
				).getBytes()
		);
		Print.w(tag, msg, tr);
	}
	
	public static void log_e(String tag,String msg,Throwable tr){
		log(
				String.format(
						Locale.US,
						"[%s] (%s): %s\n", 
						m_formatter.get().format(new Date()), 
						tag, 
						msg + "\n" + getStackTraceString(tr)
				).getBytes()
		);
		Print.e(tag, msg,tr);
	}
	
	/**
	 * If any throwable in the cause chain is an UnknownHostException, the whole trace is replaced
	 * by that word; otherwise the full printed trace of tr is returned, and a null tr gives an
	 * empty string.
	 */
	private static String getStackTraceString(Throwable tr) {
		if(null == tr){
			return "";
		}
		
		Throwable mTr = tr;
		while(mTr != null){
			if(mTr instanceof UnknownHostException){
				return "UnknownHostException";
			}
			mTr= mTr.getCause();
		}

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
	
	private static void log(byte[] log) {
		
		if (m_intialized) {
			try {
				intialize();
			} catch (Exception e) {
				Print.w(TAG, "Intialize FileLog failed", e);
			}
		}
		
		if (m_systemLog == null) {
			m_intialized = false;
			return;
		}
		
		FileLock lock = null;
		m_lock.lock();
		try {
			try {
				// Takes an exclusive lock on the whole file against other processes, held only for
				// this write and released in finally.
				lock = m_systemLog.getChannel().lock();
				if (m_systemLog == null) {
					m_intialized = false;
					return;
				}
				m_systemLog.write(log);
			} catch (Exception e) {
		    	e.printStackTrace();
		    	// Any write failure closes the stream and turns file logging off.
		    	close();
		    } finally { 		    				
		    	try{
		    		if (lock != null) { 
		    			lock.release();
		    		}
	    		} catch(IOException ioe){
	    		}
				
			} 
		} finally {
			m_lock.unlock();
		}
	}
	
	private static void close(){
		m_intialized = false;
		safeClose(m_systemLog);
		m_systemLog = null;
	}

	private static void safeClose(FileOutputStream in){
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
