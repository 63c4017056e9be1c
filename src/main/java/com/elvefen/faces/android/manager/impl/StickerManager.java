/*
 * Keeps the local sticker store in step with the server: which packages exist, which are
 * downloaded and installed, and which single stickers are on disk. Most server work starts as a
 * command pushed through CommandManager, and the returned request id is saved in
 * stickerRequestMap. The reply comes back through callBackListener, which starts a file download
 * and saves the download id in requestDownloadMap. The finished download arrives in handleMessage,
 * which unzips and installs a package on a single-thread executor, or saves a single .stk file.
 * All results go to the UI as Message objects posted on the sticker event-center topic, with arg1
 * 0 for success and -1 for failure.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.CommonConfig;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.db.dao.StickerDao;
import com.elvefen.faces.android.db.dao.StickerPkgDao;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.entity.nim.MessageOfSticker;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.GetStickerPkg;
import com.elvefen.faces.android.http.command.GetStickerPkgInfo;
import com.elvefen.faces.android.http.command.GetStickerUrl;
import com.elvefen.faces.android.http.command.RequestGetStickerPkgList;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.NewFunctions;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.StickerUtil;
import com.elvefen.faces.android.utility.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the network reply listener and as the Handler.Callback for file-download events, so it
 * is the endpoint of both halves of every download.
 */
public class StickerManager implements NIMHttpCallbackListener, Handler.Callback {

    private static final String TAG = StickerManager.class.getSimpleName();

    /**
     * Lazily created singleton, handed out by getInstance.
     */
    private static StickerManager mStickerManager = null;

    /**
     * Stages a package or single sticker passes through while fetched; once no stage is tracked,
     * getStickerZipPkgStatus reports FINISHED.
     */
    public enum StickerStatus {
        DOWNLOADING,
        UNZIP,
        FINISHED
    }

    /**
     * Keyed by package name for zip downloads and by sticker id for single .stk downloads, so both
     * kinds share one table; entries are removed when the work ends.
     */
    private Map<String, StickerStatus> stickerStatusMap = new ConcurrentHashMap<String, StickerStatus>();

    // map for <requestId,downloadRequestId>
    private Map<Integer, Integer> requestDownloadMap = new ConcurrentHashMap<Integer, Integer>();

    // map for <requestId,pkgName> or <requestId,stickerId>
    // a stickerId is formatted as pkgName_xxx
    private Map<Integer, String> stickerRequestMap = new ConcurrentHashMap<Integer, String>();

    // sticker and stickerPackage Dao
    private StickerDao mStickerDao = new StickerDao();
    private StickerPkgDao mStickerPkgDao = new StickerPkgDao();

    // unZipExecutor
    private Executor unZipExecutor;

    /**
     * The first call builds the instance, and with it the listener registrations in the
     * constructor; later calls return the same object.
     */
    public static StickerManager getInstance() {
        if (mStickerManager == null) {

            mStickerManager = new StickerManager();

            return mStickerManager;
        }
        return mStickerManager;
    }

    /**
     * Registers for network replies and subscribes to the file topic, so download results reach
     * handleMessage. Both hook up once, because the constructor is private and run only through
     * getInstance.
     */
    private StickerManager() {
        NIMHttpCallbackManager.getInstance().registListener(this);
        UiEventCenter.subscribeNonUi("NIM_FILE_NON_UI_TOPIC", this);
        // A single-thread executor, so unzip and install jobs from onReceivedZipPkg run one after
        // another and never touch the same DAO rows at once.
        unZipExecutor = ExecutorUtil.getSingleExecutor();
    }

