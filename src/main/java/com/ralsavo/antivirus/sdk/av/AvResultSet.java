package com.ralsavo.antivirus.sdk.av;

/**
 * Result arrays are split into clean and malware views of the same entries.
 */
public interface AvResultSet {
	
	/**
	 * 返回结果集中的所有扫描结果
	 * @return
	 */
	AvResult[] getAllResults();
	
	/**
	 * 返回结果集中的所有扫描结果，并且只包括无毒的
	 * @return
	 */
	AvResult[] getCleanResults();

	/**
	 * 返回结果集中的所有扫描结果，并且只包括病毒
	 * @return
	 */
	AvResult[] getMalwareResults();
	
	/**
	 * 合并另外一个AvResultSet对象到本集合。
	 * @param resultSet
	 * @return
	 */
	boolean merge(AvResultSet resultSet);
	
	/**
	 * 扫描结束时间
	 * @return
	 */
	String getScanTime();

}
