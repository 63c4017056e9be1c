/*
 * Runs an antivirus scan on a background thread. After a license check and engine initialization,
 * it scans installed packages (one given PackageInfo or a whole engine session) and then the APK
 * files under a storage path, reporting progress to an optional Handler as Bundle messages. A
 * result with severity 3 or more, or any result when cloud lookup is off, is kept directly. Lower
 * ones are queued in batches of up to ten and sent through the adapter for a cloud verdict, which
 * can only raise their severity. The per-phase lists and the cloud result list are merged into one
 * set, which replaces the SDK's stored malware list and leads to a final finish message unless the
 * task was cancelled.
 */
package com.ralsavo.antivirus.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.SCSAdapter;
import com.ralsavo.utility.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments are either a PackageInfo or a path String, and progress goes to the handler rather
 * than through publishProgress.
 */
public class ScanAsyncTask extends AsyncTask<Object, Bundle, Void> {
    /**
     * Keys of each cloud request item; apk_path is also read back from each response item to match
     * a verdict to the result that was sent.
     */
    private static final String JSON_SCAN_TYPE_INT = "scan_type";
    private static final String JSON_PKG_NAME_STR = "pkg_name";
    private static final String JSON_APK_PATH_STR = "apk_path";
    private static final String JSON_MD5_STR = "md5";
    private static final String JSON_SHA1_STR = "sha1";
    private static final String JSON_DEX_MD5_STR = "dex_md5";
    private static final String JSON_DEX_SHA1_STR = "dex_sha1";
    private static final String JSON_SIG_SHA1_STR = "sig_sha1";
    
    /**
     * Keys read from each response item to set the new verdict.
     */
    private static final String JSON_VIRUS_TYPE_INT = "virus_type";
    private static final String JSON_VIRUS_NAME_STR = "virus_name";
    
    /**
     * The request carries scan_cnt and scan_items, and the response carries result_cnt and
     * result_items.
     */
    private static final String JSON_RESULT_ITEMS_JSONARRAY = "result_items";
    private static final String JSON_RESULT_CNT_INT = "result_cnt";
    private static final String JSON_SCAN_ITEMS_JSONARRAY = "scan_items";
    private static final String JSON_SCAN_CNT_INT = "scan_cnt";
    
    /**
     * Bundle keys for handler messages; a message with scanFinish true ends the scan, while the
     * others report the current phase and file.
     */
    public static final String BUNDLE_CURRENT_COUNT_INT = "currentCount";
    public static final String BUNDLE_TOTAL_COUNT_INT = "totalCount";
    public static final String BUNDLE_SCAN_FINISH_BOO = "scanFinish";
    public static final String BUNDLE_SCAN_SYS_BOO = "scanSYS";
    public static final String BUNDLE_SCAN_SDCARD_BOO = "scanSDCard";
    public static final String BUNDLE_SCAN_TIME_LONG = "scanTime";
    public static final String BUNDLE_SCAN_FILE_NAME_STR = "scanFileName";
    
	/**
	 * Batch size for cloud lookups: addCloudScan commits as soon as this many results have been
	 * queued.
	 */
	public static final int CLOUD_COUNT_MAX_VALUE = 10;
	
    /**
     * NORMAL and SCHEDULE receive per-file progress messages, while any other mode, such as
     * INSTALL_DOWNLOAD, gets only the final finish message. Directory messages during the storage
     * walk are sent in NORMAL mode only.
     */
    public static final int SCAN_MODE_NORMAL = 1;
    public static final int SCAN_MODE_SCHEDULE = 2;
    public static final int SCAN_MODE_INSTALL_DOWNLOAD = 3;

    private Context context;
    private SCSAdapter scsAdapter;
    
    private Handler handler;
    private boolean scanSYS;
    private boolean scanSD;
    private boolean quickScan;
    private boolean cloudScan;
    private int scanMode;
    
