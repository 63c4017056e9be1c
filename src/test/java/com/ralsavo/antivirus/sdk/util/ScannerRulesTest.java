/*
 * Exercises the antivirus engine's detection rules from end to end. Each case builds a small apk
 * or file in the app's files directory, registers it with AvSamples.install when an app is needed,
 * and checks the verdict that SDKManager.scanFile returns. setUp calls AvSamples.newProcess and
 * then SDKManager.initAvEngine before every case. Some cases write archive bytes by hand, or add a
 * row straight to the signature database, to reach rules that ordinary samples don't trigger.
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

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scanners' own rules, through the engine's scan of an installed app or a file. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // newProcess runs before initAvEngine, so each case's engine is initialised after that
        // reset and not before it.
        AvSamples.newProcess();
        context = RuntimeEnvironment.getApplication();
        SDKManager.initAvEngine(context);
    }

    @Test
    public void aDexEntryWithAnOversizedExtraFieldIsTheMasterKeyExploit() throws Exception {
        File file = new File(context.getFilesDir(), "masterkey.apk");
        // The extra field is a single record: a 4-byte header (an id, then a 2-byte data length)
        // followed by 40000 - 4 = 39996 bytes. The declared length therefore fills the buffer
        // exactly, and the dex entry carries an extra field far larger than usual. Little-endian
        // order matches the zip format.
        ByteBuffer extra = ByteBuffer.allocate(40000).order(ByteOrder.LITTLE_ENDIAN);
        extra.putShort((short) 0x6666).putShort((short) (40000 - 4));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry("classes.dex");
            entry.setExtra(extra.array());
            zip.putNextEntry(entry);
            zip.write(dex("Lcom/example/Main;"));
            zip.closeEntry();
        }
        // The dex inside is an ordinary class, so the expected exploit verdict and its fixed name
        // come from the entry's oversized extra field, not from the code.
        AvResult result = SDKManager.scanFile(install(context, "com.example.masterkey", file), false);
        assertEquals(AvScanType.EXPLOIT, result.getMalwareType());
        assertEquals("Master Keys Vulnerability", result.getMalwareName());
    }

    @Test
    public void carrierIqAgentsAreReportedAsCiq() throws Exception {
        // The dex names a class in the agent's package, and the app is installed under the
        // matching package name. The verdict must have the CIQ type, not just be flagged as
        // malware.
        File file = apk(new File(context.getFilesDir(), "iq.apk"), dex("Lcom/carrieriq/Agent;"));
        AvResult result = SDKManager.scanFile(install(context, "com.carrieriq.iqagent", file), false);
        assertTrue(result.isMalware());
        assertEquals(AvScanType.CIQ, result.getMalwareType());
    }

    @Test
    public void anAppWithAnAdNetworkComponentIsAdware() throws Exception {
        File file = apk(new File(context.getFilesDir(), "ads.apk"), dex("Lcom/example/ads/Main;"));
        PackageInfo app = install(context, "com.example.ads", file);
        // Adds an activity from an ad network's package to the PackageInfo, then installs that
        // PackageInfo again so the package manager's copy lists the component too. The scan itself
        // is given the same object directly.
        ActivityInfo ads = new ActivityInfo();
        ads.packageName = "com.example.ads";
        ads.name = "com.airpush.android.PushAds";
        app.activities = new ActivityInfo[] {ads};
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).installPackage(app);

        AvResult result = SDKManager.scanFile(app, false);
        assertEquals(AvScanType.ADWARE, result.getMalwareType());
    }

    @Test
    public void aTypeRemovedFromTheFilterIsNotReported() throws Exception {
        File eicar = write(new File(context.getFilesDir(), "eicar.com"), EICAR);
        // The sample is detected only as VIRUS. Dropping that type from the filter makes the same
        // file scan clean, and adding it back makes the next scan report it again, so the filter
        // is applied on each scan and not taken from an earlier verdict.
        SDKManager.removeAvScanTypeFilter(AvScanType.VIRUS);
        assertFalse(SDKManager.scanFile(eicar.getPath(), false).isMalware());
        SDKManager.addAvScanTypeFilter(AvScanType.VIRUS);
        assertTrue(SDKManager.scanFile(eicar.getPath(), false).isMalware());
    }

    @Test
    public void theScanLogKeepsOnlyTheLatestScan() throws Exception {
        File eicar = write(new File(context.getFilesDir(), "eicar.com"), EICAR);
        // The list is cleared first so the saved log holds exactly this one result. The cast holds
        // because scanFile returns a DefaultAvResult here.
        SDKManager.clearMalwareList();
        SDKManager.addMalwareItem((DefaultAvResult) SDKManager.scanFile(eicar.getPath(), false));
        // The same list is saved under times 1000 and 2000. Loading 2000 gives back the one entry,
        // while loading 1000 gives an empty list, so the later save replaces the earlier scan's
        // log instead of adding a second copy.
        SDKManager.saveMalwareList(context, 1000L, ScanAsyncTask.SCAN_MODE_NORMAL);
        SDKManager.saveMalwareList(context, 2000L, ScanAsyncTask.SCAN_MODE_NORMAL);

        SDKManager.loadMalwareList(context, 2000L);
        assertEquals(1, SDKManager.getMalwareList().size());
        assertEquals(eicar.getPath(), SDKManager.getMalwareList().get(0).getAvScanFile().getFilePath());
        SDKManager.loadMalwareList(context, 1000L);
        assertTrue(SDKManager.getMalwareList().isEmpty());
    }

    @Test
    public void aDexSha1SignatureFindsAnAppWhoseJarManifestListsNoDigests() throws Exception {
        byte[] dex = dex("Lcom/example/plain/Main;");
        // A manifest with only Manifest-Version lists no per-entry digests, so the only thing
        // tying the app to the inserted signature row is the SHA-1 of its dex.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        File file = new File(context.getFilesDir(), "plain.apk");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest)) {
            jar.putNextEntry(new ZipEntry("classes.dex"));
            jar.write(dex);
            jar.closeEntry();
        }
        // The row goes straight into the malware_info table of the mallist database under the
        // app's database path. dexSha1 holds the raw 20-byte SHA-1 of the dex bytes, not a hex
        // string, and the type column holds the TROJAN id.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mallist").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("virusName", "Dex-Sha1-Test");
        row.put("type", AvScanType.TROJAN.getId());
        row.put("dexSha1", MessageDigest.getInstance("SHA-1").digest(dex));
        db.insert("malware_info", null, row);
        db.close();

        AvResult result = SDKManager.scanFile(install(context, "com.example.plain", file), false);
        assertTrue(result.isMalware());
        assertEquals("Dex-Sha1-Test", result.getMalwareName());
    }

    @Test
    public void anApkWhoseDexIsMarkedEncryptedIsSuspicious() throws Exception {
        byte[] dex = dex("Lcom/example/locked/Main;");
        // A STORED entry needs its size and CRC-32 set before putNextEntry, or ZipOutputStream
        // throws, because both are written into the local header rather than after the data.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(dex);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("classes.dex");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(dex.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(dex);
            zip.closeEntry();
        }
        byte[] apk = bytes.toByteArray();
        // The local header starts with a 4-byte signature and a 2-byte version, so offset 6 is the
        // low byte of the little-endian flag. Writing 0x01 there turns on bit 0 and leaves the
        // high byte alone.
        apk[6] = 0x01; // general purpose flag of the local header: encrypted
        // The central header sits right before the 22-byte end record and is 46 fixed bytes plus
        // the 11-byte name. For an archive of n bytes it therefore starts at n - 79, and its flag
        // at offset 8 is byte n - 71. This holds only while the archive has no comment and the
        // central header has no extra field.
        apk[apk.length - 22 - 46 - "classes.dex".length() + 8] = 0x01; // and of the central header
        File file = write(new File(context.getFilesDir(), "locked.apk"), apk);

        // With the encrypted bit set in both headers, the expected verdict is SUSPICIOUS even
        // though the dex inside is plain.
        AvResult result = SDKManager.scanFile(install(context, "com.example.locked", file), false);
        assertEquals(AvScanType.SUSPICIOUS, result.getMalwareType());
    }
}
