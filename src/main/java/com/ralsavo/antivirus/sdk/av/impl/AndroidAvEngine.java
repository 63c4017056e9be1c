/*
 * Android implementation of the scan engine. init binds a Context, initializes the signature
 * database and publishes the Context through SDKConfig. The scan methods then gather targets and
 * hand them to scanFolder or scanFiles, inherited from AbstractAvEngine. scanSDCard targets the
 * mounted external storage directory, and scanSystem builds AvScanFile entries from installed
 * packages through the module's AvScanFileFactory. The AndWait variants block by polling the
 * session that the plain variant returns. init must run before scanSystem, because context stays
 * null until then and scanSystem dereferences it.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvModule;
import com.ralsavo.antivirus.sdk.av.AvResultSet;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanFileFactory;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.utility.LCLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidAvEngine extends AbstractAvEngine {
    /**
     * Set only by a successful init, and null before that.
     */
    private Context context = null;

    public AndroidAvEngine() throws AvException {
    }

    /**
     * Only the first init, made while the engine is still in START, does any work; later calls log
     * and return without touching state. params must hold at least one element and params[0] must
     * be a Context, otherwise an AvException (or an index error for an empty array) results. The
     * state becomes INITIALIZED only after the signature DB init returns, so a failing DB init
     * leaves the engine in START and a retry is possible.
     */
    @Override
    public synchronized void init(Object... params) throws AvException {
        if (!(params[0] instanceof Context)) {
            throw new AvException(AvErrorType.AV_ENGINE_INIT_FAILURE);
        } else if (getEngineState() != EngineState.START) {
            LCLog.e("AV Engine is tried to initialize again, ignore it!");
            return;
        } else {
            this.context = (Context) params[0];
            // 初始化签名库
            this.avSignatureDB.init(this.context);
            this.setEngineState(EngineState.INITIALIZED);

            // ApkAvScanFileBuilder reads SDKConfig.context to resolve archive info on Android, so
            // it has to be set here before APK files are scanned.
            SDKConfig.context = (Context) params[0];
            // The user application cache is created only for the ForAndroidRaw configuration.
            if (SDKConfig.configSet == SDKConfig.ConfigSet.ForAndroidRaw) {
                SDKConfig.userCache = new UserApplicationInfoCache();
            }
        }
    }

    @Override
    public AvScanSession scanSDCard() throws AvException {
        File sdCardDir = null;
        // Storage that is not mounted, for example removed or shared, leaves sdCardDir null, which
        // is reported as AV_SCAN_SDCARD_FAILURE.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            sdCardDir = Environment.getExternalStorageDirectory();
        }
        if (sdCardDir == null) {
            throw new AvException(AvErrorType.AV_SCAN_SDCARD_FAILURE);
        }

        return scanFolder(sdCardDir);
    }

    /**
     * 此时是堵塞类型
     */
    @Override
    public AvResultSet scanSDCardAndWait() throws AvException {
        // The cast assumes scanSDCard returns a DefaultAvScanSession. The loop polls every 100 ms
        // until the scanned count reaches the total, and an interrupt ends the wait with
        // AV_SCAN_FAILURE.
        DefaultAvScanSession session = (DefaultAvScanSession) scanSDCard();
        while (true) {
            if (session.getScannedFileCount() == session.getAllFileCount()) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new AvException(AvErrorType.AV_SCAN_FAILURE, ie);
                }
            }
        }

        return session.getAllFileResult();
    }

    @Override
    public AvScanSession scanSystem() throws AvException {
        List<AvScanFile> fileList = new ArrayList<AvScanFile>();

        AvScanFileFactory factory = AvModule.getAvScanFileFactory();
        PackageManager packageManager = context.getPackageManager();
        // A full scan takes every installed package, including disabled components, while a quick
        // scan keeps only packages without FLAG_SYSTEM; signatures are requested in both cases.
        // The factory may return null for a package, and such packages are skipped.
        if (getQuickScan() == false) {
            List<PackageInfo> appPackages = packageManager.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS
                    | PackageManager.GET_SIGNATURES);

            for (PackageInfo tmpPackage : appPackages) {
                AvScanFile file = factory.create(tmpPackage);
                if (file != null) {
                    fileList.add(file);
                }
            }
        } else {
            List<PackageInfo> systemPackages = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
            for (PackageInfo tmpPackage : systemPackages) {
                // flags & FLAG_SYSTEM is either 0 or the flag's bit, so <= 0 means the flag is
                // clear.
                if ((tmpPackage.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    // 非系统的包
                    AvScanFile file = factory.create(tmpPackage);
                    if (file != null) {
                        fileList.add(file);
                    }
                }
            }
        }

        return scanFiles(fileList);
    }

    /**
     * 此时是堵塞类型
     */
    @Override
    public AvResultSet scanSystemAndWait() throws AvException {
        // Same polling as scanSDCardAndWait: the loop checks every 100 ms until the scanned count
        // equals the total, and an interrupt becomes AV_SCAN_FAILURE.
        DefaultAvScanSession session = (DefaultAvScanSession) scanSystem();
        while (true) {
            if (session.getScannedFileCount() == session.getAllFileCount()) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new AvException(AvErrorType.AV_SCAN_FAILURE, ie);
                }
            }
        }

        return session.getAllFileResult();
    }

    @Override
    public AvSignature[] querySignatureDB(String keyword, int count) throws AvException {
        return this.querySigDbByKeyword(keyword, count);
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Cleanup failures are printed and swallowed, so callers never get an AvException from
        // closing.
        try {
            this.avSignatureDB.cleanup();
        } catch (AvException e) {
            e.printStackTrace();
        }
    }
}
