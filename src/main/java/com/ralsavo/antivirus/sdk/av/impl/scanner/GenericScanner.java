/*
 * Runs a chain of lookups against the signature database for one app. First it computes and caches
 * the SHA-1 of the signing certificate. It returns a WHITE result when the package and signature
 * pair is in "white_info". Unless this is a cloud scan, it then looks up the dex SHA-1 and then
 * the whole-file MD5 in "malware_info". Finally it marks listed package and signature pairs whose
 * versionCode is at or below a stored maximum as UNSAFE_VERSION. Computed values are stored on the
 * scan file, which is flagged updated; an empty string records that a value was computed but
 * unavailable, so it is not recomputed.
 */
package com.ralsavo.antivirus.sdk.av.impl.scanner;

import android.content.pm.PackageInfo;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanFile.SourceType;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanner;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB.QueryType;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvScanFile;
import com.ralsavo.antivirus.sdk.cipher.DEX;
import com.ralsavo.antivirus.sdk.cipher.HEX;
import com.ralsavo.antivirus.sdk.cipher.MD5;
import com.ralsavo.antivirus.sdk.cipher.SHA1;
import com.ralsavo.antivirus.sdk.cipher.SIGNATURE;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.Util;

import java.io.File;
import java.util.Hashtable;

public class GenericScanner implements AvScanner {

    private AvSignatureDB avSigDB;
    /**
     * When true, the dex SHA-1 and MD5 lookups are skipped; only the whitelist and unsafe-version
     * checks run.
     */
    private boolean isCloudScan;

    /**
     * Each entry maps a package name to "signatureSha1;maxVersionCode". The table is static but is
     * rebuilt by each constructor, so all instances share the latest copy.
     */
    private static Hashtable<String, String> hashUnsafeVersion;

    public GenericScanner(AvSignatureDB avSigDB, boolean isCloudScan) {
        this.avSigDB = avSigDB;
        this.isCloudScan = isCloudScan;

        hashUnsafeVersion = new Hashtable<String, String>();
        hashUnsafeVersion.put("com.skype.raider", "771807d1b8414d6989e7d8ef0b9797243b931f95;16778199");
        hashUnsafeVersion.put("com.adobe.flashplayer", "d5ca82cbddd3985279b074ea53ba9a30688935be;103185021");
    }

