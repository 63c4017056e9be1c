/*
 * Flags an APK as an EXPLOIT named "Master Keys Vulnerability" when it holds more than one
 * "classes.dex" entry or when that entry's extra-field length exceeds 32767. Values already cached
 * on the scan file are reused. A count of 0 or a length of -1 means the values are not yet
 * computed. In that case the archive is read with zip4j, the values are normalized, and they are
 * stored back on the scan file, which is marked updated and attached to the result.
 */
package com.ralsavo.antivirus.sdk.av.impl.scanner;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanner;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvScanFile;
import com.ralsavo.utility.Util;

import java.io.File;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DexInfoScanner implements AvScanner {

    /**
     * A single dex entry is normal; a second entry with the same name triggers detection.
     */
    private static final int STANDARD_DEX_COUNT = 1;
    /**
     * Equal to the largest signed 16-bit value; longer extra fields trigger detection.
     */
    private static final int STANDARD_EXTRA_FIELD_LENGTH = 32767;

    @Override
    public AvResult scan(AvScanFile avFile) throws AvException {

        AvResult avResult = new DefaultAvResult(avFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);

        String filePath = avFile.getFilePath();
        if (null == filePath || !(new File(filePath).exists())) {
            return avResult;
        }

        int dexCount = avFile.getDexCount();
        int dexExtraFieldLength = avFile.getDexExtraFieldLength();
        // Either marker value reruns both computations below.
        if (0 == dexCount || -1 == dexExtraFieldLength) {

            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(filePath);
                @SuppressWarnings("unchecked")
                List<FileHeader> fileHeaders = zipFile.getFileHeaders();
                for (int i = 0; i < fileHeaders.size(); i++) {
                    if (fileHeaders.get(i).getFileName().equals("classes.dex")) {
                        dexCount++;
                    }

                    // Counting stops at the second match, because further entries cannot change
                    // the outcome.
                    if (dexCount > STANDARD_DEX_COUNT) {
                        break;
                    }
                }
            } catch (Exception e) {
            }

            try {
                // If opening failed above, zipFile is still null and the resulting exception is
                // caught here, leaving the length as it was.
                FileHeader fileHeader = zipFile.getFileHeader("classes.dex");
                dexExtraFieldLength = (null != fileHeader ? fileHeader.getExtraFieldLength() : 0);
            } catch (Exception e) {
            }

            // After normalization the values no longer act as markers, so a failed read is stored
            // as 1 and 0 and is not retried. For example, an unreadable archive with 0 and -1 is
            // stored as 1 and 0 and comes back clean.
            dexCount = (0 == dexCount ? 1 : dexCount);
            dexExtraFieldLength = (-1 == dexExtraFieldLength ? 0 : dexExtraFieldLength);

            ((DefaultAvScanFile) avFile).setDexCount(dexCount);
            ((DefaultAvScanFile) avFile).setDexExtraFieldLength(dexExtraFieldLength);
            ((DefaultAvScanFile) avFile).setUpdated(true);
            ((DefaultAvResult) avResult).setAvScanFile(avFile);
        }

        // For example, two dex entries give a count of 2, which is above 1 and flags the file; a
        // length of 40000 also flags it.
        if (dexCount > STANDARD_DEX_COUNT || dexExtraFieldLength > STANDARD_EXTRA_FIELD_LENGTH) {
            ((DefaultAvResult) avResult).setMalware(true);
            ((DefaultAvResult) avResult).setMalwareType(AvScanType.EXPLOIT);
            ((DefaultAvResult) avResult).setMalwareName("Master Keys Vulnerability");
        }

        return avResult;
    }
}
