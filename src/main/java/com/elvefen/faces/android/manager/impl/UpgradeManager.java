/*
 * Decides whether the running build must upgrade, then fetches and installs a newer APK.
 * callBackListener handles request 10008: it stores a version under key.app.version in
 * CommonConfig, compares versions through getVersionNumber, and posts WHAT_CHECK_APP_UPGRADE on
 * CHECK_APP_UPDATE_TOPIC with arg1 UI_APP_VERSION_TOO_OLD or UI_APP_VERSION_NOT_TOO_OLD.
 * downloadNewVersionApk queues the APK in the system DownloadManager and keeps its id in
 * m_downloadApkDbId. The receiver registered by the constructor matches completions against that
 * id and installs the file only when its signatures equal the app's. When IS_INSTALL_TOOL is true,
 * the versions.faces file can override both versions.
 */
package com.elvefen.faces.android.manager.impl;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.elvefen.faces.android.config.CommonConfig;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ReqResponse;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager implements NIMHttpCallbackListener
{

    /**
     * This is built once in the static block below, so getInstance needs no locking; JVM class
     * initialization makes the first caller wait until it exists.
     */
    private static final UpgradeManager m_upgradeManager;

    private static final String         UPGRADE_APK_PATH;

    private static final String         TAG                   = UpgradeManager.class.getSimpleName();

    public static final String          OLD_APP_PACKAGE_NAME  = "com.elvefen.faces.android";

    /**
     * callBackListener passes these as arg1 of WHAT_CHECK_APP_UPGRADE. Both differ from the 0 and
     * 1 used by the other posts of the same what, so a receiver can tell a version verdict apart
     * from those.
     */
    public static final int             UI_APP_VERSION_TOO_OLD = -1;
    public static final int             UI_APP_VERSION_NOT_TOO_OLD = -2;

    /** the download apk task ID */
    private long                        m_downloadApkDbId     = -1;

    /**
     * checkAppVersionWithServer and callBackListener read this. When it is true, versions.faces
     * may replace the app version, the server version and the version stored in CommonConfig.
     */
    public boolean IS_INSTALL_TOOL = false;

    /**
     * This runs in textual order with the static field initializers: the path is set and the
     * instance built here, before ROOT_PATH and PATH further down are assigned. The constructor
     * registers through Freepp.context, so that context must be set before this class is first
     * used.
     */
    static
    {
        UPGRADE_APK_PATH = String.format("%s%s%s", SDCardUtil.getESDString(), "/freepp/", "FreePP.apk");
        m_upgradeManager = new UpgradeManager();
    }

    private UpgradeManager()
    {
        /** register for download complete broadcasts */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        // m_downloadReciver is an instance field initializer, which Java runs before this
        // constructor body, so a non-null receiver is registered here.
        Freepp.context.registerReceiver(m_downloadReciver, intentFilter);

        IS_INSTALL_TOOL &= appInstalledOrNot("tools.faces.gemteks.com.facestools");
        Print.d(TAG, "[isInstallFacesTool]" + IS_INSTALL_TOOL);
    }

    public static UpgradeManager getInstance()
    {
        return m_upgradeManager;
    }

    private void onUpgrade(String title, String url, long fileSize, String desc, String version)
    {

        Intent intent = new Intent();
        // The intent action, not the extras, decides which activity opens. Force is chosen when
        // the installed version name from SystemInfo ranks below version.
        if (isForceUpgrade(version))
        {
            intent.setAction("com.quarovex.freeppmobile.android.remind.force.upgrade");
        }
        else
        {
            intent.setAction("com.quarovex.freeppmobile.android.remind.upgrade");
        }

        // NEW_TASK lets the start succeed even if Freepp.context is not an Activity. setPackage
        // keeps the implicit intent inside this app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key.upgrade.desc", desc);
        intent.putExtra("key.upgrade.filesize", fileSize);
        intent.putExtra("key.upgrade.url", url);
        intent.setPackage(Freepp.context.getPackageName());
        Freepp.context.startActivity(intent);
    }

    public boolean checkAppVersionWithLocal()
    {
        String serverVersion = CommonConfig.getInstance().getString("key.app.version", "0.0.1");
        long appVersionNum = getVersionNumber("4.7.14.703");
        long serverVersionNum = getVersionNumber(serverVersion);

        Print.d(TAG, "app:" + appVersionNum + ", server:" + serverVersionNum);
        return appVersionNum < serverVersionNum;
    }

    public boolean checkAppVersionWithServer(String serverVersion)
    {
        // An empty server version ends the check as not older before versions.faces is read, even
        // when that file holds a serverVersion.
        if (TextUtils.isEmpty(serverVersion))
            return false;

        String appVersion = "4.7.14.703";
        if(IS_INSTALL_TOOL)
        {
            // A missing or unreadable file gives null and keeps both versions, and malformed JSON
            // is caught with the same effect. Each field replaces its version only when non-empty.
            String json = loadJSONFromFile();
            if (!TextUtils.isEmpty(json))
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String currentAppVersion = jsonObject.optString("appVersion");
                    String currentServerVersion = jsonObject.optString("serverVersion");

                    if (!TextUtils.isEmpty(currentAppVersion)) {
                        appVersion = currentAppVersion;
                    }

                    if (!TextUtils.isEmpty(currentServerVersion)) {
                        serverVersion = currentServerVersion;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        long appVersionNum = getVersionNumber(appVersion);
        long serverVersionNum = getVersionNumber(serverVersion);

        Print.d(TAG, "app:" + appVersionNum + ", server:" + serverVersionNum);

        return appVersionNum < serverVersionNum;
    }

    private long getVersionNumber(String version)
    {
        // Packs dot-separated segments into one long, four decimal digits per segment. Numeric
        // order of the results matches version order only while there are at most four segments
        // and each stays below 10000.
        String[] versionArray = version.split("\\.");

        long app_versionNum = 0;
        for (String segVersion : versionArray)
        {
            try
            {
                // replaceFirst keeps only the leading digits, so 14-beta counts as 14. A segment
                // with no leading digit becomes empty, throws NumberFormatException and is skipped
                // without a shift, though it still counts toward the padding length below.
                app_versionNum = app_versionNum * 10000 + Integer.parseInt(segVersion.replaceFirst("\\D.*", ""));
            }
            catch (NumberFormatException e)
            {

            }

        }
        for (int i = versionArray.length; i < 4; i++)
        {
            app_versionNum = app_versionNum * 10000;
        }
        return app_versionNum;
    }

    private boolean isForceUpgrade(String serverVersion)
    {
        // Unlike the two public checks, this uses the installed version name from SystemInfo
        // rather than the fixed 4.7.14.703.
        long appVersionNum = getVersionNumber(SystemInfo.getVersionName());
        long serverVersionNum = getVersionNumber(serverVersion);
        return appVersionNum < serverVersionNum;
    }

    private void sendUiMessage(int what, int arg1) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        UiEventCenter.post(UiEventTopic.CHECK_APP_UPDATE_TOPIC, msg);
    }

    @SuppressLint("NewApi")
	public void downloadNewVersionApk(Context context, String url)
    {
        // DownloadManager exists only from API level 9, so older systems go straight to opening
        // the URL.
        if(Build.VERSION.SDK_INT > 8){

            // A known earlier id is checked before queuing again. A running download ends the
            // call, and a successful one is installed from its file. Any other status, including
            // no matching row, falls through to a fresh download.
            if(m_downloadApkDbId > -1){

                Print.i(TAG, "print old status m_downloadApkDbId = " + m_downloadApkDbId);
                int downloadStatus = getAndPrintDownloadStatus(context, m_downloadApkDbId);
                Print.i(TAG, "print old status end.");
                if(DownloadManager.STATUS_RUNNING == downloadStatus){
                    Print.i(TAG, "older download was running, so return.");
                    return;
                }

                if(DownloadManager.STATUS_SUCCESSFUL == downloadStatus){
                    String path = getDownloadFilePath(context, m_downloadApkDbId);

                    Print.d(TAG, "downloadNewVersionApk sucess, install APK path = " + path);
                    installNewApk(path);
                    Print.i(TAG, "older download was sucess, so return.");
                    return;
                }

                Print.d(TAG, "older download was some condition.");
            }

            File oldFile = new File(UPGRADE_APK_PATH);
            // The old file is removed so the new download can be written to the same fixed path.
            Print.i(TAG, "delete older apk = " + oldFile.delete());

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Request request = new Request(Uri.parse(url));
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationUri(Uri.fromFile(oldFile));
            try
            {
                m_downloadApkDbId = downloadManager.enqueue(request);
                Print.i(TAG, "start download tast m_downloadApkDbId = " + m_downloadApkDbId);

                getAndPrintDownloadStatus(context, m_downloadApkDbId);

            }
            catch (Exception e)
            {
                // Resetting to -1 keeps the next call from querying an id that was never queued.
                m_downloadApkDbId = -1;
                defaultDownloadApk(context, url);
            }

        }else{
            defaultDownloadApk(context, url);
        }

    }

    @SuppressLint("NewApi")
    private String getDownloadFilePath(Context context, long downloadApkDbId) {

        String path = null;

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Query query = new Query();
        query.setFilterById(downloadApkDbId);
        // Filtering on STATUS_SUCCESSFUL as well as the id makes this return null for any download
        // that has not succeeded.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

        Cursor c = downloadManager.query(query);
        if (c.moveToFirst())
        {
            int filenameIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            // When the cursor lacks the local filename column, the local URI is resolved to a path
            // instead.
            if(filenameIdx < 0){

                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String uri = c.getString(columnIndex);
                Print.i(TAG, "uri = " + uri);
                path = getContentUri(context, uri);

            }else{
                path = c.getString(filenameIdx);
            }
        }
        c.close();

        return path;
    }

    private String getContentUri(Context context, final String uriStr){

        Uri uri = Uri.parse(uriStr);
        // A file URI maps straight to its path. Other URIs are looked up through the
        // ContentResolver and give null when no row comes back.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.getAbsolutePath();
        }

        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
        {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            Print.i(TAG, "getContentUri path = " + path);
        }

        if (cursor != null)
            cursor.close();
        return path;
    }

    @SuppressLint("NewApi")
    private int getAndPrintDownloadStatus(Context context, long downloadApkDbId){

        // FAILED is returned when no row matches the id, for example the -1 default from a
        // broadcast without an id.
        int downloadStatus = DownloadManager.STATUS_FAILED;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Query query = new Query();
        query.setFilterById(downloadApkDbId);

        Cursor c = downloadManager.query(query);
        if (c.moveToFirst())
        {
            downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

            switch (downloadStatus){

                case DownloadManager.STATUS_FAILED:
                    Print.d(TAG, "STATUS_FAILED");
                    break;

                // PAUSED and PENDING have no break, so a paused download logs PAUSED, PENDING and
                // RUNNING. Only the logging changes; the status read is what gets returned.
                case DownloadManager.STATUS_PAUSED:
                    Print.d(TAG, "STATUS_PAUSED");
                case DownloadManager.STATUS_PENDING:
                    Print.d(TAG, "STATUS_PENDING");
                case DownloadManager.STATUS_RUNNING:
                    Print.d(TAG, "STATUS_RUNNING");
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    Print.d(TAG, "STATUS_SUCCESSFUL");
                    break;

                default:
                    break;
            }
        }
        c.close();

        return downloadStatus;
    }

    /** fallback when the download manager is not available: open the url in a viewer */
    private void defaultDownloadApk(Context context, String url){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        // startActivity throws when no app handles the VIEW intent for this URL, and that case is
        // only logged.
        try{
            context.startActivity(intent);
        }catch(Exception e){
            Print.w(TAG, "defaultDownloadApk Error.", e);
        }

    }

    /** install new version*/
    private void installNewApk(String path){

        Print.d(TAG, "installNewApk = " + path);
        Uri uri = Uri.parse(path);
        // The installer is launched only for an APK signed exactly like the running app; otherwise
        // the call logs and returns.
        if (!hasSameSignaturesAsApp(path))
        {
            Print.w(TAG, "installNewApk signature mismatch, path = " + path);
            return;
        }
        Intent i = new Intent("android.intent.action.VIEW");
        i.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            Freepp.context.startActivity(i);
        }catch(Exception e){
            Print.w(TAG, "installNewApk Error.", e);
        }

    }

    private boolean hasSameSignaturesAsApp(String path)
    {
        if (TextUtils.isEmpty(path))
            return false;
        PackageManager pm = Freepp.context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        // An unparsable archive, or one without signatures, counts as a mismatch.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
            return false;
        try
        {
            PackageInfo appInfo = pm.getPackageInfo(Freepp.context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (appInfo.signatures == null || appInfo.signatures.length == 0)
                return false;
            // Sets ignore order and duplicates but require full equality. For example, an app
            // signed with A and an archive signed with A and B do not match.
            Set<Signature> appSignatures = new HashSet<Signature>(Arrays.asList(appInfo.signatures));
            Set<Signature> archiveSignatures = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
            return appSignatures.equals(archiveSignatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private BroadcastReceiver m_downloadReciver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast has its status queried and logged, but only the stored id leads to
            // an install. An id-less broadcast gives -1, which equals an unset m_downloadApkDbId,
            // yet its query finds no row and returns FAILED, so nothing is installed.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String action = intent.getAction();
            Print.i(TAG, "onReceive action = " + action + ", downId = " + id);
            int status = getAndPrintDownloadStatus(context, id);
            if (id == m_downloadApkDbId)
            {
                if (DownloadManager.STATUS_SUCCESSFUL == status)
                {
                    String path = getDownloadFilePath(context, id);

                    Print.d(TAG, "install APK path = " + path);
                    installNewApk(path);
                }
                Print.i(TAG, "current download complete was current download.");
            }

        }
    };

    private void sendUiMsg(ReqResponse response, int tag)
    {
        // The response must carry a transmission map holding a needRemind Boolean. Tag 1 posts
        // arg1 1, tag 2 posts arg1 0, and any other tag posts nothing.
        Map<String, Object> transMap = response.getTransmissionValue();
        if (transMap == null)
            return;
        boolean needRemind = (Boolean) transMap.get("needRemind");
        if (needRemind)
        {
            switch (tag)
            {
                case 1:
                    sendUiMessage(UiEventType.WHAT_CHECK_APP_UPGRADE, 1);
                    break;
                case 2:
                    sendUiMessage(UiEventType.WHAT_CHECK_APP_UPGRADE, 0);
                    break;
            }

        }

    }

    @Override
    public void callBackListener(NIMReqResponse response)
    {
        int resID = Integer.valueOf(response.getRequestId());

        // A missing result or value ends the call without posting, so in that case the UI receives
        // no verdict.
        if (null == response.getResult() || null == response.getResult().getValue())
            return;
        response.getResult().getType();

        Print.d(TAG, "tag : " + response.getTag());

        JSONObject jobj = null;
        try
        {
            jobj = new JSONObject(response.getResult().getValue());
        }
        catch (JSONException e)
        {
            Print.e(TAG, e);
        }
        // A version answer (10008) with bad JSON is reported as WHAT_CHECK_APP_UPGRADE with arg1 0, which is
        // distinct from both UI_APP_VERSION values; other commands' answers say nothing of the version.
        if (jobj == null && resID == 10008)
        {
            sendUiMessage(UiEventType.WHAT_CHECK_APP_UPGRADE, 0);
            return;
        }

        switch (resID)
        {
            case 10008:
                String minVersion = jobj.optString("minVer");
                if (IS_INSTALL_TOOL) {
                    String minVersionFromTool = "1.0.0";
                    String json = loadJSONFromFile();
                    if (!TextUtils.isEmpty(json))
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            String serverVersion = jsonObject.optString("serverVersion");

                            if (!TextUtils.isEmpty(serverVersion))
                                minVersionFromTool = serverVersion;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    Print.e(TAG, "callBackListener: 存储服务器版本号   minVersionFromTool");
                    // With the tool, the stored version is the file's serverVersion, or 1.0.0 when
                    // the file has none, rather than the server's minVer.
                    CommonConfig.getInstance().put("key.app.version", minVersionFromTool);
                }else{
                    Print.e(TAG, "callBackListener: 存储服务器版本号   minVersion");
                    // An empty minVer is stored as is. getVersionNumber turns it into 0, so
                    // checkAppVersionWithLocal then reports no upgrade.
                    CommonConfig.getInstance().put("key.app.version", minVersion);
                }

                // minVer is passed even in the tool case, where checkAppVersionWithServer may swap
                // it for the file's serverVersion. An empty minVer always yields
                // UI_APP_VERSION_NOT_TOO_OLD.
                if (checkAppVersionWithServer(minVersion))
                    sendUiMessage(UiEventType.WHAT_CHECK_APP_UPGRADE, UI_APP_VERSION_TOO_OLD);
                else
                    sendUiMessage(UiEventType.WHAT_CHECK_APP_UPGRADE, UI_APP_VERSION_NOT_TOO_OLD);
                break;
            default:
                break;
        }

    }

    /**
     * The argument is used as a package name. The result is true when PackageManager knows it and
     * false on NameNotFoundException.
     */
    public boolean appInstalledOrNot(String uri)
    {
        PackageManager pm = Freepp.context.getPackageManager();
        boolean app_installed = false;
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * These are assigned after the static block that builds the instance, so they are still null
     * while the constructor runs. Only code running after class initialization may read them.
     */
    static public final String ROOT_PATH = String.format("%s%s", SDCardUtil.getESDString(), "/faces/mobile/");
    static public final String PATH = ROOT_PATH + "versions.faces";
    private String loadJSONFromFile() {
        String json = null;

        // Returns null without reading when versions.faces is absent, and I/O errors also leave
        // null. Otherwise the file is read into one buffer sized by available() and decoded as
        // UTF-8.
        if (!new File(PATH).exists())
            return null;

        try {

            InputStream is = new FileInputStream(PATH);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;

    }
}
