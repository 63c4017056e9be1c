/*
 * States of a socket connection attempt: connected, failed, or still in progress.
 */
package com.elvefen.faces.android.push.service;

public enum WebSocketStatus {
	CONNECT_SUCCESS, CONNECT_FAIL, CONNECTING;
}
