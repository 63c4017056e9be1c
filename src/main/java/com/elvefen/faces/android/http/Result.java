package com.elvefen.faces.android.http;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Plain holder filled after a response; values is null when the HTTP status was not OK.
 */
public class Result {
	/** Request result operation code */
	public int opCode;
	/** Result messages */
	public List<String> messages;
	/** Result data */
	public byte[] data;
	/** Result file */
	public File file;
	/** Requester ID */
	public String requesterId;
	/** Optional argument */
	public int arg0;
	
	 public Map<String, String> values;
	 
	 public String jsonValue;
}
