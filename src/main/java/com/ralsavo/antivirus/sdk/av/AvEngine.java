/*
 * Declares an engine that loads and updates a signature database, reports its version and count,
 * and scans single files, the system, the SD card, folders or file lists. Each bulk scan has a
 * blocking form that returns an AvResultSet and a form that returns an AvScanSession to poll or
 * cancel. Quick and cloud scan flags, a type filter and an exclusion list configure scanning, and
 * failures are reported through AvException.
 */
package com.ralsavo.antivirus.sdk.av;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface AvEngine {
	/**
	 * 
	 * @param obj
	 *            Platform-specific initialization arguments.
	 * @throws AvException
	 */
	void init(Object... obj) throws AvException;
	
    /**
     * 加载特征库
     * @return
     * @throws AvException
     */
    boolean loadSignature() throws AvException;

    
    /**
     * 获得特征库代表的日期版本
     * @return
     * @throws AvException
     */
    String getSignatureDBVersion() throws AvException;
    
    /**
     * 获得特征库包含的特征数目
     * @return
     * @throws AvException
     */
    int getSignatureDBCounts() throws AvException;
    
    boolean updateSignature(InputStream in) throws AvException;
    
    AvSignature[] querySignatureDB(String key, int pkgType) throws AvException;
    
    /**
     * Unlike the other signature calls, this one declares no AvException, so it can be checked
     * freely before scanning.
     */
    boolean isSignatureLoaded();
    
    boolean getQuickScan() throws AvException;
    void setQuickScan(boolean isQuickScan) throws AvException;
    
    boolean getCloudScan() throws AvException;
    void setCloudScan(boolean isCloudScan) throws AvException;
    
    AvResult scanFile(AvScanFile file) throws AvException;
    AvResultSet scanSystemAndWait() throws AvException;
    AvResultSet scanSDCardAndWait() throws AvException;
    AvResultSet scanFolderAndWait(File folder) throws AvException;
    AvResultSet scanFilesAndWait(List<AvScanFile> files) throws AvException;
    AvScanSession scanSystem() throws AvException;
    AvScanSession scanSDCard() throws AvException;
    AvScanSession scanFolder(File folder) throws AvException;
    AvScanSession scanFiles(List<AvScanFile> files) throws AvException;
    
    AvScanTypeFilter getAvScanTypeFilter();
    
    AvScanExclusion getAvScanExclusion();
}
