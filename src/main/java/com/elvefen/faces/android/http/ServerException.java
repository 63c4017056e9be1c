/*
 * Exception carrying a status code alongside its message; the no-argument form leaves the code at
 * 0.
 */
package com.elvefen.faces.android.http;

public class ServerException extends Exception {
	private static final long serialVersionUID = 2679523559077727656L;

	private int statusCode;
	
	public ServerException() {
		super();
	}
	
	public ServerException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

}
