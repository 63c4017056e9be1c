/*
 * Base engine that picks a signature database for the configured platform, walks folders for APK
 * or ZIP files, and runs each file through a chain of scanners. A synchronized state machine
 * (engineState, changed only through setEngineState) keeps signature loading, updating and
 * scanning from overlapping. registerScanSessionId and unregisterScanSessionId hold the engine in
 * SCANNING while any session is open. scanIt keeps the most severe result, drops types the filter
 * excludes, and in raw Android mode reuses and refills a per-file cache. Subclasses supply init
 * and the system and SD card scans.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.text.TextUtils;

import com.ralsavo.antivirus.sdk.av.AvEngine;
import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvModule;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvResultSet;
import com.ralsavo.antivirus.sdk.av.AvScanExclusion;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanFileFactory;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanTypeFilter;
import com.ralsavo.antivirus.sdk.av.AvScanner;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB.QueryType;
import com.ralsavo.antivirus.sdk.av.impl.scanner.AdScanner;
import com.ralsavo.antivirus.sdk.av.impl.scanner.CIQScanner;
import com.ralsavo.antivirus.sdk.av.impl.scanner.DexInfoScanner;
import com.ralsavo.antivirus.sdk.av.impl.scanner.DexPatternScanner;
import com.ralsavo.antivirus.sdk.av.impl.scanner.GenericScanner;
import com.ralsavo.antivirus.sdk.av.impl.scanner.SuspiciousScanner;
import com.ralsavo.antivirus.sdk.cipher.DEX;
import com.ralsavo.antivirus.sdk.cipher.HEX;
import com.ralsavo.antivirus.sdk.cipher.MD5;
import com.ralsavo.antivirus.sdk.cipher.SHA1;
import com.ralsavo.antivirus.sdk.cipher.SIGNATURE;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.antivirus.sdk.util.SDKConfig.ConfigSet;
import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * AvEngine abstract class for encapsulating common methods
 */
public abstract class AbstractAvEngine implements AvEngine {
	/** 引擎狀態 */
	protected enum EngineState {
		/**
		 * Legal moves between these states are defined only in setEngineState; every guarded
		 * operation checks or changes them there.
		 */
		START, INITIALIZED, SIG_LOADING, SIG_LOADED, SIG_UPDATING, SCANNING
	}

	/** ScannerType */
	public enum ScannerType {
		/**
		 * Chooses which scanner createAvScanner builds; scanIt also records it on a result when
		 * that scanner produced the winning verdict.
		 */
		ADWARE_TYPE, CIQ_TYPE, DEXINFO_TYPE, DEXPATTERN_TYPE, GENERIC_TYPE, SUSPICIOUS_TYPE
	}

	/** 引擎狀態，隨時記錄目前狀態，以便在MT時，能有效阻止不安全的操作 */
	protected EngineState engineState = EngineState.START;

	/** 系統對不同惡意程式種類的過濾器，可篩選系統所要回報的惡意程式種類 */
	protected AvScanTypeFilter avScanTypeFilter = new DefaultAvScanTypeFilter();

	/** 系統對不同檔案排除條件的過濾器，可排除來源為官方市集(google play、kindle等)的程式 */
	protected AvScanExclusion avScanExclusion = new DefaultAvScanExclusion();

	/** 引擎MT掃描時，產生sessionID基準值，必須為static類別 */
	protected static long sessionID = System.currentTimeMillis();

	/** 根據不同產品版本，使用不同的去Access病毒碼資料庫 */
	protected AvSignatureDB avSignatureDB = null;

	/** 依據AvScanType篩選出的ApkFileFilter，用於folder/db中的apk路徑選取 */
	protected FileFilter fileFilter;

	/** 是否為Quick Scan */
	protected boolean quickScan;

	/** 是否使用Cloud Scan */
	protected boolean cloudScan;

	/** 目前註冊中的sessionID表，用於控制目前狀態與存取AvScanSession */
	protected List<Long> sessionIDList;

