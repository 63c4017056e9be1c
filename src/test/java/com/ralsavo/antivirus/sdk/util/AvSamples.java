/*
 * Builds the inputs the antivirus tests scan: the EICAR bytes, minimal dex images whose string
 * table holds chosen strings, single-entry apks, packages registered with the Robolectric package
 * manager, and SQLite signature files in the avraw layout. dex and dexEndingWith write a header
 * and string table, apk zips that image as classes.dex, and install points a PackageInfo's source
 * dirs at the apk. newProcess resets the SDK's statics by reflection and has to run before each
 * test's initAvEngine.
 */
package com.ralsavo.antivirus.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import com.ralsavo.antivirus.sdk.av.AvModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Sample files for the antivirus tests: the EICAR test file, a small dex/apk and signature files. */
final class AvSamples {
    /** The industry's harmless antivirus test file. */
    static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
            .getBytes(StandardCharsets.US_ASCII);

    private AvSamples() {
    }

    /** The SDK keeps its engine in statics: each test starts from a new one, as a new process would. */
    static void newProcess() throws Exception {
        // Reflection reaches the private statics; nulling avEngine and clearing isInitialized
        // makes the next SDKManager.initAvEngine run its whole setup again.
        Field engine = AvModule.class.getDeclaredField("avEngine");
        engine.setAccessible(true);
        engine.set(null, null);
        Field initialized = SDKManager.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    static File write(File file, byte[] bytes) throws IOException {
        // try-with-resources closes the stream even if the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A dex file whose string data holds the given strings (header fields as a dex has them). */
    static byte[] dex(String... strings) {
        String[] all = new String[strings.length + 1];
        System.arraycopy(strings, 0, all, 0, strings.length);
        // The trailing "end" keeps the given strings out of the last position; dexEndingWith
        // covers the case where the marker comes last.
        all[strings.length] = "end";
        return dexEndingWith(all);
    }

    /** A dex file whose string data ends with the last of the given strings. */
    static byte[] dexEndingWith(String... all) {
        // String items start right after the 0x70-byte header and one 4-byte offset per string.
        // For dex("A"), all is A and end and base is 0x70 + 8 = 120. A's item sits at 120 and
        // takes 3 bytes, end sits at 123 and takes 5, so size is 128.
        int base = 0x70 + 4 * all.length;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            offsets[i] = base + data.size();
            byte[] s = all[i].getBytes(StandardCharsets.US_ASCII);
            // Each string item is one length byte, the ASCII bytes and a 0 terminator; a single
            // byte reads as the length only for strings under 128 bytes.
            data.write(s.length);
            data.write(s, 0, s.length);
            data.write(0);
        }
        int size = base + data.size();
        ByteBuffer dex = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // The dex magic comes first. The header fields below, all little-endian, are the file size
        // at 32, the string count at 56 and the offset of the string id list at 60.
        dex.put("dex\n035\0".getBytes(StandardCharsets.US_ASCII));
        dex.putInt(32, size);
        dex.putInt(56, all.length);
        dex.putInt(60, 0x70);
        for (int i = 0; i < all.length; i++) {
            // The string id list holds the absolute offset of each string item, in order.
            dex.putInt(0x70 + 4 * i, offsets[i]);
        }
        dex.position(base);
        dex.put(data.toByteArray());
        return dex.array();
    }

    static File apk(File file, byte[] dex) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The apk holds only classes.dex; no manifest or signature is written.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
            zip.closeEntry();
        }
        return file;
    }

    /** Installs a package whose apk is the given file. */
    static PackageInfo install(Context context, String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Both source paths point at the given file.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * A signature file in the format of the shipped avraw: signature version, format version and
     * one dex-pattern signature (one virus name on every row) that needs all the given patterns.
     */
    static File signatureFile(File file, String version, int dbVersion, String virusName, String... patterns) {
        // The three CREATE TABLE statements fail if the tables already exist, so the file must be
        // a new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE db_metainfo (key TEXT, value TEXT)");
        db.execSQL("CREATE TABLE malware_info (pkgName TEXT, appName TEXT, version TEXT, virusName TEXT, type INTEGER,"
                + " sig_sha1 BLOB, md5 BLOB, dexSha1 BLOB)");
        db.execSQL("CREATE TABLE pattern_info (patternID INTEGER, patternName TEXT, patternNum INTEGER,"
                + " virusName TEXT, type INTEGER)");
        meta(db, "version", version);
        meta(db, "db_version", String.valueOf(dbVersion));
        // Writes one row per pattern, with patternIDs running from 1 and patternNum equal to the
        // pattern count. Every row gets the same virus name with _1 appended; patterns A and B
        // give rows (1, A, 2) and (2, B, 2).
        for (int i = 0; i < patterns.length; i++) {
            ContentValues row = new ContentValues();
            row.put("patternID", i + 1);
            row.put("patternName", patterns[i]);
            row.put("patternNum", patterns.length);
            row.put("virusName", virusName + "_1");
            row.put("type", 0x20);
            db.insert("pattern_info", null, row);
        }
        db.close();
        return file;
    }

    /**
     * Adds one key/value row to db_metainfo.
     */
    private static void meta(SQLiteDatabase db, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        db.insert("db_metainfo", null, row);
    }
}