    /**
     * Merges a server package list (a JSON array) into the database. Any package found neither in
     * the package table nor in the downloaded table counts as new. After the loop, all stored
     * package rows are replaced with the merged list. Auto-updates run only after that, so
     * retriveZipPkg can find each package row. A JSONException at any element drops the whole
     * batch: nothing is replaced and nothing is updated.
     */
    public synchronized void onReceivedPackageInfo(String pkgsJsonStr) {
        if (TextUtils.isEmpty(pkgsJsonStr)) {
            return;
        }

        try {
            JSONArray pkgs = new JSONArray(pkgsJsonStr);
            List<StickerPackage> packageList = new ArrayList<StickerPackage>();

            Map<String, StickerPackage> autoupdateStickerPkgMap = new HashMap<String, StickerPackage>();

            // Both maps are built before the loop, so each server entry is compared against the
            // database as it was before this call.
            HashMap<String, StickerPackage> hasStickerPkgMap = getAllStickerPkgMap();
            HashMap<String, StickerPackage> downStickerPkgMap = getDownloadStickerPkgMap();

            boolean hasNew = false;
            for (int i = 0; i < pkgs.length(); i++) {
                JSONObject pkgObj = pkgs.getJSONObject(i);
                StickerPackage pkg = new StickerPackage(pkgObj);

                String pkgName = pkg.pkgName;
                StickerPackage oldStickerPkg = hasStickerPkgMap.get(pkgName);

                StickerPackage downStickerPkg = downStickerPkgMap.get(pkgName);

                if (oldStickerPkg == null && downStickerPkg == null) {
                    hasNew = true;
                }
                // The stored status wins over the server's value. The version check sits inside
                // this mismatch branch. For example, stored status 2 with clientVersion 3, against
                // a server entry with status 0 and clientVersion 4, keeps status 2 and queues an
                // auto-update. A server entry that already reports the stored status is not
                // checked.
                if (oldStickerPkg != null && pkg.pkgStatus != oldStickerPkg.pkgStatus) {
                    pkg.pkgStatus = oldStickerPkg.pkgStatus;
                    // 如果已经下载完成判断客户端版本和服务器端版本
                    if (pkg.pkgStatus == 2
                            && oldStickerPkg.clientVersion < pkg.clientVersion) {
                        autoupdateStickerPkgMap.put(pkg.pkgName, pkg);
                    }
                }

                // A package in the downloaded table is forced to status 2, the value the code
                // writes after installing, and its downloaded row is refreshed with the server's
                // fields.
                if (downStickerPkg != null) {
                    pkg.pkgStatus = 2;
                    mStickerPkgDao.updateDownloadStickerpkg(pkg);
                }

                packageList.add(pkg);

                // Starts downloads for any image the merged entry lacks on disk, one package at a
                // time, before the table is replaced.
                checkAndDownloadPackageImage(pkg);
            }
            // Raised at most once per call, however many unseen packages the list holds.
            if (hasNew) {
                NewFunctions.setShowNewFuction(4);
            }
            // delete the old pkgs and add the new
            deleteAndAddStickerpkg(packageList);
            // 自动更新贴图
            handlerAutoUpdateStickerPkg(autoupdateStickerPkgMap);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * For each queued package, fetches the zip again with isAutoupdate true, which leaves the
     * stored status untouched. It then downloads the icon, snapshot and topic again wherever both
     * the URL and the local path are set.
     */
    private void handlerAutoUpdateStickerPkg(Map<String, StickerPackage> autoupdateStickerPkgMap) {
        for (String pkgName : autoupdateStickerPkgMap.keySet()) {
            StickerPackage sp = autoupdateStickerPkgMap.get(pkgName);
            if (sp != null) {
                retriveZipPkg(sp.pkgName, true);
                downloadUpdateInfo(sp);
            }
        }
    }

    /**
     * Swaps the whole package table for the given list in one DAO call; rows for packages missing
     * from the list are gone afterwards.
     */
    private void deleteAndAddStickerpkg(List<StickerPackage> list) {
        mStickerPkgDao.deleteAllOlderAndInsertAlllNew(list);
    }

    /**
     * Indexes every stored package by pkgName. If two rows share a name, the later one in the
     * query result wins.
     */
    private HashMap<String, StickerPackage> getAllStickerPkgMap() {
        List<StickerPackage> allStickerPkg = mStickerPkgDao.queryStickerPackage();
        HashMap<String, StickerPackage> map = new HashMap<String, StickerPackage>();
        for (StickerPackage stickerPackage : allStickerPkg) {
            map.put(stickerPackage.pkgName, stickerPackage);
        }
        return map;
    }

    /**
     * Same indexing as getAllStickerPkgMap, but over the downloaded-package table only.
     */
    private HashMap<String, StickerPackage> getDownloadStickerPkgMap() {
        List<StickerPackage> allDownloadStickerPkg = mStickerPkgDao.queryDownloadStickerPkg();
        HashMap<String, StickerPackage> map = new HashMap<String, StickerPackage>();
        for (StickerPackage stickerPackage : allDownloadStickerPkg) {
            map.put(stickerPackage.pkgName, stickerPackage);
        }
        return map;
    }

    public void addStickerPkgInfo(StickerPackage sp) {
        mStickerPkgDao.addStickerPackage(sp);
    }

    public void updateStickerPkgInfo(StickerPackage sp) {
        mStickerPkgDao.updateStickerPackage(sp);
    }

    public StickerPackage getStickerPkgByPkgName(String pkgName) {
        return mStickerPkgDao.queryStickerPackage(pkgName);
    }


    /**** 拷贝默认贴图 ****/

    public synchronized void handlerDefaultStickerPkg() {
        // The flag is written before the copy starts, so a failed copy is not tried again through
        // this method; handlerDefaultStickerPkgForces skips the flag for that case.
        boolean hand = CommonConfig.getInstance().getBoolean("key.unzip.default.sticker.pkg", false);

        if (hand) {
            Print.d(TAG, "default sticker had unziped!");
            return;
        }

        CommonConfig.getInstance().put("key.unzip.default.sticker.pkg", true);

        Print.d(TAG, "start copy file");
        // Broadcasts load progress 10 before the copy, 20 after it, then 50 and 100 from
        // handlerDefaultSticker once each bundled package is installed.
        broadcastProcess(10);
        int count = StickerUtil.copyStickerZipToSDCard();
        // A count of -1 from the copy stops here, so neither package is unzipped and no further
        // progress is broadcast.
        if (count == -1) {
            Print.d(TAG, "copy file error!");
            return;
        }

        Print.d(TAG, "end copy file");
        broadcastProcess(20);

        handlerDefaultSticker();

    }

    /**
     * Same copy-and-install sequence as handlerDefaultStickerPkg, with no check or update of the
     * done flag, so it reinstalls the bundled packages every time it is called.
     */
    public synchronized void handlerDefaultStickerPkgForces() {
        Print.d(TAG, "start copy file");
        broadcastProcess(10);
        int count = StickerUtil.copyStickerZipToSDCard();
        if (count == -1) {
            Print.d(TAG, "copy file error!");
            return;
        }

        Print.d(TAG, "end copy file");
        broadcastProcess(20);

        handlerDefaultSticker();
    }

    /**
     * Builds two package entries for zips already copied to the sticker path, with labels from
     * string resources. It unzips and installs each one and records it in the downloaded table. An
     * IOException from the first package skips the second package and the 50 and 100 broadcasts.
     */
    private void handlerDefaultSticker() {
        try {

            // handler first sticker
            StickerPackage stickerPackage = new StickerPackage();
            stickerPackage.pkgLabel = Freepp.context.getString(R.string.STRID_084_001);
            stickerPackage.pkgName = "14378aa8-aa86-45c3-827f-e8217bc0f0e0";
            // The icon path is STICKER_PATH, then the package name as a folder, then the file
            // pkgName_icon.png.
            stickerPackage.pkgIcon = String.format("%s%s/%s.png",
                                                   SDCardUtil.STICKER_PATH,
                                                   "14378aa8-aa86-45c3-827f-e8217bc0f0e0",
                                                   "14378aa8-aa86-45c3-827f-e8217bc0f0e0_icon");
            stickerPackage.pkgSimpleSummary = Freepp.context.getString(R.string.STRID_084_002);
            stickerPackage.pkgDetailSummary = Freepp.context.getString(R.string.STRID_084_003);
            // Only the first bundled package gets status 2 set here; installPackage later rewrites
            // pkgIcon for both packages before they are stored.
            stickerPackage.pkgStatus = 2;
            handlerZipPkg(stickerPackage);
            mStickerPkgDao.addDownloadStickerPkg(stickerPackage);

            broadcastProcess(50);

            // handler second sticker
            StickerPackage stickerPackage2 = new StickerPackage();
            stickerPackage2.pkgLabel = Freepp.context.getString(R.string.STRID_084_011);
            stickerPackage2.pkgName = "f3331095-275d-4883-9ab4-4830b3cbe6a6";
            stickerPackage2.pkgIcon = String.format("%s%s/%s.png",
                                                    SDCardUtil.STICKER_PATH,
                                                    "f3331095-275d-4883-9ab4-4830b3cbe6a6",
                                                    "f3331095-275d-4883-9ab4-4830b3cbe6a6_icon");
            stickerPackage2.pkgSimpleSummary = Freepp.context.getString(R.string.STRID_084_012);
            stickerPackage2.pkgDetailSummary = Freepp.context.getString(R.string.STRID_084_013);

            handlerZipPkg(stickerPackage2);
            mStickerPkgDao.addDownloadStickerPkg(stickerPackage2);

            broadcastProcess(100);
        }
        catch (IOException e) {
            Print.w(TAG, "unzip sticker pkg error", e);
        }
    }

    /**
     * Progress is sent as a broadcast Intent, not through the event center, and only when the
     * application context exists.
     */
    private void broadcastProcess(int progress) {
        Print.d(TAG, String.format("sticker broadcastProcess value is %s", progress));

        Intent intent = new Intent();
        intent.setAction("com.quarovex.freeppmobile.android.action.freepp.load.progress");
        intent.putExtra("key.freepp.load.progress", progress);
        if(Freepp.context != null) {
        	Freepp.context.sendBroadcast(intent);
        }
    }

    /**
     * A missing zip is logged and skipped without throwing, so the caller still records the
     * package as downloaded. Unzip errors propagate as ZipException or IOException.
     */
    private void handlerZipPkg(StickerPackage stickerPackage) throws ZipException, IOException {
        File pkgZipFile = new File(stickerPackage.getStickerZipFile());
        if (!pkgZipFile.exists()) {
            Print.e(TAG, String.format("sticker package in %s is not existed", stickerPackage.getStickerZipFile()));
            return;
        }

        ZipUtil.unzipFile(pkgZipFile, stickerPackage.getStickerDir());

        installPackage(stickerPackage);
        // Posts the (int, int) message once the package is installed.
        sendHandlerMsg(10026, 9050003);
    }


    /**
     * download the missing images(snapshot, pkgIcon and topicImg) of sticker package
     */

    public void checkAndDownloadPackageImage(StickerPackage pkg) {
        // The icon is downloaded only when its local path is set and the file is missing. The
        // snapshot and topic are fetched only when their local path is still empty, so an existing
        // path stops a new download even if the file is gone.
        if (!TextUtils.isEmpty(pkg.pkgIconUrl) && !TextUtils.isEmpty(pkg.pkgIcon)) {
            File file = new File(pkg.pkgIcon);
            if (!file.exists()) {
                downloadIcon(pkg);
            }
        }
        if (!TextUtils.isEmpty(pkg.snapShortUrl) && TextUtils.isEmpty(pkg.snapShort)) {
            downloadSnapshot(pkg);
        }
        if (!TextUtils.isEmpty(pkg.topicImgUrl) && TextUtils.isEmpty(pkg.topicImg)) {
            downloadTopic(pkg);
        }
    }

    /**
     * The reverse of the check in checkAndDownloadPackageImage for snapshot and topic: it
     * downloads again only where a local path already exists, which refreshes images after a
     * package update.
     */
    public void downloadUpdateInfo(StickerPackage pkg) {
        if (!TextUtils.isEmpty(pkg.pkgIconUrl) && !TextUtils.isEmpty(pkg.pkgIcon)) {
            downloadIcon(pkg);
        }
        if (!TextUtils.isEmpty(pkg.snapShortUrl) && !TextUtils.isEmpty(pkg.snapShort)) {
            downloadSnapshot(pkg);
        }
        if (!TextUtils.isEmpty(pkg.topicImgUrl) && !TextUtils.isEmpty(pkg.topicImg)) {
            downloadTopic(pkg);
        }
    }

    /**
     * Starts all three image downloads with no checks on URLs or paths.
     */
    public void downloadPackageImage(StickerPackage pkg) {
        downloadIcon(pkg);
        downloadSnapshot(pkg);
        downloadTopic(pkg);
    }

    private void downloadIcon(StickerPackage pkg) {
        FileManager.getInstance().downloadFile(pkg.pkgIconUrl, pkg.pkgIcon);
    }

    private void downloadSnapshot(StickerPackage pkg) {
        FileManager.getInstance().downloadStickerSnapshot(pkg);
    }

    private void downloadTopic(StickerPackage pkg) {
        FileManager.getInstance().downloadStickerTopic(pkg);
    }

    /**
     * Ignores files that ImageUtil does not accept as a bitmap, and paths that are already stored.
     * Otherwise it writes the new path through updateStickerPkgIcon with selector 1; the icon and
     * topic handlers use 2 and 3.
     */
    public synchronized void onReceivedSnapshot(final String pkgName, final String path) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(path)) {
            return;
        }
        if (!ImageUtil.isBitmap(path)) {
            return;
        }
        StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);

