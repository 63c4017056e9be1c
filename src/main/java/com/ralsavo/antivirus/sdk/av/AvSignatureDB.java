package com.ralsavo.antivirus.sdk.av;

import java.io.InputStream;

public interface AvSignatureDB {
	
	/**
	 * 初始化特征库所需的资源
	 * 
	 * @param params
	 * @throws AvException
	 */
	void init(Object... params) throws AvException;
	
	boolean load() throws AvException;
    
	void cleanup() throws AvException;

	
    String getVersion() throws AvException;

    
    int getCounts() throws AvException;

    
    /**
     * Which query overload applies depends on QueryType; for example MD5 takes raw bytes in para1.
     */
    AvSignature[] query(QueryType type, byte[] para1, String para2) throws AvException;
    
    
    boolean update(InputStream in) throws AvException;
    
    /**
     * String[] query_versions
     * int query_versions_len
     * String packageName
     * @param type
     * @param para1
     * @param para2
     * @return
     * @throws AvException
     */
    AvSignature[] query(QueryType type, String[] para1, int para2, String para3) throws AvException;

    AvSignature[] query(QueryType type, String[] para1, String para2) throws AvException;
    
    /**
     * Selects which signature index a query searches.
     */
    public enum QueryType{
    	APP, MD5, DEXSHA1, DEXPATTERN, PACKAGE_SIGSHA1
    }
}
