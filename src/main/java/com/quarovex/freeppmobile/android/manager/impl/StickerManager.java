/*
 * Keeps the local sticker catalogue in step with the server and the SD card. Package lists from
 * HTTP responses are merged into the package tables, and images and zip archives are requested
 * through Freepp.http_kit. Results come back through callBackListener, which dispatches by
 * response type to the onReceived methods. A downloaded zip is unpacked into the package
 * directory, and each sticker file found there is inserted or updated in the sticker table.
 * Per-package download progress lives in two concurrent maps (status and request id) that
 * retriveZipPkg fills and the zip response clears. UI results are Message objects posted to
 * UiEventCenter, while built-in package install progress is broadcast as an Intent.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.config.CommonConfig;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.db.dao.StickerDao;
import com.quarovex.freeppmobile.android.db.dao.StickerPkgDao;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.entity.MsgOfSticker;
import com.quarovex.freeppmobile.android.entity.Sticker;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.NewFunctions;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;
import com.quarovex.freeppmobile.android.utility.StickerUtil;
import com.quarovex.freeppmobile.android.utility.Util;
import com.quarovex.freeppmobile.android.utility.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives HTTP results via callBackListener and turns them into table updates and UI messages;
 * all table access goes through the two DAO fields.
 */
public class StickerManager implements HttpCallbackListener {

    private final static String TAG = StickerManager.class.getSimpleName();

    /**
     * Created by the first getInstances call and reused for every later call.
     */
    private static StickerManager mStickerManager;
    /**
     * Download phase per package name. A missing key reads as FINISHED in getStickerZipPkgStatus,
     * so removing the key is how a download is shown as ended, whether it succeeded or failed.
     */
    private Map<String, StickerStatus> stickerStatusMap = new ConcurrentHashMap<String, StickerStatus>();
    /**
     * Request id returned by http_kit.downloadStickerPackage for each package name, kept until the
     * zip response for that package clears it; getStickerRequestId exposes it.
     */
    private Map<String, String> stickerRequestMap = new ConcurrentHashMap<String, String>();

    private static final String TUBAOBAO_TITLE = "Tubao";
    private static final String TUBAOBAO_SIMPLEDES = "Superhero Tubao";
    private static final String SINKOMIC_TITLE = "Sinkomic";
    private static final String SINKOMIC_SIMPLEDES = "Funny Sinkomic family";

    private StickerDao mStickerDao = null;
    private StickerPkgDao mStickerPkgDao = null;

    /**
     * Only DOWNLOADING and UNZIP are ever put into stickerStatusMap; FINISHED is the default
     * returned for an absent key.
     */
    public enum StickerStatus {
        DOWNLOADING, UNZIP, FINISHED;
    }

    /**
     * Both DAOs are created once here and shared by every method of the instance.
     */
    private StickerManager() {
        mStickerDao = new StickerDao();
        mStickerPkgDao = new StickerPkgDao();
    }

    public static StickerManager getInstances() {
        if (mStickerManager == null) {
            mStickerManager = new StickerManager();
        }
        return mStickerManager;
    }