    /**
     * Merged results of every phase; because it is a set, it holds an item only once under
     * AvResult's equality.
     */
    private Set<AvResult> totalResultSet;
    private List<AvResult> sysResultList;
	private List<AvResult> sdResultList;
	private List<AvResult> cloudResultList;
    /**
     * Counts addCloudScan calls since the last commit, including results with an empty path that
     * were never queued, so it can exceed jsonArray.length().
     */
    private int cloudScanCount;
    /**
     * Results awaiting a cloud verdict, keyed by file path; a second result with the same path
     * replaces the first here, while both stay in jsonArray.
     */
    private HashMap<String, AvResult> cloudMap;
    private JSONArray jsonArray;
    
    private FileFilter apkfilefilter;

    public ScanAsyncTask(Context context, SCSAdapter scsAdapter, Handler handler, boolean scanSYS, boolean scanSD, boolean quickScan, boolean cloudScan, int scanMode) {
        this.context = context;
        this.scsAdapter = scsAdapter;
        this.handler = handler;
        this.scanSYS = scanSYS;
        this.scanSD = scanSD;
        this.quickScan = quickScan;
        this.cloudScan = cloudScan;
        this.scanMode = scanMode;
        // Cloud lookups are switched off for the whole task when there is no connectivity at
        // construction time.
        if (this.cloudScan) this.cloudScan = Util.checkConnectivity(context);
        
        totalResultSet = new HashSet<AvResult>();
		sysResultList = new ArrayList<AvResult>();
		sdResultList = new ArrayList<AvResult>();
        cloudResultList = new ArrayList<AvResult>();
        cloudScanCount = 0;
		cloudMap = new HashMap<String, AvResult>();
		jsonArray = new JSONArray();
		
        apkfilefilter = new FileFilter() {
			@Override
			public boolean accept(File pathFile) {
				// Directories are accepted so that scanSDCard can recurse into them.
				if (pathFile.isDirectory()) return true;
				
				String fileName = pathFile.getName();
				int fileLen = fileName.length();
				// Matches a case-insensitive .apk suffix: for "Game.APK" the last four characters
				// ".APK" are lowered to ".apk" and the file is accepted, while a name shorter than
				// four characters such as "apk" is rejected.
				if (fileLen < 4) return false;
				
				String subStr = fileName.substring(fileLen-4, fileLen);
				subStr = subStr.toLowerCase(Locale.getDefault());
				if (subStr.equals(".apk")) return true;
				return false;
			}
		};
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /*
     * Arguments contain PackageInfo or SD card path.
     */
    @Override
    protected Void doInBackground(Object... args) {
    	// Without a valid license or an initialized engine, the task ends with no handler message
    	// and leaves the stored malware list untouched.
    	if (!scsAdapter.checkLicense(context)) return null;
    	
    	try {
            // Initialize the engine
        	SDKManager.initAvEngine(context);
		} catch (AvException e1) {
			e1.printStackTrace();
			return null;
		}
		// Taken before scanning; it is saved with the list and sent as scanTime in the finish
		// message.
		long startTime = System.currentTimeMillis();
		
		try {
			if (scanSYS) {
				// A single PackageInfo argument limits the system phase to that package, and a
				// single String is used only by the storage phase, so one call can narrow at most
				// one of the two phases.
				if (args != null && args.length == 1 && args[0] instanceof PackageInfo) {
					// Scan a single package
					scanSystem((PackageInfo)args[0]);
				}
				else scanSystem();
				
				// Write hash cache to file when it is changed
				if (SDKConfig.configSet == SDKConfig.ConfigSet.ForAndroidRaw && SDKConfig.userCache.getChange()) {
					// The change flag is cleared so that the storage phase writes the cache again
					// only if it changes the cache further.
					SDKConfig.userCache.writeCacheToFile();
					SDKConfig.userCache.setChange(false);
				}
				
				// Check whitelist of system partition
				for (int idx = 0; idx < sysResultList.size(); idx++) {
					AvResult item = sysResultList.get(idx);
					// Results flagged as malware of type WHITE are turned back into clean results.
					// Only results already in sysResultList are checked; results still held for
					// the cloud are not.
					if (item.isMalware() && item.getMalwareType() == AvScanType.WHITE) {
						((DefaultAvResult)item).setMalware(false);
						((DefaultAvResult)item).setMalwareType(AvScanType.CLEAN);
						sysResultList.set(idx, item);
					}
				}
				
				// Commit the remaining cloud scan items
				if (cloudScan && cloudScanCount != 0) commitCloudScan();
				
				// Copy cloud scan files to system result list
				for (AvResult item : cloudMap.values()) {
					// Entries still in cloudMap got no usable reply (a null response, or a path
					// missing from result_items), so they keep their local verdict.
					sysResultList.add(item);
				}
				// Cleared so that the storage phase starts with an empty map and these results are
				// not also copied into sdResultList.
				cloudMap.clear();

				if (sysResultList.size() > 0) totalResultSet.addAll(sysResultList);
			}
			
			// The storage phase runs only when external storage is mounted and the task was not
			// cancelled during the system phase.
			if (scanSD && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !isCancelled()) {
				if (args != null && args.length == 1 && args[0] instanceof String) {
					// String for scan directory on SD card
					scanSDCard((String)args[0]);
				} else scanSDCard(Environment.getExternalStorageDirectory().getPath());
				
				// Tells the handler the storage walk is over, sending no file name.
				if (!isCancelled() && handler != null) {
					if (scanMode == SCAN_MODE_NORMAL ||
						scanMode == SCAN_MODE_SCHEDULE) {
						Bundle bundle = new Bundle();
						bundle.putBoolean(ScanAsyncTask.BUNDLE_SCAN_FINISH_BOO, false);
						bundle.putBoolean(ScanAsyncTask.BUNDLE_SCAN_SYS_BOO, false);
						bundle.putBoolean(ScanAsyncTask.BUNDLE_SCAN_SDCARD_BOO, true);
						bundle.putString(ScanAsyncTask.BUNDLE_SCAN_FILE_NAME_STR, null);
						Message msg = handler.obtainMessage();
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
				
				// Write hash cache to file when it is changed
				if (SDKConfig.configSet == SDKConfig.ConfigSet.ForAndroidRaw && SDKConfig.userCache.getChange()) {
					SDKConfig.userCache.writeCacheToFile();
					SDKConfig.userCache.setChange(false);
				}
				
				// Check whitelist of SD card
				for (int idx = 0; idx < sdResultList.size(); idx++) {
					AvResult item = sdResultList.get(idx);
					if (item.isMalware() && item.getMalwareType() == AvScanType.WHITE) {
						((DefaultAvResult)item).setMalware(false);
						((DefaultAvResult)item).setMalwareType(AvScanType.CLEAN);
						sdResultList.set(idx, item);
					}
				}
				// Commit the remaining cloud scan items
				if (cloudScan && cloudScanCount != 0) commitCloudScan();
				
				// Copy cloud scan files to SD-card result list
				for (AvResult item : cloudMap.values()) {
					sdResultList.add(item);
				}
				cloudMap.clear();

				if (sdResultList.size() > 0) totalResultSet.addAll(sdResultList);
			}
			
			// Results that got a cloud reply in either phase are merged only at this point.
			if (cloudScan && cloudResultList.size() > 0) {
				totalResultSet.addAll(cloudResultList);
			}
		} catch (AvException e) {
			// An engine error skips saving and the finish message, so the previously stored list
			// is not cleared.
			e.printStackTrace();
			return null;
		}
		
		if (scanSYS) {
			for (AvResult item : sysResultList) {
				if (item.isMalware()) 
					LCLog.d(String.format("This is malware from %s = %s (%s)"
							, "SYS"
							, item.getAvScanFile().getFileName()
							, ((DefaultAvResult)item).getScannerType()
						));
			}
		}
		if (scanSD) {
			for (AvResult item : sdResultList) {
				if (item.isMalware()) 
					LCLog.d(String.format("This is malware from %s = %s (%s)"
							, "SD"
							, item.getAvScanFile().getFileName()
							, ((DefaultAvResult)item).getScannerType()
						));
			}
		}
		if (cloudScan) {
			for (AvResult item : cloudResultList) {
				if (item.isMalware()) 
					LCLog.d(String.format("This is malware from %s = %s (%s)"
							, "CLOUD"
							, item.getAvScanFile().getFileName()
							, "null"
						));
			}
		}
		
		// On cancellation, nothing is saved and no finish message is sent. Otherwise the stored
		// list is replaced by every merged result, clean ones included, since totalResultSet is
		// never filtered by isMalware.
		if (!isCancelled()) {
			// Clear previous scan result
			SDKManager.clearMalwareList();
			for (AvResult item : totalResultSet) {
				SDKManager.addMalwareItem((DefaultAvResult)item);
			}
			SDKManager.saveMalwareList(context, startTime, scanMode);
			if (handler != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean(BUNDLE_SCAN_FINISH_BOO, true);
				bundle.putBoolean(BUNDLE_SCAN_SYS_BOO, false);
				bundle.putBoolean(BUNDLE_SCAN_SDCARD_BOO, false);
				bundle.putLong(BUNDLE_SCAN_TIME_LONG, startTime);
				Message msg = handler.obtainMessage();
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
        return null;
    }
    
    @Override
    protected void onPostExecute(Void arg) {
        super.onPostExecute(arg);
    }
    
    private void scanSystem() throws AvException {
    	// A null session leaves the system phase with no results.
    	AvScanSession scanSession = SDKManager.getAvScanSession(context, scanSYS, false, quickScan, cloudScan);
        if (scanSession == null) return ;
        
        int prevCount = 0;
        int curCount = 0;
		int totalCount = scanSession.getAllFileCount();
		AvResult result = null;
		// Fetched once and then read by index up to getScannedFileCount(), so the loop depends on
		// this list growing as the session scans.
		List<AvResult> scannedResult = scanSession.getScannedFileResult();
		do {
			// Cancelling stops the engine session as well, not just this loop.
			if (isCancelled()) {
				scanSession.cancelScan();
				break;
			}
			
			curCount = scanSession.getScannedFileCount();
			
			// Handle the files scanned since the last poll
			for (int i = prevCount; i < curCount; i++) {
				result = scannedResult.get(i);
				// Severity 3 or more is kept locally without a cloud check, and anything lower
				// joins the cloud batch. addCloudScan resets the counter when it reaches ten, so
				// the cap check passes whenever this point is reached.
				if (!cloudScan || result.getMalwareType().getSeverity() >= 3) {
					sysResultList.add(result);
				}
				else {
					if (cloudScanCount < CLOUD_COUNT_MAX_VALUE) 
						addCloudScan(result);
				}

				// Illustrate the scanned file
				if (!isCancelled() && handler != null) {
					if (scanMode == SCAN_MODE_NORMAL ||
						scanMode == SCAN_MODE_SCHEDULE) {
						Bundle bundle = new Bundle();
						bundle.putBoolean(BUNDLE_SCAN_FINISH_BOO, false);
						bundle.putBoolean(BUNDLE_SCAN_SYS_BOO, true);
						bundle.putBoolean(BUNDLE_SCAN_SDCARD_BOO, false);
						bundle.putString(BUNDLE_SCAN_FILE_NAME_STR, result.getAvScanFile().getFileName());
						// Sends the zero-based index, so the first file reports 0, while the
						// message after the loop carries curCount.
						bundle.putInt(BUNDLE_CURRENT_COUNT_INT, i);
						bundle.putInt(BUNDLE_TOTAL_COUNT_INT, totalCount);
						Message msg = handler.obtainMessage();
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
			try {
				// Short pause between polls; an interruption only ends the pause early.
				Thread.sleep(10);
			} catch (InterruptedException e) 
			{	}
			prevCount = curCount;
		} while (curCount < totalCount);
		
		// Final system-phase message with no file name, marking the phase as done.
		if (!isCancelled() && handler != null) {
			if (scanMode == SCAN_MODE_NORMAL ||
				scanMode == SCAN_MODE_SCHEDULE) {
				Bundle bundle = new Bundle();
				bundle.putBoolean(BUNDLE_SCAN_FINISH_BOO, false);
				bundle.putBoolean(BUNDLE_SCAN_SYS_BOO, true);
				bundle.putBoolean(BUNDLE_SCAN_SDCARD_BOO, false);
				bundle.putString(BUNDLE_SCAN_FILE_NAME_STR, null);
				bundle.putInt(BUNDLE_CURRENT_COUNT_INT, curCount);
				bundle.putInt(BUNDLE_TOTAL_COUNT_INT, totalCount);
				Message msg = handler.obtainMessage();
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
    }
    
    private void scanSystem(PackageInfo packageInfo) throws AvException {
    	// Scans one package directly and routes it by the same severity rule as session results; a
    	// null result is dropped.
    	AvResult result = SDKManager.scanFile(packageInfo, cloudScan);
		if (result != null) {
			if (!cloudScan || result.getMalwareType().getSeverity() >= 3) {
				sysResultList.add(result);
			}
			else {
				if (cloudScanCount < CLOUD_COUNT_MAX_VALUE) 
					addCloudScan(result);
			}
		}
    }
    
    private void scanSDCard(String searchPath) {
    	// Recursive walk: a readable file is scanned, a readable directory is listed through
    	// apkfilefilter and each entry is visited, and anything else is ignored.
    	if (searchPath == null || isCancelled()) return;
    	File targetFile = new File(searchPath);
        if (targetFile.isFile() && targetFile.canRead()) {
        	if (!isCancelled() && handler != null) {
    			if (scanMode == SCAN_MODE_NORMAL ||
    				scanMode == SCAN_MODE_SCHEDULE) {
    				Bundle bundle = new Bundle();
    				bundle.putBoolean(BUNDLE_SCAN_FINISH_BOO, false);
    				bundle.putBoolean(BUNDLE_SCAN_SYS_BOO, false);
    				bundle.putBoolean(BUNDLE_SCAN_SDCARD_BOO, true);
    				bundle.putString(BUNDLE_SCAN_FILE_NAME_STR, targetFile.getName());
    				Message msg = handler.obtainMessage();
    				msg.setData(bundle);
    				handler.sendMessage(msg);
    			}
    		}
        	
        	try {
				AvResult result = SDKManager.scanFile(targetFile, cloudScan);
				if (result != null) {
					if (!cloudScan || result.getMalwareType().getSeverity() >= 3) {
						sdResultList.add(result);
					}
					else {
						if (cloudScanCount < CLOUD_COUNT_MAX_VALUE)
							addCloudScan(result);
					}
				}
			} catch (Exception e) {
				// A failure on one file is only logged, and the walk continues with the next
				// entry.
				e.printStackTrace();
			}
        } else if (targetFile.isDirectory() && targetFile.canRead()) {
            // listFiles returns null on an I/O error, which leaves that directory unscanned.
            File[] files = targetFile.listFiles(apkfilefilter);
            if (files != null) {
            	for (File subFile : files) {
            		// Checked for each entry so that a cancel stops deep recursion promptly.
            		if (isCancelled()) return ;
            		if (!isCancelled() && handler != null) {
            			if (scanMode == SCAN_MODE_NORMAL) {
            				Bundle bundle = new Bundle();
            				bundle.putBoolean(BUNDLE_SCAN_FINISH_BOO, false);
            				bundle.putBoolean(BUNDLE_SCAN_SYS_BOO, false);
            				bundle.putBoolean(BUNDLE_SCAN_SDCARD_BOO, true);
            				// Reports the directory being walked, not the entry about to be
            				// visited.
            				bundle.putString(BUNDLE_SCAN_FILE_NAME_STR, targetFile.getAbsolutePath());
            				Message msg = handler.obtainMessage();
            				msg.setData(bundle);
            				handler.sendMessage(msg);
            			}
            		}
            		scanSDCard(subFile.getPath());
            	}
            }
        }
    }
    
    public void addCloudScan(AvResult result) {
    	// Counted before the JSON is built, so a result whose fields fail to serialize or whose
    	// path is empty still uses a batch slot.
    	cloudScanCount++;
    	JSONObject obj = new JSONObject();
    	AvScanFile scanFile = result.getAvScanFile();
    	try {
			// Every item is sent with scan type 1.
			obj.put(JSON_SCAN_TYPE_INT, 1);
			obj.put(JSON_PKG_NAME_STR, scanFile.getPackageName());
			obj.put(JSON_APK_PATH_STR, scanFile.getFilePath());
			obj.put(JSON_MD5_STR, scanFile.getMd5());
			obj.put(JSON_SHA1_STR, scanFile.getSha1());
			obj.put(JSON_DEX_MD5_STR, scanFile.getDexMd5());
			obj.put(JSON_DEX_SHA1_STR, scanFile.getDexSha1());
			obj.put(JSON_SIG_SHA1_STR, scanFile.getSigSha1());
			// Only results with a path are sent, because the path is the key that matches the
			// reply; other results end up in no list.
			if (!TextUtils.isEmpty(scanFile.getFilePath())) {
				LCLog.d("Add to cloud scan = " + obj.toString());
				jsonArray.put(obj);

				cloudMap.put(scanFile.getFilePath(), result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// The tenth counted call sends the batch, and doInBackground commits any smaller remainder
    	// at the end of each phase.
    	if (cloudScanCount == CLOUD_COUNT_MAX_VALUE) {
    		commitCloudScan();
    	}
    }
    
    public void commitCloudScan() {
    	try {
    		JSONObject reqObject = new JSONObject();
			// The request may have zero items when every counted result had an empty path.
			reqObject.put(JSON_SCAN_CNT_INT, jsonArray.length());
			reqObject.put(JSON_SCAN_ITEMS_JSONARRAY, jsonArray);
			JSONObject respObject = (JSONObject)scsAdapter.cloudImplement(context, reqObject);
			// Update cloud scan result
			if (respObject != null) {
				JSONArray resultArray = respObject.getJSONArray(JSON_RESULT_ITEMS_JSONARRAY);
				// result_cnt, not the array length, bounds the loop; if it is larger,
				// getJSONObject throws, the rest of the reply is skipped and updates already made
				// are kept.
				int resultCount = respObject.getInt(JSON_RESULT_CNT_INT);
				for (int idx = 0; idx < resultCount; idx++) {
					JSONObject item = resultArray.getJSONObject(idx);
					// Replies without a path or a virus type are ignored, so their results stay in
					// cloudMap.
					if (!item.isNull(JSON_APK_PATH_STR) && !item.isNull(JSON_VIRUS_TYPE_INT)) {
						String apkPath = item.getString(JSON_APK_PATH_STR);
						int virusType = item.getInt(JSON_VIRUS_TYPE_INT);
						String virusName = item.isNull(JSON_VIRUS_NAME_STR) ? null : item.getString(JSON_VIRUS_NAME_STR);
						AvScanType scanType = null;
						// Picks the first AvScanType in declaration order whose id shares a bit
						// with virus_type; a virus_type of 0 matches none and leaves scanType
						// null.
						for (AvScanType scanitem : AvScanType.values()) {
							if ((scanitem.getId() & virusType) > 0) {
								scanType = scanitem;
								break;
							}
						}
						
						// Removing the entry means the result cannot be added twice; it moves to
						// cloudResultList whether or not the verdict changed.
						DefaultAvResult oldItem = (DefaultAvResult)cloudMap.remove(apkPath);
						// The verdict is only raised, so a cloud type with lower or equal severity
						// leaves the local result as it was.
						if (oldItem != null && scanType != null && 
							oldItem.getMalwareType().getSeverity() < scanType.getSeverity()) {
							oldItem.setMalware(true);
							oldItem.setMalwareType(scanType);
							oldItem.setMalwareName(virusName);
						}
						
						// oldItem is skipped when null, for example when the reply lists a path
						// that was never sent.
						if (oldItem != null) cloudResultList.add(oldItem);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// Reset even after a JSONException, so a failed batch is not resent, and its unprocessed
    	// results remain in cloudMap.
    	cloudScanCount = 0;
    	jsonArray = new JSONArray();
    }
}