	/**
	 * Constructor initialize the avSignatureDB interface which depend on product.
	 */
	public AbstractAvEngine() throws AvException {
		super();
		// Any other configSet leaves avSignatureDB null.
		if ((SDKConfig.configSet == ConfigSet.ForAndroidRaw)
				|| (SDKConfig.configSet == ConfigSet.ForTestCase)) {
			avSignatureDB = new DefaultAvSignatureDBWithRawUpdater();
		} else if (SDKConfig.configSet == ConfigSet.ForAndroidMallist) {
			avSignatureDB = new DefaultAvSignatureDB();
		} else if ((SDKConfig.configSet == ConfigSet.ForLinux)
				|| (SDKConfig.configSet == ConfigSet.ForWindows)) {
			avSignatureDB = new DefaultAvSignatureDBWithJDBC();
		}
		// fileFilter drives the folder walk in filterApkFiles; cloudScan is read by scanIt and
		// when scanners are built.
		fileFilter = new ApkFileFilter();
		quickScan = false;
		cloudScan = false;
		// An empty list means no scan session is open; the first registration moves the engine to
		// SCANNING and the last removal moves it back.
		sessionIDList = new ArrayList<Long>();
	}

	/**
	 * Shares the instance lock with setEngineState, so a read never sees a transition half done.
	 */
	protected synchronized EngineState getEngineState() {
		return engineState;
	}

	/**
	 * 設定AvEngine的state，collision則拒絕
	 * 
	 * @param newState
	 * @return isSet
	 */
	protected synchronized boolean setEngineState(EngineState newState) {
		// Allowed moves: START to INITIALIZED; INITIALIZED to SIG_LOADING or SIG_UPDATING;
		// SIG_LOADING to SIG_LOADED or back to INITIALIZED; SIG_LOADED to SCANNING, SIG_UPDATING
		// or SIG_LOADING; SIG_UPDATING or SCANNING only to SIG_LOADED. Any other request,
		// including the current state, returns false and changes nothing. For example, while
		// SCANNING a request for SIG_UPDATING is refused, so an update must wait until the last
		// session ends.
		boolean canSet = false;
		switch (engineState) {
		case START:
			if (newState == EngineState.INITIALIZED) {
				engineState = newState;
				canSet = true;
			}
			break;
		case INITIALIZED:
			if ((newState == EngineState.SIG_LOADING)
					|| (newState == EngineState.SIG_UPDATING)) {
				engineState = newState;
				canSet = true;
			}
			break;
		case SIG_LOADING:
			if ((newState == EngineState.SIG_LOADED)
					|| (newState == EngineState.INITIALIZED)) {
				engineState = newState;
				canSet = true;
			}
			break;
		case SIG_LOADED:
			if ((newState == EngineState.SCANNING)
					|| (newState == EngineState.SIG_UPDATING)
					|| (newState == EngineState.SIG_LOADING)) {
				engineState = newState;
				canSet = true;
			}
			break;
		// Falls through on purpose: both busy states may only return to SIG_LOADED.
		case SIG_UPDATING:
		case SCANNING:
			if (newState == EngineState.SIG_LOADED) {
				engineState = newState;
				canSet = true;
			}
			break;
		default:
			break;
		}
		return canSet;
	}

	@Override
	public abstract void init(Object... param) throws AvException;

	@Override
	public AvScanTypeFilter getAvScanTypeFilter() {
		return avScanTypeFilter;
	}

	@Override
	public AvScanExclusion getAvScanExclusion() {
		return avScanExclusion;
	}

	@Override
	public boolean getQuickScan() throws AvException {
		return quickScan;
	}

	@Override
	public void setQuickScan(boolean quickScan) {
		this.quickScan = quickScan;
	}

	@Override
	public boolean getCloudScan() {
		return cloudScan;
	}

	/**
	 * Takes effect for files scanned afterwards, because scanIt reads the flag and builds new
	 * scanners for every file.
	 */
	@Override
	public void setCloudScan(boolean cloudScan) {
		this.cloudScan = cloudScan;
	}

	/**
	 * sessionID 產生器
	 * 
	 * @return Session ID
	 */
	protected synchronized static long createScanSessionId() {
		// Static and synchronized, so the lock is the class and IDs stay unique across all engine
		// instances. Example: a counter at 1000 returns 1000 and then 1001 on the next call.
		return sessionID++;
	}

