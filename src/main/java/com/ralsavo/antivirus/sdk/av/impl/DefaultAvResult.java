/*
 * Holds the outcome of scanning one AvScanFile and converts it to and from a single ';'-separated
 * line. toString writes a source-type code, the file's identity and hash fields, its dex
 * statistics, the malware type id and name, and a closing END token. The String constructor splits
 * such a line and rebuilds a DefaultAvScanFile, with a null File, from the fields. compareTo
 * orders results first by the rank of their malware type and then by source type. The scanner type
 * is carried only through its setter and getter and is not part of the text form.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.utility.LCLog;

public class DefaultAvResult implements AvResult, Comparable<Object> {
    /**
     * A field value containing ';' changes the field count on parsing, and the length check then
     * rejects the line.
     */
    private static final String SPLIT = ";";
    private static final String SPLIT_END = "END";

    /**
     * Codes written at index 0 and mapped back to AvScanFile.SourceType on parsing.
     */
    private static final String SOURCE_TYPE_PACKAGEINFO = "0";
    private static final String SOURCE_TYPE_APKINFO = "1";
    private static final String SOURCE_TYPE_NONAPKINFO = "2";

    /**
     * Indices 0 to 17 plus the END token at 18 give 19 fields. The trailing ';' after END adds no
     * element, because String.split drops trailing empty strings.
     */
    private static final int SPLIT_LENGTH = 19;

    private static final int SPLIT_SOURCE_TYPE = 0;
    private static final int SPLIT_FILE_NAME = 1;
    private static final int SPLIT_FILE_PATH = 2;
    private static final int SPLIT_PACKAGE_NAME = 3;
    private static final int SPLIT_VERSION_CODE = 4;
    private static final int SPLIT_MANIFEST_SHA1 = 5;
    private static final int SPLIT_MD5 = 6;
    private static final int SPLIT_SHA1 = 7;
    private static final int SPLIT_DEX_MD5 = 8;
    private static final int SPLIT_DEX_SHA1 = 9;
    private static final int SPLIT_SIG_SHA1 = 10;
    private static final int SPLIT_LAST_MODIFIED = 11;
    private static final int SPLIT_DEX_COUNT = 12;
    private static final int SPLIT_DEX_EXTRA_FIELD_LENGTH = 13;
    private static final int SPLIT_DEX_GENERAL_PURPOSE_FLAG = 14;
    private static final int SPLIT_DEX_CAN_BE_DECOMPRESSED = 15;
    private static final int SPLIT_MALWARE_TYPE = 16;
    private static final int SPLIT_MALWARE_NAME = 17;

    private AvScanFile avScanFile;
    private String scanTime;
    private String malwareName;
    private AvScanType malwareType;
    private boolean isMalware;

    private AbstractAvEngine.ScannerType scannerType;

    /**
     * All fields are null and the result is not malware. compareTo and toString (when a scan file
     * is present) dereference malwareType, so it must be set before those are used.
     */
    public DefaultAvResult() {
        this(null, null, false, null, null);
    }

    public DefaultAvResult(AvScanFile avScanFile, String scanTime, boolean isMalware, String malwareName,
            AvScanType malwareType) {
        this.avScanFile = avScanFile;
        this.scanTime = scanTime;
        this.isMalware = isMalware;
        this.malwareName = malwareName;
        this.malwareType = malwareType;
    }

    /**
     * A null string, or a line without exactly 19 fields, leaves every field null; a wrong field
     * count is also logged. Numeric fields must parse, so a non-numeric value throws
     * NumberFormatException. isMalware and scanTime are not restored: isMalware stays false, so
     * getMalwareName returns null for a parsed result until setMalware(true) is called.
     */
    public DefaultAvResult(String str) {
        if (str != null) {
            String[] arr = str.split(SPLIT);

            if (arr.length == SPLIT_LENGTH) {
                AvScanFile.SourceType sourceType = null;
                // An unknown code leaves sourceType null rather than failing.
                if (arr[SPLIT_SOURCE_TYPE].equalsIgnoreCase(SOURCE_TYPE_PACKAGEINFO)) {
                    sourceType = AvScanFile.SourceType.PackageInfo;
                } else if (arr[SPLIT_SOURCE_TYPE].equalsIgnoreCase(SOURCE_TYPE_APKINFO)) {
                    sourceType = AvScanFile.SourceType.ApkInfo;
                } else if (arr[SPLIT_SOURCE_TYPE].equalsIgnoreCase(SOURCE_TYPE_NONAPKINFO)) {
                    sourceType = AvScanFile.SourceType.NonApkInfo;
                }

                DefaultAvScanFile file = new DefaultAvScanFile(sourceType, null);
                // String fields are taken as written, so a field that was null when serialized
                // comes back as the four-letter text null.
                file.setFileName(arr[SPLIT_FILE_NAME]);
                file.setFilePath(arr[SPLIT_FILE_PATH]);
                file.setPackageName(arr[SPLIT_PACKAGE_NAME]);
                file.setVersionCode(arr[SPLIT_VERSION_CODE]);
                file.setManifestSha1(arr[SPLIT_MANIFEST_SHA1]);
                file.setMd5(arr[SPLIT_MD5]);
                file.setSha1(arr[SPLIT_SHA1]);
                file.setDexMd5(arr[SPLIT_DEX_MD5]);
                file.setDexSha1(arr[SPLIT_DEX_SHA1]);
                file.setSigSha1(arr[SPLIT_SIG_SHA1]);

                file.setLastModified(Long.parseLong(arr[SPLIT_LAST_MODIFIED]));
                file.setDexCount(Integer.parseInt(arr[SPLIT_DEX_COUNT]));
                file.setDexExtraFieldLength(Integer.parseInt(arr[SPLIT_DEX_EXTRA_FIELD_LENGTH]));
                file.setDexGeneralPurposeFlag(Integer.parseInt(arr[SPLIT_DEX_GENERAL_PURPOSE_FLAG]));
                file.setDexCanBeDecompressed(Boolean.parseBoolean(arr[SPLIT_DEX_CAN_BE_DECOMPRESSED]));

                this.avScanFile = file;
                this.malwareName = arr[SPLIT_MALWARE_NAME];
                // The id is matched against AvScanType.values(); an id with no match leaves
                // malwareType null.
                int type = Integer.parseInt(arr[SPLIT_MALWARE_TYPE]);
                for (AvScanType tmpType : AvScanType.values()) {
                    if (tmpType.getId() == type) {
                        this.malwareType = tmpType;
                        break;
                    }
                }
            } else {
                LCLog.e("Can't create the DefaultAvResult");
            }
        }
    }

    @Override
    public AvScanFile getAvScanFile() {
        return avScanFile;
    }

    @Override
    public String getScanTime() {
        return scanTime;
    }

    @Override
    public boolean isMalware() {
        return isMalware;
    }

    @Override
    public String getMalwareName() {
        // The name is hidden for clean results even if one was set.
        if (this.isMalware) {
            return malwareName;
        } else {
            return null;
        }
    }

    @Override
    public AvScanType getMalwareType() {
        return malwareType;
    }

    public AbstractAvEngine.ScannerType getScannerType() {
        return scannerType;
    }

    public void setAvScanFile(AvScanFile avScanFile) {
        this.avScanFile = avScanFile;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public void setMalware(boolean isMalware) {
        this.isMalware = isMalware;
    }

    public void setMalwareType(AvScanType malwareType) {
        this.malwareType = malwareType;
    }

    public void setMalwareName(String malwareName) {
        this.malwareName = malwareName;
    }

    public void setScannerType(AbstractAvEngine.ScannerType scannerType) {
        this.scannerType = scannerType;
    }

    /**
     * Each side gets a rank: ADWARE is 1, UNSAFE_VERSION, SUSPICIOUS and PUA are 0, and any other
     * type is -1; the lower rank sorts first. For example, ADWARE against PUA compares 1 with 0
     * and returns 1. On equal ranks a PackageInfo source sorts before other source types, and
     * equal source types give 0. The argument must be a DefaultAvResult, and null compares as 0.
     */
    @Override
    public int compareTo(Object o) {
        if (o != null) {
            DefaultAvResult thatResult = (DefaultAvResult) o;
            int thisValue = -1, thatValue = -1;

            if (this.malwareType.getId() == AvScanType.ADWARE.getId()) {
                thisValue = 1;
            } else if (this.malwareType.getId() == AvScanType.UNSAFE_VERSION.getId()
                    || this.malwareType.getId() == AvScanType.SUSPICIOUS.getId()
                    || this.malwareType.getId() == AvScanType.PUA.getId()) {
                thisValue = 0;
            }

            if (thatResult.getMalwareType().getId() == AvScanType.ADWARE.getId()) {
                thatValue = 1;
            } else if (thatResult.getMalwareType().getId() == AvScanType.UNSAFE_VERSION.getId()
                    || thatResult.getMalwareType().getId() == AvScanType.SUSPICIOUS.getId()
                    || thatResult.getMalwareType().getId() == AvScanType.PUA.getId()) {
                thatValue = 0;
            }

            if (thisValue == thatValue) {
                if (this.avScanFile.getSourceType() == thatResult.getAvScanFile().getSourceType()) {
                    return 0;
                } else if (this.avScanFile.getSourceType() == AvScanFile.SourceType.PackageInfo) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (thisValue < thatValue) {
                return -1;
            } else {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public String toString() {
        StringBuffer bf = new StringBuffer();
        AvScanFile scanFile = this.getAvScanFile();

        // A null scan file yields an empty string.
        if (scanFile != null) {
            if (scanFile.getSourceType() == AvScanFile.SourceType.PackageInfo) {
                bf.append(SOURCE_TYPE_PACKAGEINFO);
                bf.append(SPLIT);
            } else if (scanFile.getSourceType() == AvScanFile.SourceType.ApkInfo) {
                bf.append(SOURCE_TYPE_APKINFO);
                bf.append(SPLIT);
            } else if (scanFile.getSourceType() == AvScanFile.SourceType.NonApkInfo) {
                bf.append(SOURCE_TYPE_NONAPKINFO);
                bf.append(SPLIT);
            }

            // 下标:1
            bf.append(scanFile.getFileName());
            // 下标:2
            bf.append(SPLIT);
            bf.append(scanFile.getFilePath());
            // 下标:3
            bf.append(SPLIT);
            bf.append(scanFile.getPackageName());
            // 下标:4
            bf.append(SPLIT);
            bf.append(scanFile.getVersionCode());
            // 下标:5
            bf.append(SPLIT);
            bf.append(scanFile.getManifestSha1());
            // 下标:6
            bf.append(SPLIT);
            bf.append(scanFile.getMd5());
            // 下标:7
            bf.append(SPLIT);
            bf.append(scanFile.getSha1());
            // 下标:8
            bf.append(SPLIT);
            bf.append(scanFile.getDexMd5());
            // 下标:9
            bf.append(SPLIT);
            bf.append(scanFile.getDexSha1());
            // 下标:10
            bf.append(SPLIT);
            bf.append(scanFile.getSigSha1());
            // 下标:11
            bf.append(SPLIT);
            bf.append(scanFile.getLastModified());
            // 下标:12
            bf.append(SPLIT);
            bf.append(scanFile.getDexCount());
            // 下标:13
            bf.append(SPLIT);
            bf.append(scanFile.getDexExtraFieldLength());
            // 下标:14
            bf.append(SPLIT);
            bf.append(scanFile.getDexGeneralPurposeFlag());
            // 下标:15
            bf.append(SPLIT);
            bf.append(scanFile.getDexCanBeDecompressed());
            // 下标:16
            bf.append(SPLIT);
            // The id written here is what the String constructor matches against
            // AvScanType.values().
            bf.append(this.malwareType.getId());
            // 下标:17
            bf.append(SPLIT);
            bf.append(this.malwareName);
            // 下标:18
            bf.append(SPLIT);
            // END keeps the malware name from being the last field, so an empty name still
            // survives split as its own element and the count stays 19.
            bf.append(SPLIT_END);
        }

        return bf.toString();
    }
}
