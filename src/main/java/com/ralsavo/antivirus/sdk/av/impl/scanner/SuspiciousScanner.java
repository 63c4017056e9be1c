/*
 * Flags an app package as SUSPICIOUS in two cases. The first is when bit 0 of the ZIP general
 * purpose flag on its classes.dex entry is set. The second is when the local signature database
 * lists its package name and signer SHA-1 under a trojan, virus, worm, backdoor or exploit type.
 * Both the dex flag and the signer hash are computed once, written back onto the file and marked
 * updated so later scans can reuse them. scan therefore relies on the file and the result being
 * the DefaultAvScanFile and DefaultAvResult implementations.
 */
package com.ralsavo.antivirus.sdk.av.impl.scanner;

import android.content.pm.PackageInfo;

import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvScanner;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvResult;
import com.ralsavo.antivirus.sdk.av.impl.DefaultAvScanFile;
import com.ralsavo.antivirus.sdk.cipher.SHA1;
import com.ralsavo.antivirus.sdk.cipher.SIGNATURE;
import com.ralsavo.utility.Util;

import java.io.File;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class SuspiciousScanner implements AvScanner{

	/**
	 * Expected dex flag value; scan treats any other value as suspicious.
	 */
	private static final int STANDARD_GENERAL_PURPOSE_FLAG = 0x00000000;	
	
	private AvSignatureDB avSigDB;
	/**
	 * When true, scan stops after the dex flag check and never queries the database.
	 */
	private boolean isCloudScan;
	
	public SuspiciousScanner(AvSignatureDB avSigDB, boolean isCloudScan) {
		this.avSigDB = avSigDB;
		this.isCloudScan = isCloudScan;
	}
	
	
	/**
	 * True when b1 equals any array in digest byte for byte; an empty digest gives false.
	 */
	protected boolean digestMatch(byte[] b1, byte[][] digest) {
		for (byte[] b2 : digest) {
			if (Arrays.equals(b1, b2))
				return true;
		}
		return false;
	}	
	

	
	
	@Override
	public AvResult scan(AvScanFile file) throws AvException {
		// Starts as a clean result; the checks below only ever raise it to SUSPICIOUS.
		AvResult avResult = new DefaultAvResult(file, Util.getTimeStamp(), false, null, AvScanType.CLEAN);
		int tempGeneralPurposeFlag = SuspiciousScanner.STANDARD_GENERAL_PURPOSE_FLAG;
		
		String tempFilePath = file.getFilePath();
		// A null or nonexistent path returns the clean result with no checks run.
		if(tempFilePath == null || new File(tempFilePath).exists() == false) {
			return avResult;
		}

		int generalPurposeFlag = file.getDexGeneralPurposeFlag();
		if (generalPurposeFlag == -1) { // default value

			// A flag of -1 means it has not been computed yet, so it is read from the ZIP header
			// of classes.dex.
			try {
				ZipFile zFile = new ZipFile(tempFilePath);
				FileHeader fileHeader = zFile.getFileHeader("classes.dex");
				if (fileHeader != null) {
					byte[] gpFlag = fileHeader.getGeneralPurposeFlag();
					// Keeps only bit 0 of the first flag byte, the bit the ZIP format uses to mark
					// an entry encrypted, so the value is 0 or 1.
					generalPurposeFlag = gpFlag[0] & 0x01;
				}
			} catch(Exception e) {
			}
			
			// Unreadable archives and archives without classes.dex fall back to 0, which counts as
			// not suspicious.
			if (generalPurposeFlag == -1) {
				generalPurposeFlag = 0;
			}

			// Set the field of generalPurposeFlag
			((DefaultAvScanFile)file).setDexGeneralPurposeFlag(generalPurposeFlag);
			((DefaultAvScanFile)file).setUpdated(true);
			((DefaultAvResult)avResult).setAvScanFile(file);
		}

		// For example, a cached or freshly read flag of 1 differs from 0 and marks the result
		// SUSPICIOUS with an empty name.
		if(generalPurposeFlag != tempGeneralPurposeFlag) {
			((DefaultAvResult)avResult).setMalware(true);
			((DefaultAvResult)avResult).setMalwareType(AvScanType.SUSPICIOUS);
			((DefaultAvResult)avResult).setMalwareName("");
		}
		
		// The signature lookup is skipped for cloud scans.
		if (isCloudScan || avResult.isMalware() || avSigDB == null)
			return avResult;
		
		String tempSigSha1 = file.getSigSha1();
		
		// If the signer SHA-1 is not cached yet, the first certificate from PackageInfo is
		// preferred; otherwise the certificate is read from the APK's signed manifest.
		if (tempSigSha1 == null) {
			if(file.getSourceType() == AvScanFile.SourceType.PackageInfo) {
				Object source = file.getSource();
				if(source != null && source instanceof PackageInfo) {
					PackageInfo packInfo = (PackageInfo)file.getSource();
					// Without an installed signature, this falls back to hashing the certificate
					// found in the APK file itself.
					if(packInfo == null || packInfo.signatures == null || packInfo.signatures[0] == null) {
						tempSigSha1 = SIGNATURE.getSha1Value(tempFilePath);
					} else {
						tempSigSha1 = SHA1.getValue(packInfo.signatures[0].toByteArray(), SHA1.HEX_FMT);
					}
				}
			} else if(file.getSourceType() == AvScanFile.SourceType.ApkInfo) {
				tempSigSha1 = SIGNATURE.getSha1Value(tempFilePath);
			}

			// Other source types and failed lookups store an empty string, which is non-null, so
			// the next scan skips this block.
			if(tempSigSha1 == null) {
				tempSigSha1 = "";
			}			
			
			((DefaultAvScanFile)file).setSigSha1(tempSigSha1);
			((DefaultAvScanFile)file).setUpdated(true);
			((DefaultAvResult)avResult).setAvScanFile(file);
			
		}
		
		
		// Reads the hash back from the file, so the cached value and the just-stored value feed
		// the same lookup.
		AvSignature[] sigs = avSigDB.query(AvSignatureDB.QueryType.PACKAGE_SIGSHA1, new String[] {file.getPackageName(), file.getSigSha1()}, "malware_info");
		
		if (sigs != null) {
			for (AvSignature avSig: sigs) {
				int types = avSig.getTypes();
				// Only these five types raise the result; other signature types for the same
				// package and signer leave it clean.
				if (types == AvScanType.TROJAN.getId() || types == AvScanType.VIRUS.getId() || types == AvScanType.WORM.getId() || 
						types == AvScanType.BACKDOOR.getId() || types == AvScanType.EXPLOIT.getId()) {
					((DefaultAvResult)avResult).setMalware(true);
					((DefaultAvResult)avResult).setMalwareType(AvScanType.SUSPICIOUS);
					((DefaultAvResult)avResult).setMalwareName("");
				}
			}
				
		}
		
		
		return avResult;
	}

}
