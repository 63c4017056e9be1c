/*
 * Callback for received messages, message errors and socket disconnection.
 */
package com.elvefen.faces.android.push.service;

public interface WebSocketEventListener {
	void onReceivedMessage(String msg);
	void onMessageError(String error);
	void onWebSocketDisconnected();
}
