/*
 * Keeps a map from string keys to AvScanFile entries and stores it with Java serialization in
 * ralsaVo.ser under the app's files directory. The constructor loads the map from that file when
 * it exists and deserializes; otherwise it starts with an empty map, and either way the change
 * flag begins false. Callers edit the map returned by getUserCache directly, record edits through
 * setChange, and call writeCacheToFile to save the whole map.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvScanFile;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.utility.LCLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * User application information cache 
 *
 */

public class UserApplicationInfoCache  {

	private  HashMap<String, AvScanFile> userCache;
	/**
	 * Dirty flag: nothing in this class sets it true, so callers must use setChange to mark the
	 * map as differing from the file.
	 */
	private boolean change;

	private static final String CATCH_FILE = "ralsaVo.ser";
	
	/**
	 * Resolved once when the class is initialized, so SDKConfig.context must be set before this
	 * class is first used, or initialization fails.
	 */
	private static final String PATH = 
			SDKConfig.context.getFilesDir().getAbsolutePath() + File.separator + CATCH_FILE; 

	public UserApplicationInfoCache() {
		if(this.readFileToCache()){
			LCLog.d("Initilized cache from ralsavo.ser!");
			this.change = false;
		}else{
			LCLog.d("Initilized new cache!");
			userCache = new HashMap<String, AvScanFile>();
			change = false;
		}
	}

	public HashMap<String, AvScanFile> getUserCache(){
		return userCache;
	}

	public boolean getChange() {
		return change;
	}

	public void setChange(boolean value) {
		this.change = value;
	}

	@SuppressWarnings("unchecked")
	public boolean readFileToCache(){
		LCLog.d("Read file to cache!");
		
		File file = new File(PATH);

		if (!file.exists()){
			return false;
		}else{
			// Any failure, such as a corrupt file or a mismatch in the stored classes, is printed
			// and reported as false, and the constructor then falls back to an empty map.
			try {
				FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				userCache = (HashMap<String, AvScanFile>) in.readObject();
				in.close();
				return true;
			}catch (Exception e) {
				e.printStackTrace();				
			}
			return false;
		}
	}
	
	public boolean writeCacheToFile(){
		LCLog.d("Write cache to file!");
		File file = new File(PATH);
			try{
				// Each save truncates the file and rewrites the whole map; false means the write
				// failed and the file may be incomplete.
				FileOutputStream fileOut = new FileOutputStream(file);
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(userCache);
				out.close();
				return true;
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
	}
	

}
