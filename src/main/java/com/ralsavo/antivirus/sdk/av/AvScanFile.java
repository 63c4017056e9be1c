package com.ralsavo.antivirus.sdk.av;

import java.io.Serializable;

public interface AvScanFile extends Serializable{
	/**
	 * Records whether the file was built from a PackageInfo, an APK file or a non-APK file.
	 */
	public enum SourceType{PackageInfo, ApkInfo, NonApkInfo};
	
	/**
	 *  该文件是否已经更新
	 *  
	 *  @return
	 */
	boolean isUpdated();
	
	/**
	 *  返回md5
	 *  
	 *  @return
	 */
	String getMd5();
	
	
	
	/**
	 * 返回sha1
	 * 
	 * @return
	 */
	String getSha1();
	
	
	
	/**
	 * 返回Dex文件数目
	 * 
	 * @return
	 */
	int getDexCount();
	
	
	/**
	 * 返回Dex文件md5
	 * 
	 * @return
	 */
	String getDexMd5();
	
	/**
	 * 返回Dex文件sha1
	 * 
	 * @return
	 */
	String getDexSha1();
	
	
	/**
	 * 返回Manifest文件sha1
	 * 
	 * @return
	 */
	String getManifestSha1();
	
	/**
	 * 返回签名sha1
	 * 
	 * @return
	 */
	String getSigSha1();
	
	/**
	 * 返回文件路径
	 * 
	 * @return
	 */
	String getFilePath();
	
	/**
	 * 返回AvScanFile sourceType
	 * 
	 * @return
	 */
	SourceType getSourceType();
	
	/**
	 * These three describe the dex entry's ZIP header fields: general purpose flag and extra field
	 * length.
	 */
	boolean getDexCanBeDecompressed();
	
	int getDexGeneralPurposeFlag();
	
	int getDexExtraFieldLength();
	
	
	/**
	 * 返回文件名字
	 * 
	 * @return
	 */
	String getFileName();
	
	
	/**
	 * 返回来源对象
	 * 
	 * @return
	 */
	Object getSource();
	
	
	/**
	 * 返回版本号
	 * 
	 * @return
	 */
	String getVersionCode();
	/**
	 * 返回文件Package Name
	 * 
	 * @return
	 */
	String getPackageName();
	
	/**
	 * 返回文件文件上次修改时间
	 * 
	 * @return
	 */
	long getLastModified();
}
