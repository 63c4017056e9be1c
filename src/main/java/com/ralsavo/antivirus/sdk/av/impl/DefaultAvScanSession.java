package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvResultSet;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.utility.Util;

import java.util.List;

/**
 * The scan starts on its own thread as soon as the object is built. Callers poll the counters and
 * results while the worker fills them in.
 */
public class DefaultAvScanSession implements AvScanSession, Runnable {

	private Long							sid;
	
	private AbstractAvEngine				avEngine;
	private List<AvScanFile>				avFiles;
	private final int						allFileCount;
	private volatile int					scannedFileCount;
	private volatile boolean				canceled;

	private DefaultAvResultSet dfAvResultSet;

	private Thread worker;

	public DefaultAvScanSession(AbstractAvEngine avEngine, List<AvScanFile> avFiles) throws AvException {
		this.avEngine = avEngine;
		this.avFiles = avFiles;
		// The total is fixed here. If the list changes after construction, the loop still stops at
		// this count.
		this.allFileCount = avFiles.size();
		this.scannedFileCount = 0;
		this.canceled = false;
		this.dfAvResultSet = new DefaultAvResultSet(Util.getTimeStamp());

		this.worker = new Thread(this);
		// Setting the priority is only a hint to the scheduler.
		this.worker.setPriority(Thread.MAX_PRIORITY);
		this.worker.start();
	}

	@Override
	public boolean cancelScan() {
		// The loop checks this flag before each file, so a file already in scanIt runs to
		// completion. interrupt only matters if scanIt reacts to interruption.
		this.canceled = true;
		this.worker.interrupt();
		return this.canceled;
	}

	@Override
	public int getAllFileCount() {
		return this.allFileCount;
	}

	public AvResultSet getAllFileResult() {
		return this.dfAvResultSet;
	}

	@Override
	public int getScannedFileCount() {
		return this.scannedFileCount;
	}

	@Override
	public List<AvResult> getScannedFileResult() {
		return this.dfAvResultSet.getResultList();
	}

	@Override
	public void run() {
		try{
		this.sid = avEngine.registerScanSessionId();

		this.scannedFileCount = 0;
		// scannedFileCount is both the loop index and the progress value that readers see. It is
		// incremented only after the result is stored, so the count never runs ahead of the
		// results. A file whose scan throws gets the clean result that scanIt gives a failed
		// scan, and the loop goes on to the next file.
		while (this.scannedFileCount < this.allFileCount && this.canceled == false) {
			AvScanFile avFile = this.avFiles.get(this.scannedFileCount);
			AvResult avResult;
			try {
				avResult = avEngine.scanIt(avFile);
			} catch (Exception e) {
				e.printStackTrace();
				avResult = new DefaultAvResult(avFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);
			}
			this.dfAvResultSet.addScanResult(avResult);
			this.scannedFileCount++;
		}

		avEngine.unregisterScanSessionId(this.sid);


                    // The user cache is written only in this config set, and only if it was
                    // changed, and then the change flag is cleared.
                    if(SDKConfig.configSet == SDKConfig.ConfigSet.ForAndroidRaw) {
                        if (SDKConfig.userCache.getChange()) {
                            SDKConfig.userCache.writeCacheToFile();
                            SDKConfig.userCache.setChange(false);
                        }
                    }

		}catch(AvException e){e.printStackTrace();}

	}
}
