/*
 * Extracts the string-data region of an APK's "classes.dex" and queries the signature database's
 * DEXPATTERN lookup in "pattern_info" with those bytes. On a hit it reports the first returned
 * signature's virus name and the matching scan type. The scan runs only when the file exists,
 * SDKConfig.isSupportedPattern is set, and the scan file has not been marked as
 * non-decompressible. fetchStringSection reads dex header fields as little-endian 32-bit values,
 * and readFully and readUpTo absorb short reads. An extraction failure or OutOfMemoryError marks
 * the scan file so later scans return early.
 */
package com.ralsavo.antivirus.sdk.av.impl.scanner;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanner;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB.QueryType;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvScanFile;
import com.ralsavo.antivirus.sdk.cipher.HEX;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class DexPatternScanner implements AvScanner {

    private AvSignatureDB sigDB;

    /**
     * The database is supplied once and used for every scan by this instance.
     */
    public DexPatternScanner(AvSignatureDB sigDB) {
        this.sigDB = sigDB;
    }

    @Override
    public AvResult scan(AvScanFile avFile) throws AvException {

        AvResult avResult = new DefaultAvResult(avFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);

        String filePath = avFile.getFilePath();
        if (null == filePath || !(new File(filePath).exists())) {
            return avResult;
        }

        // This flag is set false after an earlier failed extraction, in which case the result
        // stays clean.
        if (!avFile.getDexCanBeDecompressed()) {
            return avResult;
        }

        if (SDKConfig.isSupportedPattern) {

            byte[] dexBytes = null;
            try {
                File apkFile = new File(filePath);
                JarFile jarFile = new JarFile(apkFile);
                try {
                    ZipEntry dexEntry = jarFile.getEntry("classes.dex");
                    // An APK without "classes.dex" leaves dexBytes null, so no query runs and the
                    // result stays clean.
                    if (dexEntry != null) {
                        dexBytes = fetchStringSection(jarFile.getInputStream(dexEntry));
                    }
                } finally {
                    jarFile.close();
                }
            } catch (Exception e) {
                // This path is reached on I/O failures and on the bare Exception that
                // fetchStringSection throws for inconsistent header values. The failure is
                // recorded on the scan file, which is marked updated, so the flag check above
                // returns early when this scan file is seen again.
                LCLog.e("The dex file cannot be decompressed!");
                ((DefaultAvScanFile) avFile).setDexCanBeDecompressed(false);
                ((DefaultAvScanFile) avFile).setUpdated(true);
                ((DefaultAvResult) avResult).setAvScanFile(avFile);

                System.gc();
                return avResult;
            } catch (OutOfMemoryError error) {
                // OutOfMemoryError is not an Exception, so it needs its own catch; the string
                // region is read wholly into memory.
                LCLog.e("The dex file is too big to decompress!");
                ((DefaultAvScanFile) avFile).setDexCanBeDecompressed(false);
                ((DefaultAvScanFile) avFile).setUpdated(true);
                ((DefaultAvResult) avResult).setAvScanFile(avFile);

                System.gc();
                return avResult;
            }

            if (null != dexBytes) {
                try {
                    AvSignature[] dexPattern = sigDB.query(QueryType.DEXPATTERN, dexBytes, "pattern_info");
                    // Only the first element is used; a null array or a null first element counts
                    // as no match.
                    if (null != dexPattern && null != dexPattern[0]) {
                        AvSignature signature = dexPattern[0];

                        ((DefaultAvResult) avResult).setMalware(true);
                        ((DefaultAvResult) avResult).setMalwareName(signature.getVirusName());

                        // The type id is mapped to AvScanType by linear search; if no id matches,
                        // the flagged result keeps the type set at construction.
                        for (AvScanType scanType : AvScanType.values()) {
                            if (scanType.getId() == signature.getTypes()) {
                                ((DefaultAvResult) avResult).setMalwareType(scanType);
                                break;
                            }
                        }

                    }
                } catch (AvException e) {
                    // A failed query is printed, and the result is returned without the malware
                    // flag.
                    e.printStackTrace();
                }

                System.gc();
            }
        }

        return avResult;
    }

    public native byte[] decompressByLibzip(String apkPath, String dexPathInApk);

    // Keeps only printable ASCII characters of the stream.
    private static byte[] filterChar(InputStream input) {
        // Reads one byte at a time until end of stream. An IOException keeps the characters
        // collected so far. Both the buffered wrapper and the given stream are closed.
        StringBuilder out = new StringBuilder();
        char current;

        try {
            BufferedInputStream in = new BufferedInputStream(input);
            int tmp = in.read();
            while (tmp != -1) {
                current = (char) tmp;
                // The range 0x20 to 0x7E runs from space to tilde; for example, bytes 0x41 0x0A
                // 0x7F 0x42 give "AB".
                if (current >= 0x20 && current <= 0x7E) {
                    out.append(current);
                }
                tmp = in.read();
            }

            in.close();
            input.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return String.valueOf(out).getBytes();
    }

    // Reads the data section located by the little-endian size/offset fields of the dex header.
    private static byte[] fetchDataSection(InputStream fileInputStream) {
        int stringMaxSize = 0;
        int stringsOffset = 0;
        byte[] dataBytes = null;

        if (null != fileInputStream) {
            try {
                byte[] byteBuffer = new byte[4];
                byte[] byteBufferReverse = new byte[4];

                // Offset 104 holds the size and 108 the offset; after both reads the stream is at
                // 112, which is why 112 is subtracted below.
                fileInputStream.skip(104);
                fileInputStream.read(byteBuffer, 0, 4);
                // Reversing the bytes before parsing them as hex reads the field as little-endian,
                // so bytes 00 20 00 00 become 0x2000, which is 8192. A value with the top bit set
                // does not fit in an int and makes parseInt throw NumberFormatException.
                for (int i = 0; i < byteBuffer.length; i++) {
                    byteBufferReverse[i] = byteBuffer[byteBuffer.length - 1 - i];
                }
                stringMaxSize = Integer.parseInt(HEX.binToHexStr(byteBufferReverse), 16);

                fileInputStream.read(byteBuffer, 0, 4);
                for (int i = 0; i < byteBuffer.length; i++) {
                    byteBufferReverse[i] = byteBuffer[byteBuffer.length - 1 - i];
                }
                stringsOffset = Integer.parseInt(HEX.binToHexStr(byteBufferReverse), 16);

                // For example, an offset of 8192 skips 8080 more bytes to reach the section.
                fileInputStream.skip(stringsOffset - 112);

                dataBytes = readUpTo(fileInputStream, stringMaxSize);

                fileInputStream.close();

                return dataBytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dataBytes;
    }

    // Reads the string data of the dex file, bounded by the smallest and largest string offsets.
    private static byte[] fetchStringSection(InputStream fileInputStream) throws Exception {
        // The variables are filled from dex header fields: stringMaxSize from file_size at offset
        // 32, stringNumber from string_ids_size at 56, and headerMaxSize from string_ids_off at
        // 60.
        int stringMaxSize = 0;
        int stringNumber = 0;
        int headerMaxSize = 0;
        int stringOffset = 0;
        int stringMinSize = Integer.MAX_VALUE;
        int stringMinSize1 = Integer.MIN_VALUE;
        byte[] stringBytes = null;

        // When the stream reports 112 or fewer available bytes, parsing is skipped and the method
        // returns null, which scan treats as no data.
        if (null != fileInputStream && fileInputStream.available() > 112) {
            try {
                byte[] byteBuffer = new byte[4];
                byte[] byteBufferReverse = new byte[4];

                fileInputStream.skip(32);
                readFully(fileInputStream, byteBuffer, 4);
                for (int i = 0; i < byteBuffer.length; i++) {
                    byteBufferReverse[i] = byteBuffer[byteBuffer.length - 1 - i];
                }
                stringMaxSize = Integer.parseInt(HEX.binToHexStr(byteBufferReverse), 16);

                // After the first read the stream is at 36; this skip reaches 56, and the next two
                // reads leave it at 64, which is why 64 is subtracted when seeking the id table.
                fileInputStream.skip(20);
                readFully(fileInputStream, byteBuffer, 4);
                for (int i = 0; i < byteBuffer.length; i++) {
                    byteBufferReverse[i] = byteBuffer[byteBuffer.length - 1 - i];
                }
                stringNumber = Integer.parseInt(HEX.binToHexStr(byteBufferReverse), 16);

                readFully(fileInputStream, byteBuffer, 4);
                for (int i = 0; i < byteBuffer.length; i++) {
                    byteBufferReverse[i] = byteBuffer[byteBuffer.length - 1 - i];
                }
                headerMaxSize = Integer.parseInt(HEX.binToHexStr(byteBufferReverse), 16);

                // A string id table starting past the end of the file, or no strings at all,
                // counts as malformed. The bare Exception escapes this method, because only
                // IOException is caught here.
                if (headerMaxSize > stringMaxSize || stringNumber == 0) {
                    throw new Exception();
                }

                fileInputStream.skip(headerMaxSize - 64);

                // Each id is the 4-byte offset of one string's data; stringMinSize tracks the
                // lowest and stringMinSize1 the highest. For example, offsets 3000, 2500 and 4000
                // give 2500 and 4000. A short read ends the loop with the offsets seen so far.
                for (int i = 0; i < stringNumber; i++) {
                    if (readFully(fileInputStream, byteBuffer, 4) < 4) {
                        break;
                    }
                    for (int j = 0; j < byteBuffer.length; j++) {
                        byteBufferReverse[j] = byteBuffer[byteBuffer.length - 1 - j];
                    }
                    stringOffset = Integer.parseInt(HEX.binToHexStr(byteBufferReverse), 16);
                    if (stringMinSize > stringOffset) {
                        stringMinSize = stringOffset;
                    }

                    if (stringMinSize1 < stringOffset) {
                        stringMinSize1 = stringOffset;
                    }
                }

                // This is the stream position after the whole id table; for example, a table at
                // 112 with 100 strings ends at 512.
                int stringOffsetMaxSize = headerMaxSize + stringNumber * 4;

                // Any string offset beyond the file size counts as malformed. This also throws
                // when no id was read, because the lowest offset then remains Integer.MAX_VALUE.
                if (stringMinSize > stringMaxSize || stringMinSize1 > stringMaxSize) {
                    throw new Exception();
                }

                if (stringMinSize1 >= stringMinSize) {
                    // The end is capped at the highest offset plus 128. For example, an end of
                    // 5000 with a highest offset of 4000 becomes 4128; a nearer end stays.
                    stringMaxSize = (stringMaxSize - stringMinSize1 > 128 ? stringMinSize1 + 128 : stringMaxSize);
                }

                // For example, a file size of 5000 with offsets from 2500 to 4000 caps the end at
                // 4128 and gives a length of 1628.
                int stringStartSize = stringMaxSize - stringMinSize;
                // This is the gap from the end of the id table to the lowest string, for example
                // 2500 minus 512, which is 1988. skip may consume fewer bytes than asked, so it is
                // repeated until the gap is covered or no progress is made.
                long skip = stringMinSize - stringOffsetMaxSize;
                long len = 0;
                while (len != skip) {
                    long skipCount = fileInputStream.skip(skip - len);
                    if (skipCount == 0) {
                        break;
                    }
                    len += skipCount;
                }

                // readUpTo stops at end of stream, so a truncated entry yields fewer bytes than
                // requested.
                stringBytes = readUpTo(fileInputStream, stringStartSize);

                fileInputStream.close();
                return stringBytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBytes;
    }

    // Reads up to length bytes into buffer, looping over short reads; returns the count read.
    private static int readFully(InputStream input, byte[] buffer, int length) throws IOException {
        // The count is lower than length only when the stream ends first; for example, a stream
        // with 2 bytes left returns 2.
        int total = 0;
        while (total < length) {
            int count = input.read(buffer, total, length - total);
            if (count == -1) {
                break;
            }
            total += count;
        }
        return total;
    }

    // Reads at most maxSize bytes, growing the buffer only as data actually arrives.
    private static byte[] readUpTo(InputStream input, int maxSize) throws IOException {
        // Zero or a negative size gives an empty array rather than null.
        if (maxSize <= 0) {
            return new byte[0];
        }
        // The initial capacity is capped at 8192, so a large header value does not allocate its
        // full size before any data arrives.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxSize, 8192));
        byte[] chunk = new byte[8192];
        int total = 0;
        while (total < maxSize) {
            int count = input.read(chunk, 0, Math.min(chunk.length, maxSize - total));
            if (count == -1) {
                break;
            }
            output.write(chunk, 0, count);
            total += count;
        }
        return output.toByteArray();
    }

    private static void writeToFile(byte[] dexBytes) {
        try {
            // Writes to "dexByte.txt" in the app's external files directory, replacing any earlier
            // content; failures are only printed.
            File file = new File(SDKConfig.context.getExternalFilesDir(null), "dexByte.txt");
            FileOutputStream fos = new FileOutputStream(file);

            fos.write(dexBytes);

            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