    /**
     * Merges the sticker package list received from the server into the local
     * tables: keeps the local status of known packages, marks the sticker
     * function as new when an unknown package appears, and queues installed
     * packages with a newer client version for auto update.
     * 
     * @param jsonArray package list as JSON array text
     */
    public synchronized void onReceivedPackageInfo(String jsonArray) {
        // Null or empty text is ignored without any message. A JSONException anywhere aborts the
        // loop and skips the table rewrite and auto updates at the end, though earlier entries may
        // already have had their download record updated and images requested.
        if (!TextUtils.isEmpty(jsonArray)) {
            try {
                boolean isNew = false;

                JSONArray jsArray = new JSONArray(jsonArray);
                List<StickerPackage> newStickerList = new ArrayList<StickerPackage>();
                Map<String, StickerPackage> needUpdatePkg = new HashMap<String, StickerPackage>();

                // Both lookups are snapshots taken before the loop, keyed by pkgName, so rows
                // written during the loop are not seen by later iterations.
                HashMap<String, StickerPackage> curStickerPkg = getAllStickerPkgMap();
                HashMap<String, StickerPackage> downloadStickerPkg = getDownloadStickerPkgMap();
                for (int i = 0; i < jsArray.length(); i++) {
                    StickerPackage sp = new StickerPackage(jsArray.getJSONObject(i));

                    String spPkgName = sp.pkgName;
                    StickerPackage stickerPkg = curStickerPkg.get(spPkgName);
                    StickerPackage downLoadStickerPkg = downloadStickerPkg.get(spPkgName);
                    // A package counts as new only when its name is in neither the package table
                    // nor the download table; one such entry is enough to set the flag.
                    if (stickerPkg == null && downLoadStickerPkg == null) {// Discovery
                                                                           // new
                                                                           // sticker
                                                                           // pkg
                        isNew = true;
                    }

                    // The server status is replaced by the local one. The version check sits
                    // inside this branch, so it runs only when the statuses differ. Example: local
                    // status 2 with clientVersion 3 and server status 0 with clientVersion 4 gives
                    // sp.pkgStatus 2, and the package is queued for update.
                    if ((stickerPkg != null && sp.pkgStatus != stickerPkg.pkgStatus)) {// keep
                                                                                       // local
                                                                                       // status
                        sp.pkgStatus = stickerPkg.pkgStatus;
                        if (sp.pkgStatus == 2 && stickerPkg.clientVersion < sp.clientVersion) {
                            needUpdatePkg.put(sp.pkgName, sp);
                        }
                    }

                    // Update the downloaded package record
                    if (downLoadStickerPkg != null) {
                        // A package present in the download table is set to status 2 whatever the
                        // earlier steps chose, and its download record is refreshed with the
                        // server fields.
                        sp.pkgStatus = 2;
                        mStickerPkgDao.updateDownloadStickerpkg(sp);
                    }

                    // One entry per server item goes into the list that replaces the package
                    // table.
                    newStickerList.add(sp);
                    // Only images whose local file is missing are requested here; see
                    // checkAndDownloadPackageImage.
                    checkAndDownloadPackageImage(sp);
                }
                if (isNew) {// a new stickerPkg was found, mark the sticker
                            // function as new
                    NewFunctions.setShowNewFuction(4);
                }

                // The rewrite comes before the auto updates because retriveZipPkg reads the
                // package row back from the table and needs the merged row.
                deleteAndAddStickerpkg(newStickerList);
                handlerAutoUpdateStickerPkg(needUpdatePkg);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * For each queued package, the zip is downloaded again with isUpdate true, which leaves
     * pkgStatus and stickerStatusMap untouched. Then all three images are requested even if they
     * already exist on disk.
     */
    private void handlerAutoUpdateStickerPkg(Map<String, StickerPackage> needUpdatePkg) {
        for (String pkgname : needUpdatePkg.keySet()) {
            StickerPackage stickerpkg = needUpdatePkg.get(pkgname);
            if (stickerpkg != null) {
                retriveZipPkg(stickerpkg.pkgName, true);
                downloadUpdateInfo(stickerpkg);
            }
        }
    }

    private void deleteAndAddStickerpkg(List<StickerPackage> newStickerList) {
        mStickerPkgDao.deleteAllOlderAndInsertAlllNew(newStickerList);
    }

    /**
     * Builds a pkgName lookup of the package table for the merge; if two rows share a name, the
     * later one wins.
     */
    private HashMap<String, StickerPackage> getAllStickerPkgMap() {
        List<StickerPackage> stickerPackageFromDB = mStickerPkgDao.queryStickerPackage();

        HashMap<String, StickerPackage> curStickerPkg = new HashMap<String, StickerPackage>();

        for (StickerPackage sp : stickerPackageFromDB) {
            curStickerPkg.put(sp.pkgName, sp);
        }
        return curStickerPkg;
    }

    /**
     * Same lookup as getAllStickerPkgMap, built from the download table instead.
     */
    private HashMap<String, StickerPackage> getDownloadStickerPkgMap() {
        List<StickerPackage> stickerPackageFromDB = mStickerPkgDao.queryDownloadStickerPkg();

        HashMap<String, StickerPackage> curStickerPkg = new HashMap<String, StickerPackage>();

        for (StickerPackage sp : stickerPackageFromDB) {
            curStickerPkg.put(sp.pkgName, sp);
        }
        return curStickerPkg;
    }

    public void addStickerPkgInfo(StickerPackage sp) {
        mStickerPkgDao.addStickerPackage(sp);
    }

    public void updateStickerPkgInfo(StickerPackage sp) {
        mStickerPkgDao.updateStickerPackage(sp);
    }

    /**
     * get Package By Package name
     * 
     * @param stickerPkgName
     */
    public StickerPackage getStickerPkgByPkgName(String stickerPkgName) {
        return mStickerPkgDao.queryStickerPackage(stickerPkgName);
    }

    /**
     * handler default sticker pkg in assets, only done once; a config flag
     * records that it was already unzipped.
     */
    public synchronized void handlerDefaultStickerPkg() {
        // The flag is written before the copy, so a failed copy or unzip is not retried on later
        // calls; handlerDefaultStickerPkgForces repeats the work without reading or writing the
        // flag.
        if (CommonConfig.getInstance().getBoolean("key.unzip.default.sticker.pkg", false)) {
            Print.d(TAG, "default sticker had unziped!");
        } else {
            CommonConfig.getInstance().put("key.unzip.default.sticker.pkg", true);

            Print.d(TAG, "start copy file");
            // Progress runs 10 before the copy and 20 after it, then 50 and 100 as
            // handlerDefaultSticker installs each package; a failed copy stops at 10.
            broadcastProcess(10);

            // A result of -1 from copyStickerZipToSDCard ends the work here and installs nothing.
            if (StickerUtil.copyStickerZipToSDCard() == -1) {
                Print.d(TAG, "copy file error!");
            } else {
                Print.d(TAG, "end copy file");
                broadcastProcess(20);

                handlerDefaultSticker();
            }
        }

    }

    /**
     * handler default sticker pkg in assets, regardless of whether it was
     * already done before.
     */
    public synchronized void handlerDefaultStickerPkgForces() {
        // Same copy, broadcast and install sequence as handlerDefaultStickerPkg, run
        // unconditionally and without touching the config flag.
        Print.d(TAG, "start copy file");
        broadcastProcess(10);

        if (StickerUtil.copyStickerZipToSDCard() == -1) {
            Print.d(TAG, "copy file error!");
        } else {
            Print.d(TAG, "end copy file");
            broadcastProcess(20);

            handlerDefaultSticker();
        }

    }

    /**
     * unzip and install the two built-in sticker packages
     */
    private void handlerDefaultSticker() {
        // Each built-in package is unzipped, its stickers installed, and then it is recorded in
        // the download table. An IOException in the first package skips the second one and the 50
        // and 100 broadcasts. A missing zip makes handlerZipPkg return quietly, so the package is
        // still added to the download table.
        try {
            StickerPackage sp = new StickerPackage();
            sp.pkgLabel = TUBAOBAO_TITLE;
            sp.pkgName = "tubaobao";
            // The icon path is STICKER_PATH followed directly by the name, with no file extension
            // added.
            sp.pkgIcon = String.format("%s%s", ConvMMSConstant.STICKER_PATH,
                    "tubaobao_icon");
            sp.pkgSimpleSummary = TUBAOBAO_SIMPLEDES;
            handlerZipPkg(sp);
            mStickerPkgDao.addDownloadStickerPkg(sp);
            broadcastProcess(50);

            StickerPackage sp1 = new StickerPackage();
            sp1.pkgLabel = SINKOMIC_TITLE;
            sp1.pkgName = "xinkamike";
            sp1.pkgIcon = String.format("%s%s", ConvMMSConstant.STICKER_PATH,
                    "xinkamike_icon");
            sp1.pkgSimpleSummary = SINKOMIC_SIMPLEDES;
            handlerZipPkg(sp1);
            mStickerPkgDao.addDownloadStickerPkg(sp1);
            broadcastProcess(100);
        } catch (IOException e) {
            Print.w(TAG, "unzip sticker pkg error", e);
        }
    }

    /**
     * Progress goes as an int extra in a broadcast Intent; when Freepp.context is null, the value
     * is only logged.
     */
    private void broadcastProcess(int process) {
        Print.d(TAG, String.format("sticker broadcastProcess value is %s", process));

        Intent intent = new Intent();
        intent.setAction("action.freepp.load.progress");
        intent.putExtra("key.freepp.load.progress", process);

        if (Freepp.context != null) {
            Freepp.context.sendBroadcast(intent);
        }
    }

    /**
     * Returns without throwing when the zip is absent; otherwise it unpacks into getStickerDir and
     * scans that directory through installPackage. ZipException and IOException from unzipping
     * propagate to the caller.
     */
    private void handlerZipPkg(StickerPackage sp) throws ZipException, IOException {
        File zipFile = new File(sp.getStickerZipFile());
        if (!zipFile.exists()) {
            Print.e(TAG, String.format("sticker package in %s is not existed",
                    sp.getStickerZipFile()));
            return;
        }

        ZipUtil.unzipFile(zipFile, sp.getStickerDir());

        installPackage(sp);
    }

    /**
     * Each image is requested only when both its remote URL and local path are set and the local
     * file does not exist yet. For example, with the icon already on disk but the snapshot
     * missing, only the snapshot is requested.
     */
    public void checkAndDownloadPackageImage(StickerPackage sp) {

        if (!TextUtils.isEmpty(sp.pkgIconUrl) && !TextUtils.isEmpty(sp.pkgIcon)
                && !new File(sp.pkgIcon).exists()) {
            downloadIcon(sp);
        }
        if (!TextUtils.isEmpty(sp.snapShortUrl) && !TextUtils.isEmpty(sp.snapShort)
                && !new File(sp.snapShort).exists()) {
            downloadSnapshot(sp);
        }
        if (!TextUtils.isEmpty(sp.topicImgUrl) && !TextUtils.isEmpty(sp.topicImg)
                && !new File(sp.topicImg).exists()) {
            downloadTopic(sp);
        }
    }

    /**
     * Same checks as checkAndDownloadPackageImage without the file-exists test, so images already
     * on disk are requested again; used for auto updates of installed packages.
     */
    public void downloadUpdateInfo(StickerPackage sp) {

        if (!TextUtils.isEmpty(sp.pkgIconUrl) && !TextUtils.isEmpty(sp.pkgIcon)) {
            downloadIcon(sp);
        }
        if (!TextUtils.isEmpty(sp.snapShortUrl) && !TextUtils.isEmpty(sp.snapShort)) {
            downloadSnapshot(sp);
        }
        if (!TextUtils.isEmpty(sp.topicImgUrl) && !TextUtils.isEmpty(sp.topicImg)) {
            downloadTopic(sp);
        }
    }

    /**
     * download icon, snapshot and topic image of a stickerPkg
     * 
     * @param sp
     */
    public void downloadPackageImage(StickerPackage sp) {
        // No URL or path checks here; empty values are passed straight to the download calls.
        downloadIcon(sp);
        downloadSnapshot(sp);
        downloadTopic(sp);
    }

    /**
     * Stored URLs are URL-encoded and decoded as UTF-8 before the request. Every Java platform
     * supports UTF-8, so the catch only satisfies the checked exception the decode API declares.
     */
    private void downloadIcon(StickerPackage sp) {
        try {
            Freepp.http_kit.downloadStkPkgIcon(sp.pkgName, URLDecoder.decode(sp.pkgIconUrl, "UTF-8"), sp.pkgIcon);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same decoding as downloadIcon, applied to the snapshot URL.
     */
    private void downloadSnapshot(StickerPackage sp) {
        try {
            Freepp.http_kit.downloadStkPkgSnapShot(sp.pkgName, URLDecoder.decode(sp.snapShortUrl, "UTF-8"),
                    sp.snapShort);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same decoding as downloadIcon, applied to the topic image URL.
     */
    private void downloadTopic(StickerPackage sp) {
        try {
            Freepp.http_kit.downloadStkTopicImg(sp.pkgName, URLDecoder.decode(sp.topicImgUrl, "UTF-8"), sp.topicImg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file must decode as a bitmap. The row is updated only when the package exists and its
     * stored snapshot path differs, and an unknown package is ignored. The value 1 passed to
     * updateStickerPkgIcon is the one this class uses for snapshots, beside 2 for icons and 3 for
     * topic images.
     */
    public synchronized void onReceivedSnapshot(String pkgName, String path) {
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(path)) {
            boolean snapBitmap = ImageUtil.isBitmap(path);
            if (snapBitmap) {
                StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
                if (sp == null || sp.snapShort == null || !sp.snapShort.equals(path)) {
                    if (sp != null) {
                        sp.snapShort = path;
                        mStickerPkgDao.updateStickerPkgIcon(pkgName, 1, path);
                    }
                }
            }
        }
    }

    public synchronized void onReceivedPackageIcon(String pkgName, String path) {
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(path)) {
            boolean iconBitmap = ImageUtil.isBitmap(path);
            if (iconBitmap) {

                StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
                StickerPackage downloadSp = mStickerPkgDao.queryDownloadStickerPackage(pkgName);

                // Unlike the snapshot case, the update also runs when the download-table row is
                // missing or holds a different icon, even if the package table already matches. A
                // package with no row in the package table is still skipped.
                if (sp == null
                        || sp.pkgIcon == null
                        || !sp.pkgIcon.equals(path)
                        || downloadSp == null
                        || downloadSp.pkgIcon == null
                        || !downloadSp.pkgIcon.equals(path)) {
                    if (sp != null) {
                        sp.pkgIcon = path;
                        mStickerPkgDao.updateStickerPkgIcon(pkgName, 2, path);
                    }
                }

            }
        }
    }

    /**
     * Works like onReceivedPackageIcon, comparing topic paths and passing 3 to
     * updateStickerPkgIcon.
     */
    public synchronized void onReceivedTopic(String pkgName, String path) {
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(path)) {
            boolean iconBitmap = ImageUtil.isBitmap(path);
            if (iconBitmap) {

                StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
                StickerPackage downloadSp = mStickerPkgDao.queryDownloadStickerPackage(pkgName);

                if (sp == null
                        || sp.topicImg == null
                        || !sp.topicImg.equals(path)
                        || downloadSp == null
                        || downloadSp.topicImg == null
                        || !downloadSp.topicImg.equals(path)) {
                    if (sp != null) {
                        sp.topicImg = path;
                        mStickerPkgDao.updateStickerPkgIcon(pkgName, 3, path);
                    }
                }

            }
        }
    }

    /**
     * get sticker package Status
     * 
     * @param pkgName
     */
    public StickerStatus getStickerZipPkgStatus(String pkgName) {
        // An absent key, meaning no download was started or the last one has ended, reports
        // FINISHED.
        StickerStatus value = stickerStatusMap.get(pkgName);
        if (value == null) {
            value = StickerStatus.FINISHED;
        }
        return value;
    }

    /**
     * get sticker package request id
     * 
     * @param pkgName
     */
    public String getStickerRequestId(String pkgName) {
        // Null or empty ids are normalised to an empty string, so callers need no null check.
        String requestId = stickerRequestMap.get(pkgName);
        if (TextUtils.isEmpty(requestId)) {
            requestId = "";
        }
        return requestId;
    }

    /**
     * retrieve Sticker Package by packageName
     * 
     * @param pkgName
     * @param isUpdate if is true ,it says sticker package had downloaded,reason
     *            is need update..
     */
    public void retriveZipPkg(String pkgName, boolean isUpdate) {
        // Storage checks come first and post a result of -1 with the package name before any table
        // change.
        if (!SDCardUtil.getExternalStorageCard()) {
            sendHandlerMsg(9050001, -1, pkgName);
            return;
        }
        if (!SDCardUtil.diskSpaceAvailable()) {
            sendHandlerMsg(9050002, -1, pkgName);
            return;
        }

        // An unknown package name ends here without posting any message.
        StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
        if (sp != null) {
            // A first download marks the row with status 1 and the map with DOWNLOADING, and a
            // negative DAO result stops before the request. With isUpdate true, the row keeps its
            // status, so an installed package still shows as installed while the new zip
            // downloads.
            if (!isUpdate) {
                sp.pkgStatus = 1;
                if (mStickerPkgDao.updateStickerPackage(sp) < 0) {
                    return;
                }
                stickerStatusMap.put(pkgName, StickerStatus.DOWNLOADING);
            }

            // The request id is stored for updates too, replacing any earlier id for the same
            // package.
            String requestId = Freepp.http_kit.downloadStickerPackage(sp);

            stickerRequestMap.put(pkgName, requestId);
        }
    }

    /**
     * The path argument is only checked for emptiness; the file unpacked is the one at
     * sp.getStickerZipFile(). A missing row or missing file returns without posting a message.
     */
    public synchronized void onReceivedZipPkg(String pkgName, String path) {
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(path)) {
            StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
            if (sp == null) {
                return;
            }

            File zipFile = new File(sp.getStickerZipFile());
            if (!zipFile.exists()) {
                Print.e(TAG, String.format("sticker package in %s is not existed",
                        sp.getStickerZipFile()));
                return;
            }
            // UNZIP is visible to getStickerZipPkgStatus while the unpacking runs on the calling
            // thread inside this synchronized method.
            stickerStatusMap.put(pkgName, StickerStatus.UNZIP);
            try {
                ZipUtil.unzipFile(zipFile, sp.getStickerDir());

                // Stickers are installed before the status becomes 2 and the download record is
                // added, so any exception leaves the row at its earlier status and posts 9050005
                // with -1 instead of the success message.
                installPackage(sp);
                sp.pkgStatus = 2;
                mStickerPkgDao.updateStickerPackage(sp);
                mStickerPkgDao.addDownloadStickerPkg(sp);
                sendHandlerMsg(9050003, 0, pkgName);
            } catch (Exception e) {
                sendHandlerMsg(9050005, -1, pkgName);
                e.printStackTrace();
            } finally {
                // Both map entries are cleared on success and on failure, so the package reads as
                // FINISHED and has an empty request id afterwards.
                stickerStatusMap.remove(pkgName);
                stickerRequestMap.remove(pkgName);
            }

            stickerStatusMap.remove(pkgName);
            stickerRequestMap.remove(pkgName);
        } else {
            // An empty name or path posts the same code as success, but with result -1.
            sendHandlerMsg(9050003, -1, pkgName);
        }
    }

    /**
     * install sticker package and insert it to table.
     * 
     * @param sp
     */
    private void installPackage(StickerPackage sp) {
        // Needs the unpacked directory and returns quietly without it; the thumbnail directory is
        // only created here. Only plain files directly inside the directory are scanned. Examples:
        // "a_01.stk" is accepted, "icon.png" is skipped silently for lacking "_", and "a_01.png"
        // is logged and skipped.
        File stkDir = new File(sp.getStickerDir());
        File tnDir = new File(sp.getThumbnailDir());
        if (!stkDir.exists()) {
            return;
        }

        if (!tnDir.exists()) {
            tnDir.mkdirs();
        }

        File[] files = stkDir.listFiles();

        for (File file : files) {
            if (file != null && !file.isDirectory()) {
                if (!file.getName().contains("_")) {
                    continue;
                }

                if (!file.getName().endsWith("stk") && !file.getName().endsWith("ani")) {
                    Print.e(TAG,
                            "scanningStickerPkgDirectory:error_file:" + file.getAbsolutePath());
                    continue;
                }

                // A row is inserted when the stickerId is new and overwritten otherwise, so
                // reinstalling a package refreshes its stickers without duplicate rows.
                Sticker stk = new Sticker(file);

                // insert or update
                Sticker sticker = mStickerDao.querySticker(stk.stickerId);
                if (sticker == null) {
                    mStickerDao.addSticker(stk);
                } else {
                    mStickerDao.updateSticker(stk);
                }

            }
        }
    }

    /**
     * retriveSticker by stickerId
     * 
     * @param stickerId
     */
    public void retriveSticker(String stickerId) {
        // Ids without a row are ignored; a download is requested only for stickers already in the
        // table, such as the temporary rows added by addTempSticker.
        Sticker sticker = mStickerDao.querySticker(stickerId);
        if (sticker != null) {
            Freepp.http_kit.downloadSticker(sticker);
        }
    }

    /**
     * load sticker detail info
     * 
     * @param id
     */
    public Sticker loadSticker(String id) {
        // Rows still at status 1 are reported as absent, so callers get a sticker only once its
        // download has been marked done in onReceivedStk.
        Sticker sticker = mStickerDao.querySticker(id);

        if (sticker == null || sticker.stickerStatus == 1) {
            // 1 : downloading, other :finished
            sticker = null;
        }

        return sticker;
    }

    public synchronized void onReceivedStickerMessage(MsgOfSticker msgObj) {
        if (msgObj != null) {
            if (msgObj.mime.startsWith("sticker/")) {
                if (!msgObj.mime.endsWith("stk") || !msgObj.mime.endsWith("ani")) {
                    // An unknown sticker first gets a temporary row, and the download is requested
                    // only if that insert returns a positive id. A known sticker is downloaded
                    // again when its path is empty or the file is gone.
                    Sticker sticker = mStickerDao.querySticker(msgObj.content);
                    if (sticker == null) {
                        if (addTempSticker(msgObj.mime, msgObj.content) > 0) {
                            retriveSticker(msgObj.content);
                        }
                    } else {

                        if (TextUtils.isEmpty(sticker.stickerPath)
                                || !new File(sticker.stickerPath).exists()) {
                            retriveSticker(msgObj.content);
                        }
                    }
                }
            }
        }
    }

    /**
     * get sticker by sticker id
     * 
     * @param stickerId
     */
    public Sticker getStickerByStickerId(String stickerId) {
        return mStickerDao.querySticker(stickerId);
    }

    /**
     * get sticker list by specified package
     * 
     * @param packageName
     */
    public IndexedList getStickerListByStickerPkg(String packageName) {
        return mStickerDao.queryStickerByPkg(packageName);
    }

    /**
     * get all download sticker package
     */
    public List<StickerPackage> getAllDownloadStickerPkg() {
        return mStickerPkgDao.queryDownloadStickerPkg();
    }

    /**
     * get all sticker package; requests the package info from the server when
     * none is stored
     */
    public List<StickerPackage> getAllStickerPkg() {
        // The stored list is returned even when empty. The server request does not wait: a later
        // response of type 10048 handled in callBackListener is merged by onReceivedPackageInfo.
        List<StickerPackage> stickerPkgList = mStickerPkgDao.queryStickerPackage();
        if (stickerPkgList == null || stickerPkgList.isEmpty()) {
            Freepp.http_kit.retrieveStickerPackageInfo();
        }
        return stickerPkgList;
    }

    /**
     * add temp sticker
     * 
     * @param mime stickerMime
     * @param stickerId stickerId
     */
    private long addTempSticker(String mime, String stickerId) {
        // The type is the text after the last "/". Example: mime "sticker/stk" with id "abc" gives
        // type "stk" and path STICKER_TEMPFILE_PATH + "abc.stk". A mime without "/" gives
        // lastIndexOf -1, so the whole string becomes the type.
        String type = mime.substring(mime.lastIndexOf("/") + 1, mime.length());
        Sticker sticker = new Sticker();
        sticker.stickerId = stickerId;
        sticker.stickerMime = mime;
        sticker.stickerStatus = 1;// 1:Downloading
        // Status 1 keeps loadSticker returning null until onReceivedStk sets status 2 for this id.
        sticker.pkgName = "temp_pkg";

        File tempFile = new File(ConvMMSConstant.STICKER_TEMPFILE_PATH);
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }

        sticker.stickerPath = String.format("%s%s.%s",
                ConvMMSConstant.STICKER_TEMPFILE_PATH, stickerId, type);
        // The id comes from a received message, so the built path is resolved and must stay under
        // the temp directory. An id such as "../x" that resolves elsewhere returns -1, which also
        // stops onReceivedStickerMessage from requesting it.
        if (!isInsideDir(tempFile, new File(sticker.stickerPath))) {
            Print.e(TAG, "addTempSticker:invalid sticker path");
            return -1;
        }
        return mStickerDao.addSticker(sticker);
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The separator is appended so
     * that a sibling such as "/a/temp2/x" does not match base "/a/temp". An IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Send Handler message
     * 
     * @param msgWhat
     * @param result
     * @param object
     */
    private void sendHandlerMsg(int msgWhat, int result, Object object) {
        // The code goes in what, the result in arg1 (0 or -1 in this class) and the payload,
        // usually the package name, in obj; everything is posted under one event key.
        Message msg = new Message();
        msg.what = msgWhat;
        msg.arg1 = result;
        msg.obj = object;
        UiEventCenter.post("STICKER_IN_EVENT_CENTER", msg);
    }

    /**
     * Send Handler message
     * 
     * @param msgWhat
     * @param result
     */
    private void sendHandlerMsg(int msgWhat, String result) {
        // Variant carrying the package name in obj; arg1 keeps Message's default of 0.
        Message msg = new Message();
        msg.what = msgWhat;
        msg.obj = result;
        UiEventCenter.post("STICKER_IN_EVENT_CENTER", msg);
    }

    @Override
    public void callBackListener(ReqResponse reqResponse) {
        // Types not listed fall through with no effect, and apart from 10033, a non-zero result
        // code is ignored.
        switch (reqResponse.getType()) {
            case 10031:
                if (reqResponse.getResultCode() == 0) {
                    Map<String, Object> stickervalue = reqResponse.getTransmissionValue();
                    onReceivedStk((String) stickervalue.get("stickerId"),
                            (String) stickervalue.get("stickerPath"));
                }
                break;
            // On success the zip is unpacked. Result code 1023 and any other failure both clear
            // the package's map entries, so it reads FINISHED again, and they post different codes
            // with the package name.
            case 10033: {
                Map<String, Object> value = reqResponse.getTransmissionValue();
                if (reqResponse.getResultCode() == 0) {
                    onReceivedZipPkg((String) value.get("pkgName"), (String) value.get("filePath"));
                } else if (reqResponse.getResultCode() == 1023) {
                    stickerStatusMap.remove((String) value.get("pkgName"));
                    stickerRequestMap.remove((String) value.get("pkgName"));

                    sendHandlerMsg(9050008, (String) value.get("pkgName"));
                } else {
                    stickerStatusMap.remove((String) value.get("pkgName"));
                    stickerRequestMap.remove((String) value.get("pkgName"));

                    sendHandlerMsg(9050006, (String) value.get("pkgName"));
                }
                break;
            }
            case 10048: {
                if (reqResponse.getResultCode() == 0) {
                    // The package list is read from the HTTP value map, not the transmission value
                    // used by the other cases.
                    Map<String, Object> httpValue = reqResponse.getHttpValue();
                    onReceivedPackageInfo((String) httpValue.get("sticker_pkg"));
                }
                break;
            }
            case 10037: {
                if (reqResponse.getResultCode() == 0) {
                    Map<String, Object> value = reqResponse.getTransmissionValue();
                    onReceivedPackageIcon((String) value.get("pkgName"),
                            (String) value.get("filePath"));
                }
                break;
            }
            case 10038: {
                if (reqResponse.getResultCode() == 0) {
                    Map<String, Object> value = reqResponse.getTransmissionValue();
                    onReceivedSnapshot((String) value.get("pkgName"),
                            (String) value.get("filePath"));
                }
                break;
            }
            case 10065: {
                if (reqResponse.getResultCode() == 0) {
                    Map<String, Object> topicValue = reqResponse.getTransmissionValue();
                    onReceivedTopic((String) topicValue.get("pkgName"),
                            (String) topicValue.get("filePath"));
                }
                break;
            }
        }

    }

    /**
     * Status 2 is set only when the row exists and a file exists at the given path; the path is
     * not compared with the stored stickerPath. The posted message carries no object.
     */
    public synchronized void onReceivedStk(String id, String path) {
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(path)) {
            Sticker sticker = mStickerDao.querySticker(id);
            if (sticker != null) {
                File file = new File(path);
                if (file.exists()) {
                    sticker.stickerStatus = 2;
                    mStickerDao.updateSticker(sticker);
                    sendHandlerMsg(9050004, 0, null);
                }
            }
        }
    }

    /**
     * delete selected sticker package
     * 
     * @param mStickerSelectList
     */
    public void deleteStickerPkg(List<StickerPackage> mStickerSelectList) {

        // Rows are deleted first whatever the storage state; the files are removed only when
        // external storage is available, so without it the files stay on disk.
        mStickerPkgDao.deleteStickerPkg(mStickerSelectList);

        if (SDCardUtil.getExternalStorageCard()) {
            for (StickerPackage stickerPkg : mStickerSelectList) {
                // For each package, the zip file, the unpacked sticker folder and the thumbnail
                // folder are removed, all named after pkgName.
                Util.deleteFile(String.format("%s%s.zip", ConvMMSConstant.STICKER_PATH,stickerPkg.pkgName));

                Util.deleteFold(String.format("%s%s",ConvMMSConstant.STICKER_PATH, stickerPkg.pkgName));
                Util.deleteFold(String.format("%s%s",ConvMMSConstant.THUMBNAIL_PATH, stickerPkg.pkgName));
            }
        }
    }
}
