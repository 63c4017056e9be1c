package com.ralsavo.antivirus.sdk.av;

import java.util.List;

/**
 * The counts allow progress to be computed as scanned / all, for example 25 / 100 = 25%.
 */
public interface AvScanSession{
	/**
	 * 返回当前扫描结果
	 * @return
	 */
	List<AvResult> getScannedFileResult();
	
	/**
	 * 扫描所有文件个数
	 * @return
	 */
	int getAllFileCount();
	
	/**
	 * 扫描已经完成的文件个数
	 * @return
	 */
	int getScannedFileCount();
	
	/**
	 * 取消扫描过程。
	 * @return
	 */
	boolean cancelScan();
}