    public AvResult scan(AvScanFile avFile) throws AvException {
        AvResult avResult = new DefaultAvResult(avFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);

        String filePath = avFile.getFilePath();
        if (null == filePath || !(new File(filePath).exists())) {
            return avResult;
        }

        String sigSha1 = avFile.getSigSha1();
        // A null value means the hash was never computed; an empty string means computing it
        // failed earlier.
        if (sigSha1 == null) {

            String sigSha1Value = null;
            if (avFile.getSourceType() == SourceType.PackageInfo) {
                Object object = avFile.getSource();
                if (null != object && object instanceof PackageInfo) {
                    PackageInfo packageInfo = (PackageInfo) object;

                    // The first certificate from the PackageInfo is used when present; otherwise
                    // the signature is read from the APK file.
                    if (null != packageInfo && null != packageInfo.signatures && null != packageInfo.signatures[0]) {
                        sigSha1Value = SHA1.getValue(packageInfo.signatures[0].toByteArray(), 0);
                    } else {
                        sigSha1Value = SIGNATURE.getSha1Value(filePath);
                    }
                }
            } else if (avFile.getSourceType() == SourceType.ApkInfo) {
                sigSha1Value = SIGNATURE.getSha1Value(filePath);
            }
            // Sources that are neither package nor APK, or a failed computation, store an empty
            // string here.
            sigSha1 = (null == sigSha1Value ? "" : sigSha1Value);

            ((DefaultAvScanFile) avFile).setSigSha1(sigSha1);
            ((DefaultAvScanFile) avFile).setUpdated(true);
            ((DefaultAvResult) avResult).setAvScanFile(avFile);
        }

        // A whitelist hit is reported through the malware flag with type WHITE, and the scan ends
        // before any hash lookup.
        if (SDKConfig.isSupportedWhite) {

            // The signature hash comes from the scan file, which the block above has already
            // filled.
            AvSignature[] whitePackageSigSha1 = avSigDB.query(QueryType.PACKAGE_SIGSHA1, new String[] { avFile.getPackageName(), avFile.getSigSha1() }, "white_info");
            if (null != whitePackageSigSha1 && 0 != whitePackageSigSha1.length) {
                LCLog.d("The file is detected to WHITE.");
                ((DefaultAvResult) avResult).setMalware(true);
                ((DefaultAvResult) avResult).setMalwareType(AvScanType.WHITE);
                return avResult;
            }
        }

        if (!isCloudScan) {

            String dexSha1 = avFile.getDexSha1();
            if (dexSha1 == null) {
                dexSha1 = DEX.getSha1Value(filePath);
                dexSha1 = (null == dexSha1 ? "" : dexSha1);

                ((DefaultAvScanFile) avFile).setDexSha1(dexSha1);
                ((DefaultAvScanFile) avFile).setUpdated(true);
                ((DefaultAvResult) avResult).setAvScanFile(avFile);
            }
            if (!dexSha1.equals("")) {
                // check builds a new result that replaces the one above; a hit returns at once, so
                // the MD5 lookup is skipped.
                avResult = check(avFile, dexSha1, QueryType.DEXSHA1, "malware_info");
                if (avResult.isMalware()) {
                    return avResult;
                }
            }

            String md5 = avFile.getMd5();
            if (md5 == null) {
                md5 = HEX.binToHexStr(MD5.getValue(filePath));
                md5 = (null == md5 ? "" : md5);

                ((DefaultAvScanFile) avFile).setMd5(md5);
                ((DefaultAvScanFile) avFile).setUpdated(true);
                ((DefaultAvResult) avResult).setAvScanFile(avFile);
            }
            if (!md5.equals("")) {
                avResult = check(avFile, md5, QueryType.MD5, "malware_info");
                if (avResult.isMalware()) {
                    return avResult;
                }
            }
        }

        // check unsafe version
        String unsafeSigSha1;
        long unsafeMaxVersion;
        // The value is read again from the scan file, which now holds either a hash or an empty
        // string.
        sigSha1 = avFile.getSigSha1();
        String packageName = avFile.getPackageName();
        // A versionCode that is null or not numeric makes parseLong throw NumberFormatException
        // out of scan.
        long apkVersionCode = Long.parseLong(avFile.getVersionCode());
        if (!sigSha1.equals("") && hashUnsafeVersion.containsKey(packageName)) {
            String unsafeApk = hashUnsafeVersion.get(packageName);
            unsafeSigSha1 = unsafeApk.split(";")[0];
            unsafeMaxVersion = Long.parseLong(unsafeApk.split(";")[1]);
            // The listed signature must match exactly. For example, with a maximum of 16778199,
            // versionCode 16778199 is flagged and 16778200 is not.
            if (sigSha1.equals(unsafeSigSha1) && apkVersionCode <= unsafeMaxVersion) {
                ((DefaultAvResult) avResult).setMalware(true);
                ((DefaultAvResult) avResult).setMalwareType(AvScanType.UNSAFE_VERSION);
            }
        }

        return avResult;
    }

    /**
     * Queries one table and keeps the signature whose AvScanType has the highest severity. On
     * equal severity the earlier signature wins, so severities 3, 5 and 5 select the second one. A
     * query failure is printed, and the clean result is returned.
     */
    private AvResult check(AvScanFile avFile, String data, QueryType type, String tableName) {
        AvResult result = new DefaultAvResult(avFile, Util.getTimeStamp(), false, null, AvScanType.CLEAN);

        try {
            if (null != data) {
                AvSignature[] signs = avSigDB.query(type, new String[] { data }, tableName);
                if (null == signs || 0 == signs.length) {
                    return result;
                }

                AvSignature sign = null;
                AvScanType scanType = null;
                // Starting at -1 lets a known type with severity 0 or more win the first
                // comparison.
                int maxPriority = -1;
                for (AvSignature signature : signs) {
                    sign = signature;
                    // The type is reset for each signature, so an id with no matching type never
                    // reuses the previous signature's type.
                    scanType = null;

                    for (AvScanType scanType1 : AvScanType.values()) {
                        if (scanType1.getId() == sign.getTypes()) {
                            scanType = scanType1;
                            break;
                        }
                    }

                    // A signature whose type id matches no AvScanType is skipped.
                    if (null != scanType && scanType.getSeverity() > maxPriority) {
                        maxPriority = scanType.getSeverity();

                        ((DefaultAvResult) result).setMalware(true);
                        ((DefaultAvResult) result).setMalwareType(scanType);
                        ((DefaultAvResult) result).setMalwareName(sign.getVirusName());
                    }
                }

            }
        } catch (AvException ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
