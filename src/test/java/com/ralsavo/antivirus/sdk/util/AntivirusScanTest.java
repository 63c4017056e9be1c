/*
 * Robolectric tests of the antivirus SDK against the signature database in the avraw asset. They
 * cover the first install of signatures, scans of files and of installed apps built by AvSamples,
 * the exclusion list across re-inits, search by app name, a cloud scan answered by a stub adapter,
 * and a file whose scan throws. Each test starts with AvSamples.newProcess() and then calls
 * SDKManager.initAvEngine before using SDKManager's static methods. The last test drives an
 * AndroidAvEngine directly instead.
 */
package com.ralsavo.antivirus.sdk.util;

import static com.ralsavo.antivirus.sdk.util.AvSamples.EICAR;
import static com.ralsavo.antivirus.sdk.util.AvSamples.apk;
import static com.ralsavo.antivirus.sdk.util.AvSamples.dex;
import static com.ralsavo.antivirus.sdk.util.AvSamples.install;
import static com.ralsavo.antivirus.sdk.util.AvSamples.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralsavo.antivirus.sdk.av.AvModule;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanFileFactory;
import com.ralsavo.antivirus.sdk.av.AvScanSession;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.impl.AbstractAvEngine;
import com.ralsavo.antivirus.sdk.av.impl.AndroidAvEngine;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvSignature;
import com.ralsavo.utility.SCSAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scanning with the signature database that ships in the assets (avraw). */
@RunWith(RobolectricTestRunner.class)
public class AntivirusScanTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the first test's checks expect initAvEngine to behave like a
        // first init after this.
        AvSamples.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstInitInstallsTheShippedSignaturesAndAFileScanFindsTheTestFile() throws Exception {
        SDKManager.initAvEngine(context);
        // First init creates the mallist database from the shipped signatures: version 1.0 with
        // one signature, which the later tests match by file content and by app name.
        assertTrue(context.getDatabasePath("mallist").exists());
        assertEquals("1.0", SDKManager.getSignatureDBVersion());
        assertEquals(1, SDKManager.getSignatureDBCounts());

        File eicar = write(new File(context.getFilesDir(), "eicar.com"), EICAR);
        AvResult result = SDKManager.scanFile(eicar.getPath(), false);
        assertTrue(result.isMalware());
        assertEquals(AvScanType.VIRUS, result.getMalwareType());
        assertEquals("EICAR-Test-File", result.getMalwareName());

        // A plain text file must not match.
        File text = write(new File(context.getFilesDir(), "notes.txt"), "hello".getBytes());
        assertFalse(SDKManager.scanFile(text.getPath(), false).isMalware());
    }

    @Test
    public void scanOfAnInstalledAppMatchesTheDexPattern() throws Exception {
        SDKManager.initAvEngine(context);
        // The app's dex carries the EICAR string. Installing registers the package so scanFile can
        // take its PackageInfo, and the hit must be reported as a dex pattern match.
        File infected = apk(new File(context.getFilesDir(), "sample.apk"),
                dex("Lcom/example/sample/Main;", "EICAR-STANDARD-ANTIVIRUS-TEST-FILE"));
        PackageInfo app = install(context, "com.example.sample", infected);

        DefaultAvResult result = (DefaultAvResult) SDKManager.scanFile(app, false);
        assertTrue(result.isMalware());
        assertEquals("EICAR-Test-File", result.getMalwareName());
        assertEquals(AbstractAvEngine.ScannerType.DEXPATTERN_TYPE, result.getScannerType());

        File last = apk(new File(context.getFilesDir(), "last.apk"),
                AvSamples.dexEndingWith("Lcom/example/last/Main;", "EICAR-STANDARD-ANTIVIRUS-TEST-FILE"));
        assertTrue(SDKManager.scanFile(install(context, "com.example.last", last), false).isMalware());

        // A dex holding only a class name, without the string, must scan clean.
        File clean = apk(new File(context.getFilesDir(), "clean.apk"), dex("Lcom/example/clean/Main;"));
        assertFalse(SDKManager.scanFile(install(context, "com.example.clean", clean), false).isMalware());
    }

    @Test
    public void exclusionsAreSavedAndReloadedOnlyForAppsStillInstalled() throws Exception {
        SDKManager.initAvEngine(context);
        File infected = apk(new File(context.getFilesDir(), "sample.apk"),
                dex("EICAR-STANDARD-ANTIVIRUS-TEST-FILE"));
        AvResult result = SDKManager.scanFile(install(context, "com.example.sample", infected), false);

        // The exclusion is added, saved, then removed in memory. The empty list shows the removal
        // worked, and the next init must restore the saved entry.
        SDKManager.addExclusionItem(result);
        SDKManager.saveExclusionList(context);
        SDKManager.delExclusionItem(result);
        assertTrue(SDKManager.getExclusionList().isEmpty());

        SDKManager.initAvEngine(context);
        assertEquals(1, SDKManager.getExclusionList().size());
        assertTrue(SDKManager.isExclusion("com.example.sample"));

        // Once the package is uninstalled, a re-init drops its saved exclusion.
        shadowOf(context.getPackageManager()).deletePackage("com.example.sample");
        SDKManager.initAvEngine(context);
        assertTrue(SDKManager.getExclusionList().isEmpty());
    }

    @Test
    public void searchFindsSignaturesByAppName() throws Exception {
        SDKManager.initAvEngine(context);
        // searchMalware returns true when something matches and fills getSearchList, whose first
        // entry is read here.
        assertTrue(SDKManager.searchMalware(context, "eicar", 10));
        DefaultAvSignature found = (DefaultAvSignature) SDKManager.getSearchList().get(0);
        assertEquals("EICAR Test File", found.getAppName());
        assertEquals("EICAR-Test-File", found.getVirusName());

        assertFalse(SDKManager.searchMalware(context, "no such app", 10));
    }

    @Test
    public void searchByAppNameWorksWithAPersianLocale() throws Exception {
        SDKManager.initAvEngine(context);
        Locale locale = Locale.getDefault();
        // The default locale is switched to fa-IR only around the search and restored in finally,
        // so later tests keep the original locale; the search for eicar must still succeed under
        // it.
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            assertTrue(SDKManager.searchMalware(context, "eicar", 10));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aCloudScanWhoseReplyFindsTheAppCleanFinishes() throws Exception {
        SDKManager.initAvEngine(context);
        File clean = apk(new File(context.getFilesDir(), "clean.apk"), dex("Lcom/example/clean/Main;"));
        PackageInfo app = install(context, "com.example.clean", clean);
        // Stub cloud adapter: the license check always passes, and the reply echoes the first sent
        // item's apk_path with virus_type 0 and a result count of 1.
        SCSAdapter cloud = new SCSAdapter() {
            @Override
            public boolean checkLicense(Context c) {
                return true;
            }

            @Override
            public Object cloudImplement(Context c, Object... args) {
                try {
                    JSONObject sent = ((JSONObject) args[0]).getJSONArray("scan_items").getJSONObject(0);
                    return new JSONObject().put("result_cnt", 1).put("result_items", new JSONArray()
                            .put(new JSONObject().put("apk_path", sent.getString("apk_path")).put("virus_type", 0)));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        final List<Bundle> messages = new ArrayList<Bundle>();
        // Collects the data bundle of each message delivered on the main looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.getData());
            }
        };

        // doInBackground is called directly on the test thread rather than through execute. The
        // main looper is then idled so the posted messages reach the handler, and the last one
        // must carry the scan-finished flag set to true.
        new ScanAsyncTask(context, cloud, handler, true, false, false, true, ScanAsyncTask.SCAN_MODE_NORMAL)
                .doInBackground(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.get(messages.size() - 1).getBoolean(ScanAsyncTask.BUNDLE_SCAN_FINISH_BOO));
    }

    @Test
    public void aFileThatFailsToScanDoesNotStopTheScanOfTheOthers() throws Exception {
        // scanIt throws for any file whose name starts with broken, to show that one failing file
        // does not stop the rest.
        AndroidAvEngine engine = new AndroidAvEngine() {
            @Override
            protected AvResult scanIt(AvScanFile scanFile) {
                if (scanFile.getFileName().startsWith("broken")) {
                    throw new IllegalStateException("unreadable " + scanFile.getFileName());
                }
                return super.scanIt(scanFile);
            }
        };
        // The engine is set up without SDKManager: init, then a signature update from the avraw
        // asset stream.
        engine.init(context);
        engine.updateSignature(context.getAssets().open("avraw"));
        AvScanFileFactory factory = AvModule.getAvScanFileFactory();
        List<AvScanFile> files = new ArrayList<AvScanFile>();
        files.add(factory.create(write(new File(context.getFilesDir(), "broken.txt"), "hello".getBytes()).getPath()));
        files.add(factory.create(write(new File(context.getFilesDir(), "eicar.com"), EICAR).getPath()));

        AvScanSession session = engine.scanFiles(files);
        // Waits at most 100 rounds of 50 ms, about five seconds, because scanFiles can return
        // before every file has been scanned.
        for (int i = 0; i < 100 && session.getScannedFileCount() < session.getAllFileCount(); i++) {
            Thread.sleep(50);
        }
        // Both files count as scanned. The broken file's result at index 0 is not malware, and the
        // EICAR file at index 1 is.
        assertEquals(2, session.getScannedFileCount());
        assertFalse(session.getScannedFileResult().get(0).isMalware());
        assertTrue(session.getScannedFileResult().get(1).isMalware());
    }
}
