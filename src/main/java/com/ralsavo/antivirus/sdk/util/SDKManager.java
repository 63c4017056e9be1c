/*
 * Wraps one shared AvEngine behind static methods that load the signature database, run scans, and
 * keep the malware, exclusion and search lists. initAvEngine must run first, since most other
 * methods use the engine field it sets; the filter methods check isInitialized and do nothing
 * before it. Scan results live in malwareList and are saved to and read back from a per-scan
 * SharedPreferences file named by the scan time. The exclusion list lives inside the engine and is
 * mirrored to indexed preference keys under "AntivirusCategory".
 */
package com.ralsavo.antivirus.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralsavo.antivirus.sdk.av.AvEngine;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvModule;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanFileFactory;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.av.AvUnsupportedSignatureVersionException;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.SharedPrefMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SDKManager {
    public static final String DB_FILE_TEMP = "av_raw";
    /**
     * Number of scan-time entries kept in the history; with 1, saving a new scan removes the one
     * before it.
     */
    public static final int SCAN_LOG_MAX_VALUE = 1;

    private static AvEngine avEngine;
    /**
     * Set once the engine and its signatures have been loaded, so repeat calls skip that work.
     */
    private static boolean isInitialized = false;

    private static List<AvSignature> searchList = new ArrayList<AvSignature>();
    /**
     * Shared, live list of malware results, filled by addMalwareItem or loadMalwareList and
     * returned directly by getMalwareList.
     */
    private static List<DefaultAvResult> malwareList = new ArrayList<DefaultAvResult>();

    /**
     * Synchronized so two threads cannot both see isInitialized false and load the signatures
     * twice.
     */
    public static synchronized void initAvEngine(Context context) throws AvException {
        avEngine = AvModule.getAvEngine();

        // Runs on every call, even after initialization, and replaces the engine's exclusion set
        // with what is saved in preferences, so items added since the last saveExclusionList are
        // dropped.
        loadExclusionList(context);

        LCLog.d("isInitialized = " + isInitialized);
        if (!isInitialized) {
            avEngine.init(context);
            loadSignature(context);
            isInitialized = true;
        }
    }

    //region SignatureDB methods
    private static boolean loadSignature(Context context) {
        boolean isUpdated = false;

        try {
            // Returns false without doing anything when signatures are already loaded. If the
            // "mallist" database is missing, its parent folder is created and the database is
            // seeded from the bundled "avraw" asset; otherwise the existing database is loaded.
            if (!avEngine.isSignatureLoaded()) {
                File SigFile = context.getDatabasePath("mallist");
                if (!SigFile.exists()) {
                    SigFile = new File(SigFile.getParent());
                    if (!SigFile.exists())
                        SigFile.mkdirs();

                    InputStream input = context.getAssets().open("avraw");
                    isUpdated = avEngine.updateSignature(input);
                } else {
                    isUpdated = avEngine.loadSignature();
                }
            }
        } catch (AvUnsupportedSignatureVersionException e) {
            LCLog.e("Unsupported Signature Version (Initialized) !"
                    + " Current Version = " + e.getSigVer()
                    + ", Support Version : " + e.getSupportedVer());
            // Flags an unsupported signature version for the rest of the SDK, and returns false.
            SDKConfig.isNeedUpgrade = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isUpdated;
    }

    /**
     * Applies a downloaded signature file stored as av_raw in the app's files directory; it
     * returns false when that file is missing or the update fails.
     */
    protected static boolean updateSignature(Context context) {
        boolean isUpdated = false;

        try {
            FileInputStream input = context.openFileInput(SDKManager.DB_FILE_TEMP);
            if (input != null) {
                try {
                    // Makes sure the engine exists before it is updated; this also reloads the
                    // exclusion list.
                    initAvEngine(context);
                    isUpdated = avEngine.updateSignature(input);
                } catch (AvUnsupportedSignatureVersionException e) {
                    LCLog.e("Unsupported Signature Version (Initialized) !"
                            + " Current Version = " + e.getSigVer()
                            + ", Support Version : " + e.getSupportedVer());
                    SDKConfig.isNeedUpgrade = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 更新完成後，刪除files目錄的av_raw檔
        if (isUpdated) {
            File directory = context.getFilesDir();
            new File(directory, SDKManager.DB_FILE_TEMP).delete();
        }

        return isUpdated;
    }

    /**
     * Returns null if the engine reports an error.
     */
    public static String getSignatureDBVersion() {
        String dbversion = null;

        try {
            dbversion = avEngine.getSignatureDBVersion();
        } catch (AvException e) {
            e.printStackTrace();
        }

        return dbversion;
    }

    /**
     * Engine errors are logged here and give 0 rather than reaching the caller.
     */
    public static int getSignatureDBCounts() throws AvException {
        int dbcounts = 0;

        try {
            dbcounts = avEngine.getSignatureDBCounts();
        } catch (AvException e) {
            e.printStackTrace();
        }

        return dbcounts;
    }
    //endregion

    //region Scan file methods
    protected static AvScanSession getAvScanSession(Context context, boolean isScanSystem, boolean isScanSDCard,
                                                    boolean isQuickScan, boolean isCloudScan) {
        AvScanSession session = null;

        try {
            initAvEngine(context);
            avEngine.setQuickScan(isQuickScan);
            avEngine.setCloudScan(isCloudScan);

            // A system scan takes precedence when both flags are set; with neither set, or when
            // the engine throws, the session is null.
            if (isScanSystem)
                session = avEngine.scanSystem();
            else if (isScanSDCard)
                session = avEngine.scanSDCard();

        } catch (AvException e) {
            e.printStackTrace();
        }

        return session;
    }

    /**
     * Does not call initAvEngine, so the engine must already be set up.
     */
    protected static AvResult scanFile(Object object, boolean isCloudScan) throws AvException {
        AvResult result = null;
        AvScanFileFactory factory = AvModule.getAvScanFileFactory();

        avEngine.setCloudScan(isCloudScan);

        AvScanFile file = null;
        // Only PackageInfo, File and String inputs are supported; any other object leaves file
        // null, and the method logs it and returns null.
        if (object instanceof PackageInfo)
            file = factory.create((PackageInfo) object);
        else if (object instanceof File)
            file = factory.create((File) object);
        else if (object instanceof String)
            file = factory.create((String) object);

        if (file == null) {
            LCLog.e("AvScanFile is null!");
        } else {
            result = avEngine.scanFile(file);

            if (result == null) {
                LCLog.e("AvResult is null!");
            }
        }

        return result;
    }
    //endregion

    //region Malware list methods
    public static List<DefaultAvResult> getMalwareList() {
        return malwareList;
    }

    protected static void clearMalwareList() {
        // The size check has no effect on the result; clear on an empty list is harmless.
        if (malwareList.size() > 0)
            malwareList.clear();
    }

    protected static void addMalwareItem(DefaultAvResult result) {
        // Results that are not malware are dropped.
        if (result.isMalware())
            malwareList.add(result);
    }

    protected static void delMalwareItem(DefaultAvResult resultDel) {
        for (DefaultAvResult result : malwareList) {
            if (result.getAvScanFile().getPackageName().equalsIgnoreCase(resultDel.getAvScanFile().getPackageName())) {
                malwareList.remove(resultDel);
                break;
            }
        }
    }

    protected static void saveMalwareList(Context context, long scanTime, int scanResultMode) {
        // Mode 3 saves nothing, not even the scan time.
        if (scanResultMode == 3) {
            return;
        }

        //寫入TIME資料
        saveScanTime(context, scanTime);

        //installCount
        PackageManager pManager = context.getPackageManager();
        // installCount is the total number of installed packages, not only the ones that were
        // scanned.
        List<PackageInfo> packages = pManager.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
        int installCount = packages.size();

        //malwareCount
        int malwareCount = malwareList.size();
        //systemCount
        int systemCount = 0;
        //sdcardCount
        int sdcardCount = 0;
        //adCount
        int adCount = 0;

        for (AvResult result : malwareList) {
            // Results that came from a PackageInfo count as system; every other source (File or
            // String) counts as SD card.
            if (result.getAvScanFile().getSourceType() == AvScanFile.SourceType.PackageInfo)
                systemCount++;
            else
                sdcardCount++;

            // Malware types are bit flags: a result counts as adware when its type shares any bit
            // with ADWARE.
            if ((result.getMalwareType().getId() & AvScanType.ADWARE.getId()) > 0)
                adCount++;
        }

        // In mode 1, a count is saved as -1 when that scan area is turned off in settings, so
        // readers can tell "not scanned" apart from zero.
        if (scanResultMode == 1) {
            if (!SharedPrefMgr.loadSharedPref(context, "AntivirusScanSystem", true, "AntivirusCategory"))
                systemCount = -1;

            if (!SharedPrefMgr.loadSharedPref(context, "AntivirusScanSDCard", true, "AntivirusCategory"))
                sdcardCount = -1;
        }

        // Each scan has its own preference file; for example, scanTime 2000 writes to
        // "AntivirusCategory_2000", which loadMalwareList reads back later.
        String SCAN_TIME = "AntivirusCategory" + "_" + String.valueOf(scanTime);

        //寫入Mode-資料集
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultMode", scanResultMode, SCAN_TIME);
        //寫入installCount-資料集
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultInstallCount", installCount, SCAN_TIME);
        //寫入malwareCount-資料集
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultMalwareCount", malwareCount, SCAN_TIME);
        //寫入systemCount-資料集
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultSystemCount", systemCount, SCAN_TIME);
        //寫入sdcardCount-資料集
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultSdcardCount", sdcardCount, SCAN_TIME);
        //寫入adCount-資料集
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultADCount", adCount, SCAN_TIME);
        //寫入ARRAY資料
        for (int i = 0; i < malwareList.size(); i++) {
            // Entries are keyed from 0 up to the malware count saved above, and loadMalwareList
            // reads back exactly that range.
            SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultNum" + "_" + i, malwareList.get(i).toString(), SCAN_TIME);
        }
    }

    private static void saveScanTime(Context context, long scanTime) {
        // The scan history is a comma-joined list of scan times stored in the shared
        // "AntivirusCategory" file.
        String scanListStr = SharedPrefMgr.loadSharedPref(context, "AntivirusScanResultTime", null, "AntivirusCategory");

        TreeSet<String> scanList;
        if (TextUtils.isEmpty(scanListStr)) {
            scanList = new TreeSet<String>();
        } else {
            // A TreeSet drops duplicate times and sorts them as strings, so first() is the
            // earliest time as long as all values have the same number of digits.
            scanList = new TreeSet<String>(Arrays.asList(scanListStr.split(",")));
        }
        scanList.add(String.valueOf(scanTime));

        // Worked case: the stored value is "1000" and the new scanTime is 2000. The set becomes
        // {1000, 2000}, its size of 2 is above 1, so the data and XML file for
        // "AntivirusCategory_1000" are removed and only "2000" is saved.
        if (scanList.size() > SCAN_LOG_MAX_VALUE) {
            //remove資料集
            SharedPrefMgr.clearSharedPref(context, "AntivirusCategory" + "_" + scanList.first());
            //delete file
            File prefFileDel = new File(context.getFilesDir().getParent() + "/shared_prefs/"
                    + "AntivirusCategory" + "_" + scanList.first() + ".xml");
            if (prefFileDel.exists()) {
                prefFileDel.delete();
            }

            scanList.remove(scanList.first());
        }

        String[] scanArray = scanList.toArray(new String[scanList.size()]);
        String scanArrayStr = "";
        for (String scan : scanArray) {
            scanArrayStr += (scan + ",");
        }

        // The set is never empty because a time was just added, so cutting the last character only
        // removes the trailing comma.
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanResultTime", scanArrayStr.substring(0, scanArrayStr.length() - 1), "AntivirusCategory");
    }

    public static void loadMalwareList(Context context, long scanTime) {
        clearMalwareList();
        int i = 0;
        String SCAN_TIME = "AntivirusCategory" + "_" + String.valueOf(scanTime);

        // The saved malware count sets how many indexed entries are read; it is 0 if nothing was
        // saved for this time.
        int scanCount = SharedPrefMgr.loadSharedPref(context, "AntivirusScanResultMalwareCount", 0, SCAN_TIME);

        for (i = 0; i < scanCount; i++) {
            String mal_obj = SharedPrefMgr.loadSharedPref(context, "AntivirusScanResultNum" + "_" + i, null, SCAN_TIME);

            // Missing entries are skipped, so the list can be shorter than the saved count.
            if (mal_obj != null) {
                DefaultAvResult res = new DefaultAvResult(mal_obj);

                malwareList.add(res);
            }
        }

        // Sorted by DefaultAvResult's own ordering, so the list order can differ from the order in
        // which results were saved.
        Collections.sort(malwareList);
    }
    //endregion

    //region Exclude file list methods
    public static List<AvResult> getExclusionList() {
        // Copies the engine's exclusions into a new list, so changing the returned list does not
        // change the engine.
        List<AvResult> resultList = new ArrayList<AvResult>();
        AvResult[] resultArray = avEngine.getAvScanExclusion().getAll();

        for (AvResult result : resultArray) {
            resultList.add(result);
        }

        return resultList;
    }

    private static void clearExclusionList() {
        avEngine.getAvScanExclusion().clear();
    }

    public static void addExclusionItem(AvResult result) {
        avEngine.getAvScanExclusion().add(result);
    }

    public static void delExclusionItem(AvResult resultToDel) {
        avEngine.getAvScanExclusion().remove(resultToDel);
    }

    public static void saveExclusionList(Context context) {
        //清除exclusion資料集
        int exclusionListSize = SharedPrefMgr.loadSharedPref(context, "AntivirusScanExclusionSize", 0, "AntivirusCategory");
        // Removes the keys from the previous save first, so a shorter list does not leave old
        // indexed entries behind.
        if (exclusionListSize != 0) {
            for (int i = 0; i < exclusionListSize; i++) {
                SharedPrefMgr.removeSharedPref(context, "AntivirusScanExclusionNum" + "_" + i, "AntivirusCategory");
            }
        }


        List<AvResult> el = getExclusionList();

        //寫入exclusion資料集
        //寫入SIZE資料
        SharedPrefMgr.saveSharedPref(context, "AntivirusScanExclusionSize", el.size(), "AntivirusCategory");
        //寫入ARRAY資料
        for (int i = 0; i < el.size(); i++) {
            SharedPrefMgr.saveSharedPref(context, "AntivirusScanExclusionNum" + "_" + i, el.get(i).toString(), "AntivirusCategory");
        }
    }

    private static void loadExclusionList(Context context) {
        clearExclusionList();

        int exclusionSizeCount = SharedPrefMgr.loadSharedPref(context, "AntivirusScanExclusionSize", 0, "AntivirusCategory");

        if (exclusionSizeCount != 0) {
            for (int i = 0; i < exclusionSizeCount; i++) {
                String item = SharedPrefMgr.loadSharedPref(context, "AntivirusScanExclusionNum" + "_" + i, null, "AntivirusCategory");

                if (item != null) {
                    DefaultAvResult result = new DefaultAvResult(item);

                    // An entry is restored only when its package is still installed; the lookup
                    // throws NameNotFoundException for removed apps, and those entries are logged
                    // and left out.
                    if (result.getAvScanFile() != null) {
                        try {
                            context.getPackageManager().getPackageInfo(result.getAvScanFile().getPackageName(),
                                    PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);

                            avEngine.getAvScanExclusion().add(result);
                        } catch (PackageManager.NameNotFoundException e) {
                            LCLog.e("The package = " + result.getAvScanFile().getPackageName() + " is not found!");
                        }
                    }
                }
            }

        }
    }

    public static boolean isExclusion(final String filePath) {
        boolean isExclusion = false;

        // Matches by file path string, not by result object.
        isExclusion = avEngine.getAvScanExclusion().contains(filePath);

        return isExclusion;
    }
    //endregion

    //region Search by keyword methods
    public static List<AvSignature> getSearchList() {
        // Returns the current list object; searchMalware puts a new list in its place, so a
        // reference taken earlier is not updated by a later search.
        return searchList;
    }

    public static void clearSearchList() {
        if (searchList.size() > 0)
            searchList.clear();
    }

    public static void addSearchItem(AvSignature result) {
        searchList.add(result);
    }

    public static boolean searchMalware(Context context, String keyword, int pageSize) throws AvException {
        AvSignature[] sig_list = null;
        boolean result = false;

        clearSearchList();

        // pageSize is passed to the engine as is; a null reply leaves the search list empty.
        sig_list = avEngine.querySignatureDB(keyword, pageSize);
        if (sig_list != null) {
            searchList = new ArrayList<AvSignature>(Arrays.asList(sig_list));

            // Returns true only when the query found at least one signature.
            if (searchList.size() != 0)
                result = true;
        }

        return result;
    }
    //endregion

    //region scan / filter setting methods
    public static Set<AvScanType> getAvScanTypeFilter() {
        Set<AvScanType> filter = null;

        // Gives null before initialization instead of an empty set.
        if (isInitialized) {
            filter = avEngine.getAvScanTypeFilter().getAllAvScanTypes();
        }

        return filter;
    }

    public static void addAvScanTypeFilter(AvScanType type) {
        // Calls made before initialization are silently ignored, so a filter change can be lost if
        // it comes too early.
        if (isInitialized) {
            avEngine.getAvScanTypeFilter().addAvScanType(type);
        }
    }

    public static void removeAvScanTypeFilter(AvScanType type) {
        if (isInitialized) {
            avEngine.getAvScanTypeFilter().removeAvScanType(type);
        }
    }
    //endregion

}