	/**
	 * Register a AvScanSession from AvEngine
	 * 
	 * @return Session ID
	 * @throws AvException
	 */
	protected synchronized Long registerScanSessionId() throws AvException {
		// Only the first open session changes the state; if the engine is not SIG_LOADED
		// (signatures not loaded, or an update running), this throws and no ID is handed out.
		if (sessionIDList.size() == 0) {
			if (!(setEngineState(EngineState.SCANNING))) {
				throw new AvException(AvErrorType.AV_SCAN_SET_STATE_FAILURE);
			}
		}
		Long sessionId = createScanSessionId();
		if (!sessionIDList.add(sessionId)) {
			throw new AvException(AvErrorType.AV_SCAN_FAILURE);
		}
		return sessionId;
	}

	/**
	 * 除掉Session在SessionList中記錄
	 * 
	 * @param sessionId
	 * @throws AvException
	 */
	protected synchronized void unregisterScanSessionId(Long sessionId)
			throws AvException {
		// sessionId is a Long, so this calls List.remove(Object), which removes by value rather
		// than by index; an ID that is not registered throws AV_SCAN_FAILURE.
		if (!sessionIDList.remove(sessionId)) {
			throw new AvException(AvErrorType.AV_SCAN_FAILURE);
		}
		// Closing the last session returns the engine to SIG_LOADED so that loads and updates are
		// accepted again.
		if (sessionIDList.size() == 0) {
			if (!(setEngineState(EngineState.SIG_LOADED)))
				throw new AvException(AvErrorType.AV_SCAN_SET_STATE_FAILURE);
		}

	}

