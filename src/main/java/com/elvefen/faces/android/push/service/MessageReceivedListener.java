/*
 * Callback pair that receives either a message string or an error string.
 */
package com.elvefen.faces.android.push.service;

public interface MessageReceivedListener {
	public void onReceivedMessage(String msg);
	public void onMessageError(String error);
}