        if (sp != null && sp.snapShort != null && sp.snapShort.equals(path)) {
            return;
        }
        if (sp != null) {
            sp.snapShort = path;
            mStickerPkgDao.updateStickerPkgIcon(pkgName, 1, path);
        }
    }

    public synchronized void onReceivedPackageIcon(final String pkgName, final String path) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(path)) {
            return;
        }

        if (!ImageUtil.isBitmap(path)) {
            return;
        }
        StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
        StickerPackage downloadSp = mStickerPkgDao.queryDownloadStickerPackage(pkgName);

        // Returns early only when the package table and the downloaded table both hold this path.
        // If just one of them matches, the update still runs.
        if (sp != null && sp.pkgIcon != null && sp.pkgIcon.equals(path)) {
            if (downloadSp != null && downloadSp.pkgIcon != null && downloadSp.pkgIcon.equals(path)) {
                return;
            }
        }
        if (sp != null) {
            sp.pkgIcon = path;
            mStickerPkgDao.updateStickerPkgIcon(pkgName, 2, path);
        }
    }

    public synchronized void onReceivedTopic(final String pkgName, final String path) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(path)) {
            return;
        }
        if (!ImageUtil.isBitmap(path)) {
            return;
        }

        StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
        StickerPackage downloadSp = mStickerPkgDao.queryDownloadStickerPackage(pkgName);

        // Same two-table duplicate check as onReceivedPackageIcon, applied to the topic image.
        if (sp != null && sp.topicImg != null && sp.topicImg.equals(path)) {
            if (downloadSp != null && downloadSp.topicImg != null && downloadSp.topicImg.equals(path)) {
                return;
            }
        }
        if (sp != null) {
            sp.topicImg = path;
            mStickerPkgDao.updateStickerPkgIcon(pkgName, 3, path);
        }
    }

    /**
     * download zip handler
     */

    public StickerStatus getStickerZipPkgStatus(int requestId) {
        // Maps request id to name, then name to stage. An unknown request id or a name with no
        // tracked stage yields FINISHED, so callers cannot tell finished from never started.
        String pkgName = stickerRequestMap.get(requestId);
        StickerStatus status = pkgName == null ? null : stickerStatusMap.get(pkgName);
        return status == null ? StickerStatus.FINISHED : status;
    }

    /**
     * Returns the FileManager download id recorded for a command request, or -1 when none is
     * recorded yet or it was already removed.
     */
    public int getStickerDownloadId(int requestId) {
        if (!requestDownloadMap.containsKey(requestId)) {
            return -1;
        }
        return requestDownloadMap.get(requestId);
    }

    /**
     * Reverse lookup by linear scan. When a sticker id is mapped under several requests, the first
     * match the key iteration reaches is returned.
     */
    public int getStickerRequestId(String stickerId) {
        if (!stickerRequestMap.containsValue(stickerId)) {
            return -1;
        }

        for (int requestId : stickerRequestMap.keySet()) {
            if (stickerRequestMap.get(requestId).equals(stickerId)) {
                return requestId;
            }
        }

        return -1;
    }

    /**
     * Returns -1 without sending a command when there is no external storage, no free disk space,
     * no stored package row, or the status update fails. The storage failures also post a UI
     * message carrying the package name.
     */
    public int retriveZipPkg(final String pkgName, boolean isAutoupdate) {

        if (!SDCardUtil.getExternalStorageCard()) {
            sendHandlerMsg(StickerUiMessage.MSG_STICKER_SD_NOT_EXIST, -1, pkgName);
            return -1;
        }

        if (!SDCardUtil.diskSpaceAvailable()) {
            sendHandlerMsg(StickerUiMessage.MSG_STICKER_SD_ERROR, -1, pkgName);
            return -1;
        }

        StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
        if (sp == null) {
            return -1;
        }
        // User-started downloads mark the row with status 1 and track DOWNLOADING. Auto-updates
        // skip both, so an installed package keeps status 2 while the new zip is fetched.
        if (!isAutoupdate) {
            sp.pkgStatus = 1;

            long result = mStickerPkgDao.updateStickerPackage(sp);
            if (result < 0)
                return -1;

            stickerStatusMap.put(pkgName, StickerStatus.DOWNLOADING);
        }

        // The request id is mapped to the package name, so handleGetStickerPkg can recover the
        // name from the reply tag.
        int requestId = CommandManager.getInstance().pushCommand(new GetStickerPkg(pkgName));
        stickerRequestMap.put(requestId, pkgName);
        return requestId;
    }

    /**
     * The Thread is only used as a Runnable: execute runs its run() on the executor's single
     * thread, and it is never started itself. So this synchronized method returns before the unzip
     * happens, and the lock does not cover it.
     */
    public synchronized void onReceivedZipPkg(final int requestId, final String pkgName, final String path) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                // Empty input posts a download failure. A missing package row or zip file returns
                // with no message, and both maps stay as they were for this package and request.
                if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(path)) {
                    sendHandlerMsg(StickerUiMessage.MSG_STICKER_PKG_DOWALOAD, -1, pkgName);
                    return;
                }

                StickerPackage sp = mStickerPkgDao.queryStickerPackage(pkgName);
                if (sp == null) {
                    return;
                }

                File pkgZipFile = new File(sp.getStickerZipFile());
                if (!pkgZipFile.exists()) {
                    Print.e(TAG, String.format("sticker package in %s is not existed", sp.getStickerZipFile()));
                    return;
                }

                // UNZIP is visible through getStickerZipPkgStatus while the zip is extracted and
                // its stickers are indexed.
                stickerStatusMap.put(pkgName, StickerStatus.UNZIP);

                try {
                    ZipUtil.unzipFile(pkgZipFile, sp.getStickerDir());

                    installPackage(sp);

                    // Status 2 goes to both tables only after install finishes, so an exception in
                    // unzip or install leaves the stored status unchanged and posts
                    // MSG_STICKER_UNZIP instead.
                    sp.pkgStatus = 2;
                    mStickerPkgDao.updateStickerPackage(sp);
                    mStickerPkgDao.addDownloadStickerPkg(sp);
                    sendHandlerMsg(StickerUiMessage.MSG_STICKER_PKG_DOWALOAD, 0, pkgName);

                }
                catch (Exception e) {
                    sendHandlerMsg(StickerUiMessage.MSG_STICKER_UNZIP, -1, pkgName);
                    e.printStackTrace();
                }
                finally {
                    // Clears the stage and the request mapping whether unzip succeeded or failed,
                    // so getStickerZipPkgStatus reports FINISHED from then on.
                    stickerStatusMap.remove(pkgName);
                    stickerRequestMap.remove(requestId);
                }

                stickerStatusMap.remove(pkgName);
                stickerRequestMap.remove(requestId);
            }
        };

        unZipExecutor.execute(thread);
    }

    /**
     * Does nothing if the package folder was not created by the unzip; otherwise makes sure the
     * thumbnail folder exists before indexing.
     */
    private void installPackage(StickerPackage stickerPkg) {
        File stickerDir = new File(stickerPkg.getStickerDir());
        File thumbnailDir = new File(stickerPkg.getThumbnailDir());

        if (!stickerDir.exists()) {
            return;
        }

        if (!thumbnailDir.exists()) {
            Print.d(TAG, "installPackage make directories successfully ? " + thumbnailDir.mkdirs());
        }

        // A sticker file must contain an underscore and end in stk or ani. For example,
        // pkgA_01.stk is stored, pkgA_01.txt is logged and skipped, and readme.stk is skipped
        // silently.
        for (File file : stickerDir.listFiles()) {
            // 只对 stkid 格式有效的贴图进行添加
            if (file == null || file.isDirectory() || !file.getName().contains("_")) {
                continue;
            }
            // 非贴图跳过
            if (!(file.getName().endsWith("stk") || file.getName().endsWith("ani"))) {
                Print.e(TAG, "scanningStickerPkgDirectory:error_file:" + file.getAbsolutePath());
                continue;
            }

            // The Sticker is built from the file itself, and it is added or updated depending on
            // whether its id is already stored. Running this again on the same folder updates rows
            // instead of duplicating them.
            Sticker sticker = new Sticker(file, stickerPkg.pkgName);
            if (mStickerDao.querySticker(sticker.stickerId) == null) {
                mStickerDao.addSticker(sticker);
            }
            else {
                mStickerDao.updateSticker(sticker);
            }
        }
        // Overwrites the icon path with the unpacked icon inside the package folder, then saves it
        // to the downloaded row.
        stickerPkg.pkgIcon = String.format("%s/%s_icon.png", stickerPkg.getStickerDir(), stickerPkg.pkgName);
        mStickerPkgDao.updateDownloadStickerpkg(stickerPkg);
    }

    /* Sticker apis */

    public void retriveSticker(String stickerId) {
        // Needs an existing sticker row, normally the temp record from addTempSticker, because the
        // package name comes from it. Requests the URL for stickerId.stk and maps the request to
        // the sticker id.
        Sticker sticker = mStickerDao.querySticker(stickerId);
        if (sticker == null) {
            return;
        }

        int requestId = CommandManager.getInstance().pushCommand(
                                                                 new GetStickerUrl(sticker.pkgName, sticker.stickerId
                                                                         + ".stk"));
        stickerRequestMap.put(requestId, stickerId);
    }

    /**
     * Builds the id as pkgName_imageName and requests its .png URL. For example, pkgA and icon
     * give pkgA_icon.png, which handleGetStickerUrl treats as the package icon because it ends in
     * _icon.png.
     */
    public void retriveStickerPkgImage(String pkgName, String imageName) {
        String stickerId = pkgName + "_" + imageName;
        int requestId = CommandManager.getInstance().pushCommand(new GetStickerUrl(pkgName, stickerId + ".png"));
        stickerRequestMap.put(requestId, stickerId);
    }

    /* Sticker operations during message send/recv */

    public Sticker loadSticker(String stickerId) {
        // Status 1 is the value addTempSticker writes before the file arrives, so a sticker still
        // downloading reads as absent.
        Sticker sticker = mStickerDao.querySticker(stickerId);
        if (sticker == null || sticker.stickerStatus == 1) {
            return null;
        }
        return sticker;
    }

    /* 消息同步处理 */
    public synchronized void onReceivedStickerMessage(MessageOfSticker stickerMsg) {
        if (stickerMsg == null) {
            return;
        }
        // Only MIME types starting with "Sticker" are handled. The content is the sticker id, for
        // example pkgA_07, and the part before the first underscore is used as the package name,
        // here pkgA. With no underscore, the whole id is used.
        if (stickerMsg.getMime().startsWith("Sticker")) {
            // 如果为空
            if (TextUtils.isEmpty(stickerMsg.getContent())) {
                return;
            }
            // spkId_stkId[0] 包id spkId_stkId[1] sticker的id
            String[] spkId_stkId = stickerMsg.getContent().split("_");
            // 判断数据库中是否存在
            Sticker sticker = mStickerDao.querySticker(stickerMsg.getContent());
            // A temp record is inserted first, and the download is requested only if the insert
            // returns a positive row id, so a failed insert sends no request.
            if (sticker == null) {
                // 之前没有保存记录，则添加temp记录:可添加path,status=downloading
                if (addTempSticker(stickerMsg.getMime(), stickerMsg.getContent(), spkId_stkId[0]) > 0) {
                    // 发请求下载并更新sticker记录
                    retriveSticker(stickerMsg.getContent());
                }
            } else {
                if (TextUtils.isEmpty(sticker.stickerPath) || !new File(sticker.stickerPath).exists()) {
                    // 有可能本地数据库还存在记录但文件被删除
                    // 已经存在记录可能是添加temp记录情况，只重新retriveSticker即可
                    retriveSticker(stickerMsg.getContent());
                }
            }
        }
    }

    /* 群消息同步处理 */
    public synchronized void onMassReceivedStickerMessage(String stickerMsg) {
        // Same flow as onReceivedStickerMessage for a bare sticker id, with the MIME fixed to
        // "Sticker". The extension taken from that MIME is therefore the whole string, because it
        // holds no slash.
        if (stickerMsg == null) {
            return;
        }
        if (TextUtils.isEmpty(stickerMsg)) {
            return;
        }
        // spkId_stkId[0] 包id spkId_stkId[1] sticker的id
        String[] spkId_stkId = stickerMsg.split("_");
        // 判断数据库中是否存在
        Sticker sticker = mStickerDao.querySticker(stickerMsg);
        if (sticker == null) {
            // 之前没有保存记录，则添加temp记录:可添加path,status=downloading
            if (addMassTempSticker("Sticker", stickerMsg, spkId_stkId[0]) > 0) {
                // 发请求下载并更新sticker记录
                retriveSticker(stickerMsg);
            }
        } else {
            if (TextUtils.isEmpty(sticker.stickerPath) || !new File(sticker.stickerPath).exists()) {
                // 有可能本地数据库还存在记录但文件被删除
                // 已经存在记录可能是添加temp记录情况，只重新retriveSticker即可
                retriveSticker(stickerMsg);
            }
        }
    }

    /**
     * Plain DAO lookup with no status filter, unlike loadSticker, so temp records with status 1
     * are returned too.
     */
    public Sticker getStickerByStickerId(String stickerId) {
        return mStickerDao.querySticker(stickerId);
    }

    public IndexedList getStickerListByStickerPkg(String pkgName) {
        return mStickerDao.queryStickerByPkg(pkgName);
    }

    /* APIs for StickerPackage */

    /**
     * get all downloaded stickerPkg from database
     */
    public List<StickerPackage> getAllDownloadStickerPkg() {
        List<StickerPackage> list = mStickerPkgDao.queryDownloadStickerPkg();
        return list;
    }

    /**
     * get all stickerPkg from database, requesting the list from network when asked or when none is stored
     */
    public List<StickerPackage> getAllStickerPkg(boolean isRequest) {
        List<StickerPackage> list = mStickerPkgDao.queryStickerPackage();
        if (isRequest || list == null || list.isEmpty()) {
            CommandManager.getInstance().pushCommand(new RequestGetStickerPkgList());
        }
        return list;

    }

    /**
     * Like retriveZipPkg, but with no storage checks and no status changes: it only sends the
     * command and maps the request to the package name.
     */
    public int getStickerPkg(String pkgName) {
        int requestId = CommandManager.getInstance().pushCommand(new GetStickerPkg(pkgName));
        stickerRequestMap.put(requestId, pkgName);
        return requestId;
    }

    /**
     * Maps the request to the package name, so failure replies in handleGetStickerPkgInfo can
     * report which package failed.
     */
    public int getStickerPkgInfo(String pkgName) {
        int requestId = CommandManager.getInstance().pushCommand(new GetStickerPkgInfo(pkgName));
        stickerRequestMap.put(requestId, pkgName);
        return requestId;
    }

    /**
     * Writes a placeholder row with status 1, so loadSticker hides the sticker until onReceivedStk
     * replaces the row. The extension is the MIME text after its last slash: "Sticker/stk" gives
     * "stk".
     */
    private long addTempSticker(String stickerMime, String stickerId, String pkgName) {
        String ext = stickerMime.substring(stickerMime.lastIndexOf("/") + 1, stickerMime.length());
        Sticker sticker = new Sticker();
        sticker.stickerId = stickerId;
        sticker.stickerMime = stickerMime;
        sticker.stickerStatus = 1;

        sticker.pkgName = pkgName;
        // Creates the temp-file folder, while the recorded sticker path is under STICKER_PATH, for
        // example STICKER_PATH plus pkgA_07.stk.
        File f = new File(SDCardUtil.STICKER_TEMPFILE_PATH);
        if (!f.exists()) {
            Print.d(TAG, "addTempSticker make directories successfully ? " + f.mkdirs());
        }
        sticker.stickerPath = String.format("%s%s.%s", SDCardUtil.STICKER_PATH, stickerId, ext);

        return mStickerDao.addSticker(sticker);
    }

    /**
     * Same as addTempSticker, used for mass messages; the folder log message reuses
     * addTempSticker's wording.
     */
    private long addMassTempSticker(String stickerMime, String stickerId, String pkgName) {
        String ext = stickerMime.substring(stickerMime.lastIndexOf("/") + 1, stickerMime.length());
        Sticker sticker = new Sticker();
        sticker.stickerId = stickerId;
        sticker.stickerMime = stickerMime;
        sticker.stickerStatus = 1;

        sticker.pkgName = pkgName;
        File f = new File(SDCardUtil.STICKER_TEMPFILE_PATH);
        if (!f.exists()) {
            Print.d(TAG, "addTempSticker make directories successfully ? " + f.mkdirs());
        }
        sticker.stickerPath = String.format("%s%s.%s", SDCardUtil.STICKER_PATH, stickerId, ext);

        return mStickerDao.addSticker(sticker);
    }

    /**
     * post a message to the sticker topic of the event center
     */

    private void sendHandlerMsg(int stickerMsgId, int result, Object object) {
        // The Object overload; calls passing a String, or a null literal, resolve to the String
        // overload near the end of the class instead, which uses Message.obtain.
        Message msg = new Message();
        msg.what = stickerMsgId;
        msg.arg1 = result;
        msg.obj = object;
        UiEventCenter.post("STICKER_IN_EVENT_CENTER", msg);
    }

    private void sendHandlerMsg(int stickerMsgId, String path) {
        Message msg = new Message();
        msg.what = stickerMsgId;
        msg.obj = path;
        UiEventCenter.post("STICKER_IN_EVENT_CENTER", msg);
    }

    /**
     * Needs an existing sticker row and a file that exists. If the row was deleted during the
     * download, the file is not registered again, and the maps keep their entries for this
     * sticker.
     */
    public synchronized void onReceivedStk(final int requestId, final String pkgName, final String stickerId,
            final String path) {
        if (TextUtils.isEmpty(stickerId) || TextUtils.isEmpty(path)) {
            return;
        }

        Sticker sticker = mStickerDao.querySticker(stickerId);
        if (sticker == null) {
            // no record means the sticker was deleted meanwhile; do not add it again
            return;
        }
        File stk = new File(path);
        if (!stk.exists()) {
            return;
        }

        // The stage and request mapping are cleared before the row is replaced, so status queries
        // report FINISHED as soon as the file is accepted.
        stickerStatusMap.remove(stickerId);
        stickerRequestMap.remove(requestId);

        // Rebuilt from the downloaded file, which replaces the temp record's status and path with
        // the ones the file gives.
        sticker = new Sticker(stk, pkgName);
        mStickerDao.updateSticker(sticker);

        sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD, 0, null);
    }

    /**
     * Rows are removed first. Files are deleted only when external storage is available: the zip,
     * the unpacked folder and the thumbnail folder, each named after the package.
     */
    public void deleteStickerPkg(List<StickerPackage> packageList) {
        mStickerPkgDao.deleteStickerPkg(packageList);
        if (!SDCardUtil.getExternalStorageCard()) {
            return;
        }

        for (StickerPackage sp : packageList) {
            FileUtil.deleteFile(String.format("%s%s.zip", SDCardUtil.STICKER_PATH, sp.pkgName));
            FileUtil.deleteFold(String.format("%s%s", SDCardUtil.STICKER_PATH, sp.pkgName));
            FileUtil.deleteFold(String.format("%s%s", SDCardUtil.THUMBNAIL_PATH, sp.pkgName));
        }
    }

    public StickerPackage queryDownloadStickerPackage(String pkgName) {
        return mStickerPkgDao.queryDownloadStickerPackage(pkgName);
    }

    public StickerPackage queryStickerPackage(String pkgName) {
        return mStickerPkgDao.queryStickerPackage(pkgName);
    }

    // ///////////////////////////////////////////////////////////
    // network callback
    // ///////////////////////////////////////////////////////////

    @Override
    public void callBackListener(NIMReqResponse response){
        // The response's request id holds the API type used for dispatch, while getTag carries the
        // per-call request id that the maps are keyed by. Any other API type is ignored.
        if (response == null) {
            return;
        }
        int apiType = Integer.valueOf(response.getRequestId());
        Print.d(TAG, "tag : " + response.getTag() + " apiType : " + apiType);
        switch (apiType) {
        case HttpUiMessage.TYPE_GET_STICKER_PKG_INFO:
            handleGetStickerPkgInfo(response);
            break;
        case HttpUiMessage.TYPE_GET_STICKER_PKG:
            handleGetStickerPkg(response);
            break;
        case HttpUiMessage.TYPE_GET_STICKER_URL:
            handleGetStickerUrl(response);
            break;
        }
    }

    /**
     * On success, builds a package from the info object and fills the localized fields from the
     * "prefer" locale. It keeps any image paths already stored and saves the package as an update
     * or an insert, then fetches missing images and posts success with the package name. Every
     * failure result posts -1 with the name mapped to the reply tag.
     */
    private void handleGetStickerPkgInfo(NIMReqResponse response) {
        JSONObject resultJson;
        try {
            String resultType = response.getResult().getType();
            switch (resultType) {
            case "GetStickerPkgInfo.Success":
                resultJson = new JSONObject(response.getResult().getValue());
                Print.e(TAG, "SendMsg.Success :" + resultJson.toString());
                JSONObject infoobj = resultJson.optJSONObject("info");
                StickerPackage pkg = new StickerPackage();
                pkg.topicImgUrl = infoobj.optString("topicURL");
                pkg.snapShortUrl = infoobj.optString("previewURL");

                pkg.pkgName = infoobj.optString("spid");

                JSONObject detailDesc = infoobj.optJSONObject("detaildesc");
                JSONObject briefDesc = infoobj.optJSONObject("briefdesc");
                JSONObject title = infoobj.optJSONObject("title");
                JSONObject author = infoobj.optJSONObject("author");

                // When "prefer" is missing, the en_US key is used. For example, title
                // {"en_US":"Cats"} gives the label "Cats", and a title lacking that key gives an
                // empty label, not null, because optString is used.
                String localeName = infoobj.optString("prefer");
                if (TextUtils.isEmpty(localeName)) {
                    localeName = Locale.US.toString();
                }

                if (title != null) {
                    pkg.pkgLabel = title.optString(localeName);
                }

                if (briefDesc != null) {
                    pkg.pkgSimpleSummary = briefDesc.optString(localeName);
                }

                if (detailDesc != null) {
                    pkg.pkgDetailSummary = detailDesc.optString(localeName);
                }

                if (author != null) {
                    pkg.author = author.optString(localeName);
                }

                // A package present in the downloaded table keeps status 2; otherwise the new
                // object's default status is stored.
                if (mStickerPkgDao.queryDownloadStickerPackage(pkg.pkgName) != null) {
                    pkg.pkgStatus = 2;
                }

                // Image paths come from the existing row, so replacing the row does not lose
                // downloaded images, and checkAndDownloadPackageImage then sees which ones are
                // still missing.
                StickerPackage pkgFull = mStickerPkgDao.queryStickerPackage(pkg.pkgName);
                if (pkgFull != null) {
                    pkg.snapShort = pkgFull.snapShort;
                    pkg.pkgIcon = pkgFull.pkgIcon;
                    pkg.topicImg = pkgFull.topicImg;
                    mStickerPkgDao.updateStickerPackage(pkg);
                }
                else {
                    mStickerPkgDao.addStickerPackage(pkg);
                }

                checkAndDownloadPackageImage(pkg);

                // 通知UI线程,处理收到请求包的消息
                sendHandlerMsg(StickerUiMessage.MSG_GET_STICKER_PKG_INFO, 0, pkg.pkgName);
                break;
            case "GetStickerPkgInfo.Denied":
                String type = "GetStickerPkgInfo.Denied";
                Print.toastForHttpCallback(type, "GetStickerPkgInfo");
                sendHandlerMsg(StickerUiMessage.MSG_GET_STICKER_PKG_INFO, -1, stickerRequestMap.get(response.getTag()));
                break;
            case "GetStickerPkgInfo.PkgNotFound":
                String type1 = "GetStickerPkgInfo.PkgNotFound";
                Print.toastForHttpCallback(type1, "GetStickerPkgInfo");
                sendHandlerMsg(StickerUiMessage.MSG_GET_STICKER_PKG_INFO, -1, stickerRequestMap.get(response.getTag()));
                break;
            default:
                Print.toastForHttpCallback(resultType, "GetStickerPkgInfo");
                sendHandlerMsg(StickerUiMessage.MSG_GET_STICKER_PKG_INFO, -1, stickerRequestMap.get(response.getTag()));
                break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same per-package parsing and merge as handleGetStickerPkgInfo to each entry of
     * "infoList". Failure results only raise a toast and post no UI message.
     */
    private void handleGetStickerPkgList(NIMReqResponse response){
        JSONObject resultJson;
        try {
            String resultType = response.getResult().getType();
            switch (resultType) {
            case "GetStickerPkgList.Success":
                resultJson = new JSONObject(response.getResult().getValue());
                Print.e(TAG, "SendMsg.Success :" + resultJson.toString());
                JSONArray infoList = resultJson.optJSONArray("infoList");
                // A success reply without "infoList" makes the array null and throws, which the
                // catch below absorbs, leaving earlier rows untouched.
                for (int i = 0; i < infoList.length(); i++) {
                    StickerPackage item = new StickerPackage();

                    JSONObject infoobj = infoList.optJSONObject(i);

                    String localeName = infoobj.optString("prefer");
                    if (TextUtils.isEmpty(localeName)) {
                        localeName = Locale.US.toString();
                    }

                    item.topicImgUrl = infoobj.optString("topicURL");
                    item.snapShortUrl = infoobj.optString("previewURL");
                    item.pkgName = infoobj.optString("spid");

                    JSONObject detailDesc = infoobj.optJSONObject("detaildesc");
                    JSONObject briefDesc = infoobj.optJSONObject("briefdesc");
                    JSONObject title = infoobj.optJSONObject("title");
                    JSONObject author = infoobj.optJSONObject("author");

                    if (title != null) {
                        item.pkgLabel = title.optString(localeName);
                    }

                    if (briefDesc != null) {
                        item.pkgSimpleSummary = briefDesc.optString(localeName);
                    }

                    if (detailDesc != null) {
                        item.pkgDetailSummary = detailDesc.optString(localeName);
                    }

                    if (author != null) {
                        item.author = author.optString(localeName);
                    }

                    if (mStickerPkgDao.queryDownloadStickerPackage(item.pkgName) != null) {
                        item.pkgStatus = 2;
                    }

                    StickerPackage pkg = mStickerPkgDao.queryStickerPackage(item.pkgName);
                    if (pkg != null) {
                        item.snapShort = pkg.snapShort;
                        item.pkgIcon = pkg.pkgIcon;
                        item.topicImg = pkg.topicImg;
                        mStickerPkgDao.updateStickerPackage(item);
                    }
                    else {
                        mStickerPkgDao.addStickerPackage(item);
                    }

                    checkAndDownloadPackageImage(item);

                    // 通知UI线程,处理收到请求包的消息
                    sendHandlerMsg(StickerUiMessage.MSG_GET_STICKER_PKG_LIST, 0);
                }
                break;
            case "GetStickerPkgList.Denied":
                String type = "GetStickerPkgList.Denied";
                Print.toastForHttpCallback(type, "GetStickerPkgList");
                break;
            case "GetStickerPkgList.LimitError":
                String type1 = "GetStickerPkgList.LimitError";
                Print.toastForHttpCallback(type1, "GetStickerPkgList");
                break;
            case "GetStickerPkgList.IndexOutOfRange":
                String type2 = "GetStickerPkgList.IndexOutOfRange";
                Print.toastForHttpCallback(type2, "GetStickerPkgList");
                break;
            default:
                Print.toastForHttpCallback(resultType, "GetStickerPkgList");
                break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a package reply into a zip download. The package name comes from the request map, or
     * else from the URL. Every failure result posts a download failure with that name.
     */
    private void handleGetStickerPkg(NIMReqResponse response){
        JSONObject resultJson;
        try {
            String resultType = response.getResult().getType();
            int requestId = response.getTag();
            String pkgName = stickerRequestMap.get(requestId);
            switch (resultType) {
            case "GetStickerPkg.Success":

                resultJson = new JSONObject(response.getResult().getValue());
                Print.e(TAG, "SendMsg.Success :" + resultJson.toString());
                JSONObject pkgObj = resultJson.optJSONObject("pkg");
                String md5 = pkgObj.optString("md5");
                String url = pkgObj.optString("url");
                List<String> segments = Uri.parse(url).getPathSegments();

                // Fallback to the second-to-last URL path segment: for example, .../pkgA/pkgA.zip
                // gives pkgA.
                if (TextUtils.isEmpty(pkgName)) {
                    pkgName = segments.get(segments.size() - 2);
                }
                if (!TextUtils.isEmpty(pkgName)) {
                    String filePath = String.format(Locale.US, "%s%s.zip", SDCardUtil.STICKER_PATH, pkgName);
                    // The zip path is built from a name that may come from the server URL, so it
                    // is checked to resolve inside the sticker folder before any download starts.
                    if (!isInStickerDir(filePath)) {
                        Print.e(TAG, "sticker package path outside sticker directory: " + filePath);
                        sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD_FAILURE, -1, pkgName);
                        break;
                    }
                    // The command request id is passed to the download, so the zip-finished event
                    // can carry it back in "key.id" and handleMessage can find the package name
                    // again.
                    int downloadRequestId = FileManager.getInstance().downloadStickerPkgZip(url, filePath, requestId);
                    requestDownloadMap.put(requestId, downloadRequestId);

                    stickerStatusMap.put(pkgName, StickerStatus.DOWNLOADING);
                }

                break;
            case "GetStickerPkg.Denied":
                String type = "GetStickerPkg.Denied";
                Print.toastForHttpCallback(type, "GetStickerPkg");
                sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD_FAILURE, -1, pkgName);
                break;
            case "GetStickerPkg.PkgNotFound":
                String type1 = "GetStickerPkg.PkgNotFound";
                Print.toastForHttpCallback(type1, "GetStickerPkg");
                sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD_FAILURE, -1, pkgName);
                break;
            default:
                Print.toastForHttpCallback(resultType, "GetStickerPkg");
                sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD_FAILURE, -1, pkgName);
                break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single-sticker URL reply. A .stk file starts a download into the package folder. A .png
     * file only records the icon URL for downloaded packages and tells the UI. Failure results
     * only raise a toast.
     */
    private void handleGetStickerUrl(NIMReqResponse response){
        JSONObject resultJson;
        try {
            String resultType = response.getResult().getType();
            switch (resultType) {
            case "GetStickerUrl.Success":

                resultJson = new JSONObject(response.getResult().getValue());
                Print.e(TAG, "GetStickerUrl.Success :" + resultJson.toString());

                String url = resultJson.optString("url");
                List<String> segments = Uri.parse(url).getPathSegments();
                // For example, .../pkgA/pkgA_07.stk gives pkgName pkgA, file pkgA_07.stk and
                // stickerId pkgA_07. A file name with no dot makes substring throw, which the
                // catch absorbs.
                String pkgName = segments.get(segments.size() - 2);
                String file = segments.get(segments.size() - 1);
                int idx = file.indexOf('.');
                String stickerId = file.substring(0, idx);
                int requestId = response.getTag();

                if (!TextUtils.isEmpty(pkgName)) {
                    // Uses the same containment check as package zips, because both the folder and
                    // the file name come from the URL.
                    if (file.endsWith(".stk")) {
                        String filePath = String.format(Locale.US, "%s%s/%s", SDCardUtil.STICKER_PATH, pkgName, file);
                        if (!isInStickerDir(filePath)) {
                            Print.e(TAG, "sticker path outside sticker directory: " + filePath);
                            break;
                        }
                        int downloadRequestId =
                                FileManager.getInstance().downloadSingleSticker(url, filePath, requestId);
                        requestDownloadMap.put(requestId, downloadRequestId);

                        stickerStatusMap.put(stickerId, StickerStatus.DOWNLOADING);
                    }
                    else if (file.endsWith(".png")) {
                        // Any .png for a downloaded package posts arg1 100 with the URL. Only
                        // names ending in _icon.png also store the URL as the package icon URL.
                        StickerPackage pkg = mStickerPkgDao.queryDownloadStickerPackage(pkgName);
                        if (pkg != null) {
                            if (file.endsWith("_icon.png")) {
                                pkg.pkgIconUrl = url;
                                mStickerPkgDao.updateDownloadStickerpkg(pkg);
                            }

                            sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD, 100, url);
                        }
                    }
                }
                break;
            case "GetStickerUrl.Denied":
                String type = "GetStickerUrl.Denied";
                Print.toastForHttpCallback(type, "GetStickerUrl");
                break;
            case "GetStickerUrl.StickerNotFound":
                String type1 = "GetStickerUrl.StickerNotFound";
                Print.toastForHttpCallback(type1, "GetStickerUrl");
                break;
            default:
                Print.toastForHttpCallback(resultType, "GetStickerUrl");
                break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. If the sticker root
     * were /s/stk, then /s/stk/../x.zip resolves to /s/x.zip and is rejected. A failure to resolve
     * also counts as outside.
     */
    private static boolean isInStickerDir(String filePath) {
        try {
            String base = new File(SDCardUtil.STICKER_PATH).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The trailing separator keeps a sibling such as /s/stkother/a.zip from matching the
            // prefix /s/stk.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    // ///////////////////////////////////////////////////////////
    // event center
    // ///////////////////////////////////////////////////////////

    private void sendHandlerMsg(int stickerMsgId, int result) {
        // Message without payload, used for the plain package-list and bundled-install notices.
        Message msg = Message.obtain();
        msg.what = stickerMsgId;
        msg.arg1 = result;
        UiEventCenter.post("STICKER_IN_EVENT_CENTER", msg);
    }

    /**
     * Chosen over the Object overload for every String or null argument, so it sends most of the
     * results that carry a package or sticker id.
     */
    private void sendHandlerMsg(int stickerMsgId, int result, String obj) {
        Message msg = Message.obtain();
        msg.what = stickerMsgId;
        msg.arg1 = result;
        msg.obj = obj;
        UiEventCenter.post("STICKER_IN_EVENT_CENTER", msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles file-download events from the subscribed topic: snapshot, topic, package zip and
        // single sticker. Only successful snapshot and topic downloads are acted on. Always
        // returns false.
        switch (msg.what) {
        case FilePushMessage.MSG_DOWNLOAD_STICKER_SNAPSHOW_WHAT:
            Bundle data = msg.getData();
            String result_string = data.getString("key.request.code");
            if (result_string.equals("DownloadFile.Success")) {
                data.getString("key.url");
                String pagictureurl = data.getString("key.path");
                // The download id is the package name plus "_snapshot", so removing that suffix
                // gives the package row to update, for example pkgA_snapshot to pkgA.
                String pkgName = data.getString("key.id").replace("_snapshot", "");
                StickerPackage pkg = mStickerPkgDao.queryStickerPackage(pkgName);

                pkg.snapShort = pagictureurl;
                mStickerPkgDao.updateStickerPackage(pkg);

                sendHandlerMsg(StickerUiMessage.MSG_DOWNLOAD_STICKER_SNAPSHOT, 0, pkgName);

            }
            break;
        case FilePushMessage.MSG_DOWNLOAD_STICKER_TOPIC_WHAT:
            Bundle data2 = msg.getData();
            String result_string2 = data2.getString("key.request.code");
            if (result_string2.equals("DownloadFile.Success")) {
                data2.getString("key.url");
                String picturepath = data2.getString("key.path");
                // Topic downloads use the "_topic" suffix on the package name in the same way.
                String pkgName = data2.getString("key.id").replace("_topic", "");
                StickerPackage pkg = mStickerPkgDao.queryStickerPackage(pkgName);

                pkg.topicImg = picturepath;
                mStickerPkgDao.updateStickerPackage(pkg);
                sendHandlerMsg(StickerUiMessage.MSG_DOWNLOAD_STICKER_TOPIC, 0, pkgName);

            }
            break;
        case FilePushMessage.MSG_DOWNLOAD_STICKER_ZIP_WHAT:
            Bundle data3 = msg.getData();
            String result_string3 = data3.getString("key.request.code");
            String id3 = data3.getString("key.id");
            // Download events carry the request id given to the download in "key.id". Events whose
            // id is not in requestDownloadMap did not come from this manager's package downloads
            // and are ignored.
            if (!requestDownloadMap.containsKey(Integer.valueOf(id3))) {
                return false;
            }
            // Here "key.id" is the command request id passed to downloadStickerPkgZip, and it keys
            // both maps.
            int requestId3 = Integer.valueOf(id3);
            // requestId -> pkgName
            String pkgName = stickerRequestMap.get(requestId3);
            if (result_string3.equals("DownloadFile.Success")) {
                String url = data3.getString("key.url");
                String path = data3.getString("key.path");

                requestDownloadMap.remove(requestId3);

                Print.d(TAG, String.format(Locale.getDefault(), "url:%s, path:%s, identity:%s", url, path,
                                               requestId3));
                // Without a mapped name, the file name before its first dot is used: /x/pkgA.zip
                // gives pkgA. Only .zip files go on to the unzip.
                String[] segments = path.split("/");
                String filename = segments[segments.length - 1];

                if (TextUtils.isEmpty(pkgName)) {
                    pkgName = filename.split("\\.")[0];
                }

                if (filename.endsWith(".zip")) {
                    // FINISHED is set just before onReceivedZipPkg, which moves the package to
                    // UNZIP once its job runs and removes it when done.
                    stickerStatusMap.put(pkgName, StickerStatus.FINISHED);
                    onReceivedZipPkg(requestId3, pkgName, path);

                }
            }
            else {

                // A failed download clears the request mapping and the stage, then posts a failure
                // carrying the package name; the name is null when no mapping existed.
                stickerRequestMap.remove(requestId3);
                if (!TextUtils.isEmpty(pkgName)) {
                    stickerStatusMap.remove(pkgName);
                }
                sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD_FAILURE, -1, pkgName);
            }
            break;
        // Single-sticker downloads go through the same gate. On success, the file name before the
        // first dot becomes the sticker id, and the parent folder becomes the package when none is
        // mapped. Only .stk files reach onReceivedStk.
        case FilePushMessage.MSG_DOWNLOAD_STICKER_SINGLE_WHAT:
            Bundle data4 = msg.getData();
            String result_string4 = data4.getString("key.request.code");
            String id4 = data4.getString("key.id");
            if (!requestDownloadMap.containsKey(Integer.valueOf(id4))) {
                return false;
            }
            int requestId4 = requestDownloadMap.get(Integer.valueOf(id4));
            // downloadRequestId -> requestId
            String pkgName2 = stickerRequestMap.get(requestId4);
            if (result_string4.equals("DownloadFile.Success")) {
                String url = data4.getString("key.url");
                String path = data4.getString("key.path");

                requestDownloadMap.remove(requestId4);

                Print.d(TAG, String.format(Locale.getDefault(), "url:%s, path:%s, identity:%s", url, path,
                                               requestId4));
                // For example, path .../pkgA/pkgA_07.stk gives file name pkgA_07.stk, sticker id
                // pkgA_07, and fallback package pkgA.
                String[] segments = path.split("/");
                String filename = segments[segments.length - 1];

                if (TextUtils.isEmpty(pkgName2)) {
                    pkgName2 = segments[segments.length - 2];
                }

                if (filename.endsWith(".stk")) {
                    String stickerId = filename.split("\\.")[0];
                    stickerStatusMap.put(stickerId, StickerStatus.FINISHED);
                    onReceivedStk(requestId4, pkgName2, stickerId, path);
                }
            }
            else {

                // Same failure cleanup as the zip case: the mapping and stage are removed and a
                // failure is posted with whatever name was found.
                stickerRequestMap.remove(requestId4);
                if (!TextUtils.isEmpty(pkgName2)) {
                    stickerStatusMap.remove(pkgName2);
                }
                sendHandlerMsg(StickerUiMessage.MSG_STICKER_DOWALOAD_FAILURE, -1, pkgName2);
            }
            break;
        }
        return false;
    }

}