	@Override
	public synchronized boolean isSignatureLoaded() {
		// Returns true only in SIG_LOADED, so while a scan is running this reports false even
		// though signatures are in memory.
		if (getEngineState() == EngineState.SIG_LOADED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized boolean loadSignature() throws AvException {
		boolean isLoaded = false;
		// Loading may start only from INITIALIZED or SIG_LOADED; in any other state this returns
		// false and does not touch the database.
		boolean canLoad = setEngineState(EngineState.SIG_LOADING);

		if (canLoad) {
			try {
				isLoaded = avSignatureDB.load();
				if (isLoaded) {
					if (!setEngineState(EngineState.SIG_LOADED)) {
						throw new AvException(
								AvErrorType.AV_SCAN_SET_STATE_FAILURE);
					}
				} else {
					// If the database reports that nothing was loaded, the engine drops back to
					// INITIALIZED so a later load can be tried.
					setEngineState(EngineState.INITIALIZED);
				}
			} catch (AvException e) {
				// The engine first returns to INITIALIZED; that state is required for the
				// updateSignature call below to reach SIG_UPDATING.
				if (!setEngineState(EngineState.INITIALIZED))
					throw new AvException(AvErrorType.AV_SCAN_SET_STATE_FAILURE, e);
				// Only a signature-load failure rebuilds the database from the bundled "avraw"
				// asset. updateSignature then leaves the engine in SIG_LOADED even if the update
				// fails, and errors from the rebuild are only printed.
				if(e.getErrCode() == AvErrorType.AV_SIGNATURE_LOAD_FAILURE.getCode()){
					LCLog.e("The original database was delete ,so rebuild the database from the assets!");
					
					try {
						boolean update = updateSignature(SDKConfig.context
								.getAssets().open("avraw"));
						if(!update){
							LCLog.e("Signature Update Failed!");
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				// Every handled AvException ends with true. For error codes other than a load
				// failure, the engine stays in INITIALIZED.
				isLoaded = true;
			}
		}
		return isLoaded;
	}

	@Override
	public synchronized boolean updateSignature(InputStream is)
			throws AvException {
		boolean isUpdated = false;
		// Updating may start from INITIALIZED or SIG_LOADED; otherwise this returns false without
		// reading the stream.
		boolean canUpdate = setEngineState(EngineState.SIG_UPDATING);
		if (canUpdate) {
			try {
				isUpdated = avSignatureDB.update(is);
			} catch (Throwable thr) {
				throw thr;
			} finally {
				// Runs on success, on a false result and on an exception, so every update attempt
				// ends in SIG_LOADED. If this transition fails, its exception replaces any
				// exception thrown by the update.
				if (!(setEngineState(EngineState.SIG_LOADED))) {
					throw new AvException(
							AvErrorType.AV_SCAN_SET_STATE_FAILURE);
				}
			}
		}
		return isUpdated;
	}

	@Override
	public String getSignatureDBVersion() throws AvException {
		// Version and count can be read once signatures are loaded, including during a scan.
		if ((getEngineState() == EngineState.SCANNING)
				|| (getEngineState() == EngineState.SIG_LOADED)) {
			return avSignatureDB.getVersion();
		} else {
			throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION);
		}
	}

	@Override
	public int getSignatureDBCounts() throws AvException {
		if ((getEngineState() == EngineState.SCANNING)
				|| (getEngineState() == EngineState.SIG_LOADED)) {
			return avSignatureDB.getCounts();
		} else {
			throw new AvException(AvErrorType.NOT_SUPPORT_OPERATION);
		}
	}

	/**
	 * Each call builds a new scanner. Signature-based scanners share avSignatureDB, and the
	 * Generic and Suspicious scanners capture the cloudScan value current at that moment.
	 */
	protected AvScanner createAvScanner(ScannerType scannerType) {
		AvScanner avScanner = null;
		switch (scannerType) {
		case ADWARE_TYPE:
			avScanner = new AdScanner();
			break;
		case CIQ_TYPE:
			avScanner = new CIQScanner();
			break;
		case DEXINFO_TYPE:
			avScanner = new DexInfoScanner();
			break;
		case DEXPATTERN_TYPE:
			avScanner = new DexPatternScanner(avSignatureDB);
			break;
		case GENERIC_TYPE:
			avScanner = new GenericScanner(avSignatureDB, cloudScan);
			break;
		case SUSPICIOUS_TYPE:
			avScanner = new SuspiciousScanner(avSignatureDB, cloudScan);
			break;
		default:
			break;
		}
		return avScanner;
	}

	/**
	 * A single file is accepted only if it passes the platform check (ZIP on Linux or Windows, APK
	 * otherwise). A directory is walked breadth first, using subDirs as a queue through
	 * fileFilter. A path that does not exist is not a file and lists to null, so the result is an
	 * empty list. Nulls from the factory are skipped.
	 */
	protected List<AvScanFile> filterApkFiles(File filesPath) throws AvException {
		List<AvScanFile> apkFiles = new ArrayList<AvScanFile>();
		AvScanFileFactory avscand = AvModule.getAvScanFileFactory();
		if (filesPath.isFile()){
			if ((SDKConfig.configSet == ConfigSet.ForLinux)||(SDKConfig.configSet == ConfigSet.ForWindows)){
				if(Util.checkZIPFile(filesPath)){
					AvScanFile scannedFile = avscand.create(filesPath);
					if (scannedFile != null)
						apkFiles.add(scannedFile);
				}
			}else{
				if(Util.checkAPKFile(filesPath)){
					AvScanFile scannedFile = avscand.create(filesPath);
					if (scannedFile != null)
						apkFiles.add(scannedFile);
				}
			}
			return apkFiles;
		} /* File */
		File[] files = filesPath.listFiles(fileFilter);
		if ((files == null) || (files.length == 0)) {
			return apkFiles;
		}
		List<File> subDirs = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				AvScanFile scannedFile = avscand.create(files[i]);
				if (scannedFile != null)
					apkFiles.add(scannedFile);
			} else {
				subDirs.add(files[i]);
			}
		}
		// remove(0) takes the oldest directory first; every subdirectory found is appended, so the
		// walk goes down every level that fileFilter lets through.
		while (subDirs.size() != 0) {
			File target = subDirs.remove(0);
			files = target.listFiles(fileFilter);
			if ((files == null) || (files.length == 0)) {
				continue;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					AvScanFile scannedFile = avscand.create(files[i]);
					if (scannedFile != null)
						apkFiles.add(scannedFile);
				} else {
					subDirs.add(files[i]);
				}
			}
		}
		return apkFiles;
	}

	@Override
	public abstract AvScanSession scanSystem() throws AvException;

	@Override
	public abstract AvResultSet scanSystemAndWait() throws AvException;

	@Override
	public abstract AvScanSession scanSDCard() throws AvException;

	@Override
	public abstract AvResultSet scanSDCardAndWait() throws AvException;

	@Override
	public AvResult scanFile(AvScanFile scanFile) throws AvException {
		// Runs on the calling thread. Registering before scanIt keeps the engine in SCANNING,
		// which blocks signature updates until unregister.
		Long sessionId = registerScanSessionId();
		AvResult result = scanIt(scanFile);
		unregisterScanSessionId(sessionId);
		return result;
	}

	@Override
	public AvScanSession scanFiles(List<AvScanFile> fileList)
			throws AvException {
		// Returns at once; DefaultAvScanSession holds the files, their results and the progress
		// counts that scanFilesAndWait polls.
		AvScanSession session = new DefaultAvScanSession(this, fileList);
		return session;
	}

	@Override
	public AvResultSet scanFilesAndWait(List<AvScanFile> fileList)
			throws AvException {
		// The cast requires scanFiles to return a DefaultAvScanSession, which any override must
		// keep.
		DefaultAvScanSession session = (DefaultAvScanSession) scanFiles(fileList);
		// Polls every 100 ms until the scanned count equals the total; an interrupt is rethrown as
		// AV_SCAN_FAILURE.
		while (session.getScannedFileCount() != session.getAllFileCount()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AvException(AvErrorType.AV_SCAN_FAILURE, e);
			}
		}
		return session.getAllFileResult();
	}

