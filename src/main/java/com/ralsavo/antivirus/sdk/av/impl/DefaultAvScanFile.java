/*
 * Holds the identifying details of one item to be scanned: the source object and its type, names,
 * hashes of the whole file, the dex content, the manifest and the signature, plus dex details.
 * Callers fill these in through the setters after construction. The constructor starts every field
 * at an "unknown" marker: null strings, zero timestamp and dex count, -1 for the two dex integer
 * fields, and true for decompressibility. equals treats those markers as wildcards, so two
 * instances match when every field set on both sides agrees.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvScanFile;

public class DefaultAvScanFile implements AvScanFile {

	/**
	 * Not compared by equals, so two entries built from different source objects can still be
	 * equal.
	 */
	protected Object source;

	protected SourceType sourceType;

	protected String fileName;

	protected String filePath;

	protected String packageName;

	protected String versionCode;

	protected String manifestSha1;

	protected String md5;

	protected String sha1;

	protected String dexMd5;

	protected String dexSha1;

	protected String sigSha1;

	/**
	 * Zero means unknown; equals skips the comparison when either side is zero.
	 */
	protected long lastModified;

	/**
	 * Zero means unknown for equality, like lastModified.
	 */
	protected int dexCount;

	/**
	 * -1 rather than zero is the unknown marker here, so a real length of zero still takes part in
	 * equals.
	 */
	protected int dexExtraFieldLength;

	/**
	 * -1 marks unknown, as for dexExtraFieldLength.
	 */
	protected int dexGeneralPurposeFlag;

	/**
	 * Starts true and has no unknown state, so equals always compares it.
	 */
	protected boolean dexCanBeDecompressed;

	/**
	 * Not part of equality; it only flags the entry through isUpdated.
	 */
	protected boolean isUpdated;

	/**
	 * A field takes part only when it is set on both objects. For example, A with md5 "x" and sha1
	 * null equals B with md5 "x" and sha1 "y", because sha1 is unknown on A. Because of this, A
	 * can equal B and B can equal C while A differs from C.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) return false;
		if (!(object instanceof DefaultAvScanFile)) return false;

		DefaultAvScanFile compared = (DefaultAvScanFile) object;

		// Source types are compared by reference with !=, not with equals.
		if (compared.sourceType != null && sourceType != null && compared.sourceType != sourceType) return false;
		if (compared.fileName != null && fileName != null && !compared.fileName.equals(fileName)) return false;
		if (compared.filePath != null && filePath != null && !compared.filePath.equals(filePath)) return false;
		if (compared.packageName != null && packageName != null && !compared.packageName.equals(packageName)) return false;
		if (compared.versionCode != null && versionCode != null && !compared.versionCode.equals(versionCode)) return false;
		if (compared.manifestSha1 != null && manifestSha1 != null && !compared.manifestSha1.equals(manifestSha1)) return false;
		if (compared.md5 != null && md5 != null && !compared.md5.equals(md5)) return false;
		if (compared.sha1 != null && sha1 != null && !compared.sha1.equals(sha1)) return false;
		if (compared.dexMd5 != null && dexMd5 != null && !compared.dexMd5.equals(dexMd5)) return false;
		if (compared.dexSha1 != null && dexSha1 != null && !compared.dexSha1.equals(dexSha1)) return false;
		if (compared.sigSha1 != null && sigSha1 != null && !compared.sigSha1.equals(sigSha1)) return false;

		// With lastModified 0 on one side and 1234 on the other, this check passes. With 1234 and
		// 5678, equals returns false.
		if (compared.lastModified != 0 && lastModified != 0 && compared.lastModified != lastModified) return false;
		if (compared.dexCount != 0 && dexCount != 0 && compared.dexCount != dexCount) return false;
		if (compared.dexExtraFieldLength != -1 && dexExtraFieldLength != -1
				&& compared.dexExtraFieldLength != dexExtraFieldLength) return false;
		if (compared.dexGeneralPurposeFlag != -1 && dexGeneralPurposeFlag != -1
				&& compared.dexGeneralPurposeFlag != dexGeneralPurposeFlag) return false;
		// Compared unconditionally, so a default true against a set false never matches.
		if (compared.dexCanBeDecompressed != dexCanBeDecompressed) return false;

		return true;
	}

	/**
	 * These starting values are the markers equals reads as unknown, so changing a default changes
	 * which files match.
	 */
	public DefaultAvScanFile(SourceType type, Object source) {
		this.source = source;
		this.sourceType = type;
		this.fileName = null;
		this.filePath = null;
		this.packageName = null;
		this.versionCode = null;
		this.manifestSha1 = null;
		this.md5 = null;
		this.sha1 = null;
		this.dexMd5 = null;
		this.dexSha1 = null;
		this.sigSha1 = null;
		this.lastModified = 0L;
		this.dexCount = 0;
		this.dexExtraFieldLength = -1;
		this.dexGeneralPurposeFlag = -1;
		this.dexCanBeDecompressed = true;
		this.isUpdated = false;
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public SourceType getSourceType() {
		return sourceType;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public String getPackageName() {
		return this.packageName;
	}

	@Override
	public String getVersionCode() {
		return this.versionCode;
	}

	@Override
	public String getManifestSha1() {
		return manifestSha1;
	}

	@Override
	public String getMd5() {
		return md5;
	}

	@Override
	public String getSha1() {
		return sha1;
	}

	@Override
	public String getDexMd5() {
		return this.dexMd5;
	}

	@Override
	public String getDexSha1() {
		return this.dexSha1;
	}

	@Override
	public String getSigSha1() {
		return this.sigSha1;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public int getDexCount() {
		return this.dexCount;
	}

	@Override
	public int getDexExtraFieldLength() {
		return this.dexExtraFieldLength;
	}

	@Override
	public int getDexGeneralPurposeFlag() {
		return this.dexGeneralPurposeFlag;
	}

	@Override
	public boolean getDexCanBeDecompressed() {
		return this.dexCanBeDecompressed;
	}

	@Override
	public boolean isUpdated() {
		return this.isUpdated;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setManifestSha1(String manifestSha1) {
		this.manifestSha1 = manifestSha1;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public void setDexMd5(String dexMd5) {
		this.dexMd5 = dexMd5;
	}

	public void setDexSha1(String dexSha1) {
		this.dexSha1 = dexSha1;
	}

	public void setSigSha1(String sigSha1) {
		this.sigSha1 = sigSha1;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setDexCount(int dexCount) {
		this.dexCount = dexCount;
	}

	public void setDexExtraFieldLength(int length) {
		this.dexExtraFieldLength = length;
	}

	public void setDexGeneralPurposeFlag(int flag) {
		this.dexGeneralPurposeFlag = flag;
	}

	public void setDexCanBeDecompressed(boolean flag) {
		this.dexCanBeDecompressed = flag;
	}

	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}
}
