/*
 * Callback that receives each pushed message's text together with its retained flag.
 */
package com.elvefen.faces.android.push.service;

public interface FpsMessageReceivedListener {

	/**
	 * Called when client receives message.
	 * 
	 * @param text
	 *            Content of the message
	 * @param isSaved
	 *            Whether the message was retained
	 */
	public void onReceivedMessage(String text, boolean isSaved);
}