	@Override
	public AvScanSession scanFolder(File scanFolder) throws AvException {
		List<AvScanFile> apkFiles = filterApkFiles(scanFolder);
		return scanFiles(apkFiles);
	}

	@Override
	public AvResultSet scanFolderAndWait(File scanFolder) throws AvException {
		List<AvScanFile> apkFiles = filterApkFiles(scanFolder);
		return scanFilesAndWait(apkFiles);
	}

	protected AvResult scanIt(AvScanFile scanFile) {
		// The default verdict is CLEAN and not malware; it is returned unchanged when the path is
		// null or the file no longer exists.
		AvResult scanResult = new DefaultAvResult(scanFile, Util.getTimeStamp(),
				false, null, AvScanType.CLEAN);
		String filePath = scanFile.getFilePath();
		if ((filePath == null) || (!new File(filePath).exists())) {
			return scanResult;
		}	
		File file = new File(filePath);
		// 1. Check the cache available
		StringBuffer keyBuf = new StringBuffer();
		keyBuf.append(file.getAbsolutePath());
		keyBuf.append(file.length());
		keyBuf.append(file.lastModified());
		String key = keyBuf.toString();
		
		if (SDKConfig.configSet == ConfigSet.ForAndroidRaw) {
			HashMap<String, AvScanFile> hashMap = SDKConfig.userCache.getUserCache();
			// On a hit, the cached file object replaces the input so that scanners reuse its
			// stored data. It is marked not updated, so it is stored again only if a later step
			// marks it updated.
			if (hashMap.containsKey(key)) {
				// Cache hits - load file signature from cache
				scanFile = hashMap.get(key);
				((DefaultAvScanFile) scanFile).setUpdated(false);
				((DefaultAvResult) scanResult).setAvScanFile(scanFile);// key 為对应的apk
				LCLog.d("The file = " + file.getName()+ " is in the cache!");
			} else {
				LCLog.d("The file = " + file.getName()+ " is not in the cache!");
			}
		} // End of User Cache 
		try {
			// 2. Scan Result; each scanner only runs while the severity is below 3
			// DexInfoScanner
			{
				// Each stage runs only while the best severity so far is below 3, and a new result
				// wins only with strictly higher severity. For example, DexInfo 2 then Generic 2
				// keeps DexInfo; Generic 3 replaces it and skips every later stage.
				if (scanResult.getMalwareType().getSeverity() < 3) {
					AvScanner dexInfoAvScanner = createAvScanner(ScannerType.DEXINFO_TYPE);
					AvResult tempResult = dexInfoAvScanner.scan(scanFile);
					// The file object returned by the scanner is carried forward, so later
					// scanners and the cache see what it computed; the cast requires a
					// DefaultAvScanFile.
					scanFile = (DefaultAvScanFile) tempResult.getAvScanFile();
					if (tempResult.getMalwareType().getSeverity() > scanResult.getMalwareType().getSeverity()) {
						scanResult = tempResult;
						((DefaultAvResult) scanResult).setScannerType(ScannerType.DEXINFO_TYPE);
					}
				}
			}
			// GenericScanner
			{
				if (scanResult.getMalwareType().getSeverity() < 3) {
					AvScanner genericAvScanner = createAvScanner(ScannerType.GENERIC_TYPE);
					AvResult tempResult = genericAvScanner.scan(scanFile);
					scanFile = (DefaultAvScanFile) tempResult.getAvScanFile();
					if (tempResult.getMalwareType().getSeverity() > scanResult.getMalwareType().getSeverity()) {
						scanResult = tempResult;
						((DefaultAvResult) scanResult).setScannerType(ScannerType.GENERIC_TYPE);
					}
				}
			}
			// CIQScanner
			{
				// CIQ runs only when the filter includes CIQ, and then only if both file name and
				// path are empty, or the package name contains "iq". Its returned file object is
				// not carried forward.
				if (avScanTypeFilter.containAvScanType(AvScanType.CIQ)) {
					if (scanResult.getMalwareType().getSeverity() < 3) {
						AvScanner ciqAvScanner = null;
						AvResult tempResult = null;
						if (TextUtils.isEmpty(scanFile.getFileName()) && TextUtils.isEmpty(scanFile.getFilePath())) {
							ciqAvScanner = createAvScanner(ScannerType.CIQ_TYPE);
							tempResult = ciqAvScanner.scan(scanFile);
						} else if (scanFile.getPackageName().contains("iq")) {
							ciqAvScanner = createAvScanner(ScannerType.CIQ_TYPE);
							tempResult = ciqAvScanner.scan(scanFile);
						}
						
						if (tempResult != null && tempResult.getMalwareType().getSeverity() > scanResult.getMalwareType().getSeverity()) {
							scanResult = tempResult;
							((DefaultAvResult) scanResult).setScannerType(ScannerType.CIQ_TYPE);
						}
					}
				}
			}
			// DexPatternScanner
			{
				if (scanResult.getMalwareType().getSeverity() < 3) {
					AvScanner dexPatternAvScanner = createAvScanner(ScannerType.DEXPATTERN_TYPE);
					AvResult tempResult = dexPatternAvScanner.scan(scanFile);
					scanFile = (DefaultAvScanFile) tempResult.getAvScanFile();
					if (tempResult.getMalwareType().getSeverity() > scanResult.getMalwareType().getSeverity()) {
						scanResult = tempResult;
						((DefaultAvResult) scanResult).setScannerType(ScannerType.DEXPATTERN_TYPE);
					}
				}
			}
			// SuspiciousScanner
			{
				// Runs only when the filter includes SUSPICIOUS; this scanner is built with the
				// current cloudScan flag.
				if (avScanTypeFilter.containAvScanType(AvScanType.SUSPICIOUS)) {
					if (scanResult.getMalwareType().getSeverity() < 3) {
						AvScanner susPiciousAvScanner = createAvScanner(ScannerType.SUSPICIOUS_TYPE);
						AvResult tempResult = susPiciousAvScanner.scan(scanFile);
						scanFile = (DefaultAvScanFile) tempResult.getAvScanFile();
						if (tempResult.getMalwareType().getSeverity() > scanResult.getMalwareType().getSeverity()) {
							scanResult = tempResult;
							((DefaultAvResult) scanResult).setScannerType(ScannerType.SUSPICIOUS_TYPE);
						}
						susPiciousAvScanner = null;
					}
				}
			}
			// AmScanner
			{
				// Runs only when the filter includes ADWARE; like CIQ, its returned file object is
				// not carried forward.
				if (avScanTypeFilter.containAvScanType(AvScanType.ADWARE)) {
					if (scanResult.getMalwareType().getSeverity() < 3) {
						AvScanner amAvScanner = createAvScanner(ScannerType.ADWARE_TYPE);
						AvResult tempResult = amAvScanner.scan(scanFile);
						if (tempResult.getMalwareType().getSeverity() > scanResult.getMalwareType().getSeverity()) {
							scanResult = tempResult;
							((DefaultAvResult) scanResult).setScannerType(ScannerType.ADWARE_TYPE);
						}
					}
				}
			}
			
			// A malware verdict whose type the filter excludes is reported as CLEAN, keeping the
			// original scan time and the current file object.
			if (scanResult.isMalware() && !avScanTypeFilter.containAvScanType(scanResult.getMalwareType())) {
				LCLog.d("AvFilter didn't contain the type: " + scanResult.getMalwareType());
				scanResult = new DefaultAvResult(scanFile, scanResult.getScanTime(), false, null, AvScanType.CLEAN);
			}
			
			// Only for results still below severity 3. Hashes the file already holds are reused;
			// missing ones are computed from filePath, and null results become empty strings. The
			// file is marked updated so the cache step stores it.
			if (cloudScan) {
				if (scanResult.getMalwareType().getSeverity() < 3) {
					// Set up the cloud data
					String md5Value = (scanFile.getMd5() != null) ? scanFile.getMd5() : HEX.binToHexStr(MD5.getValue(filePath));
					String sha1Value = (scanFile.getSha1() != null) ? scanFile.getSha1() : SHA1.getValue(filePath, 0);
					String dexMd5 = (scanFile.getDexMd5() != null) ? scanFile.getDexMd5() : DEX.getMd5Value(filePath);
					String dexSha1 = (scanFile.getDexSha1() != null) ? scanFile.getDexSha1() : DEX.getSha1Value(filePath);
					String sigSha1 = (scanFile.getSigSha1() != null) ? scanFile.getSigSha1() : SIGNATURE.getSha1Value(filePath);

					if (md5Value == null) md5Value = new String();
					if (sha1Value == null) sha1Value = new String();
					if (dexMd5 == null) dexMd5 = new String();
					if (dexSha1 == null) dexSha1 = new String();
					if (sigSha1 == null) sigSha1 = new String();

					((DefaultAvScanFile) scanFile).setMd5(md5Value);
					((DefaultAvScanFile) scanFile).setSha1(sha1Value);
					((DefaultAvScanFile) scanFile).setDexMd5(dexMd5);
					((DefaultAvScanFile) scanFile).setDexSha1(dexSha1);
					((DefaultAvScanFile) scanFile).setSigSha1(sigSha1);

					((DefaultAvScanFile) scanFile).setUpdated(true);
					((DefaultAvResult) scanResult).setAvScanFile(scanFile);
				}
			}

			// On Linux and Windows the SHA-1 is always filled in, whether or not cloud scanning is
			// on.
			if ((SDKConfig.configSet == ConfigSet.ForLinux) || (SDKConfig.configSet == ConfigSet.ForWindows)) {
				String sha1Value = (scanFile.getSha1() != null) ? scanFile.getSha1() : SHA1.getValue(filePath, 0);
				((DefaultAvScanFile) scanFile).setSha1(sha1Value);
				((DefaultAvResult) scanResult).setAvScanFile(scanFile);
			}
			
			// 3. Update the cache
			if (SDKConfig.configSet == ConfigSet.ForAndroidRaw) {
				// Stores the file only when the winning result's file object is marked updated.
				// The flag is cleared and the source dropped before storing, and setChange flags
				// the cache as modified.
				if (scanResult.getAvScanFile().isUpdated()) {
					LCLog.d("The file = " + file.getName()+ " is stored in cache!");
					HashMap<String, AvScanFile> hashMap = SDKConfig.userCache.getUserCache();
					((DefaultAvScanFile) scanFile).setUpdated(false);
					((DefaultAvScanFile) scanFile).setSource(null);
					hashMap.put(key, scanFile);					
					SDKConfig.userCache.setChange(true);
				}
			}
		} catch (Exception e) {
			// On any exception, a malware verdict of an allowed type found before the failure is
			// kept; otherwise CLEAN is returned with a fresh timestamp, and the cache is not
			// updated.
			e.printStackTrace();
			if (scanResult.isMalware() && avScanTypeFilter.containAvScanType(scanResult.getMalwareType())) {
				return scanResult;
			}
			return new DefaultAvResult(scanFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);
		}
		return scanResult;
	}

	protected synchronized AvSignature[] querySigDbByKeyword(String keyword,
			int limit) throws AvException {
		// Runs under the engine lock; the keyword, limit and "malware_info" are passed through to
		// an APP query.
		return avSignatureDB.query(QueryType.APP, new String[] { keyword },
				limit, "malware_info");
	}

	protected class ApkFileFilter implements FileFilter {
		@Override
		public boolean accept(File filesPath) {
			// Unreadable entries are rejected, including directories, so unreadable subtrees are
			// skipped. Readable directories are always accepted so that filterApkFiles can descend
			// into them.
			if(!filesPath.canRead()){
				return false;
			}
			if (filesPath.isDirectory()) {
				return true;
			}
			if ((SDKConfig.configSet == ConfigSet.ForLinux)||(SDKConfig.configSet == ConfigSet.ForWindows)) {
				return Util.checkZIPFile(filesPath);
			}else {
				return Util.checkAPKFile(filesPath);
			}
		}
	}

}
