package com.ralsavo.antivirus.sdk.av;

public interface AvResult{
	
	/**
	 * 返回文件对象
	 * @return
	 */
	AvScanFile getAvScanFile();
	
	/**
	 * 返回扫描结果中的病毒类型。
	 * 如果不是病毒的话则为AVScanType.CLEAN
	 * @return
	 */
	AvScanType getMalwareType();
	
	/**
	 * 返回扫描结果中的病毒名字。
	 * 如果不是病毒的话则为null
	 * @return
	 */
	String getMalwareName();
	
	/**
	 * 返回扫描结果是否为病毒。
	 * 如果不是病毒的话则为false
	 * @return
	 */
	boolean isMalware();
	
	/**
	 * 返回扫描时间。
	 * @return
	 */
	String getScanTime();
	


	
}
