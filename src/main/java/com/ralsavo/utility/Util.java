/*
 * Static helpers with no shared state beyond constants. The ZIP and APK checks read only the first
 * four bytes of a file, and copyFile drains one stream into another and closes both. The cipher,
 * device id and connectivity helpers each delegate to a single SDK or platform call.
 */
package com.ralsavo.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.ralsavo.antivirus.sdk.cipher.AES;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * The Util class holds the small helpers shared by the SDKs: time stamps, file checks and copies,
 * the cloud cipher, the device identifier and the network state.<br>
 *
 */
public class Util {

    /**
     * The time stamp format, the same text that the record tables store.<br>
     */
    public static final String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The first bytes of every ZIP archive (the local file header signature "PK\3\4").<br>
     */
    private static final byte[] ZIP_MAGIC = {0x50, 0x4B, 0x03, 0x04};

    /**
     * Get the time stamp of now.<br>
     *
     * @return The time stamp text
     */
    public static String getTimeStamp() {
        return getTimeStamp(System.currentTimeMillis());
    }

    /**
     * Get the time stamp of the specified time.<br>
     *
     * @param time
     *             Epoch milliseconds
     * @return The time stamp text in the local time zone
     */
    public static String getTimeStamp(long time) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe. The
        // default time zone and locale apply, so the same instant can format differently on
        // another device.
        return new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Determine the file is a ZIP archive, by its first bytes.<br>
     *
     * @param file
     *             The file
     * @return True if the file is a readable ZIP archive
     */
    public static boolean checkZIPFile(File file) {
        // Directories, missing files and unreadable files are rejected before any open is tried.
        if (file == null || !file.isFile() || !file.canRead()) return false;

        byte[] head = new byte[ZIP_MAGIC.length];
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            int read = 0;
            // read() may return fewer bytes than asked, so the loop continues until all four
            // header bytes are in. A shorter file reaches end of stream (-1) and is reported as
            // not a ZIP.
            while (read < head.length) {
                int count = input.read(head, read, head.length - read);
                if (count < 0) return false;
                read += count;
            }
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (input != null) {
                try { input.close(); } catch (IOException e) { }
            }
        }

        // Byte-by-byte match against the signature; one differing byte rejects the file.
        for (int i = 0; i < head.length; i++) {
            if (head[i] != ZIP_MAGIC[i]) return false;
        }
        return true;
    }

    /**
     * Determine the file is an APK, a ZIP archive named "*.apk".<br>
     *
     * @param file
     *             The file
     * @return True if the file is an APK
     */
    public static boolean checkAPKFile(File file) {
        if (file == null) return false;
        // The name test runs first, so only files ending in .apk, in any letter case, are opened
        // at all. Lowercasing under Locale.US keeps locale-specific case rules from changing the
        // letters.
        return file.getName().toLowerCase(Locale.US).endsWith(".apk") && checkZIPFile(file);
    }

    /**
     * Copy the input stream to the output stream, and close both.<br>
     *
     * @param input
     *             The source stream
     * @param output
     *             The target stream
     * @throws IOException
     *             If reading or writing fails
     */
    public static void copyFile(InputStream input, OutputStream output) throws IOException {
        // Copies in 4 KB chunks and closes both streams even when a read or write throws, so
        // neither stream may be used afterwards.
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            output.flush();
        }
        finally {
            input.close();
            output.close();
        }
    }

    /**
     * Create the cipher of the cloud API in the specified mode (the AES cipher of the SDK).<br>
     *
     * @param mode
     *             Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return The cipher
     */
    public static Cipher createCiphers(int mode) {
        // Every mode other than ENCRYPT_MODE yields the decrypt cipher.
        return (mode == Cipher.ENCRYPT_MODE) ? AES.getEncryptCipher() : AES.getDecryptCipher();
    }

    /**
     * Get the identifier of this device that the cloud API sends as "uid".<br>
     *
     * @param context
     *             Context object
     * @return The device identifier, or "" if there is none
     */
    public static String getDeviceSSN(Context context) {
        String ssn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "" so callers never receive null.
        return (ssn == null) ? "" : ssn;
    }

    /**
     * Determine the network is connected now.<br>
     *
     * @param context
     *             Context object
     * @return True if a network is connected
     */
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline.
        if (manager == null) return false;

        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false. A network that exists but is still connecting also counts
        // as not connected.
        return info != null && info.isConnected();
    }

}
