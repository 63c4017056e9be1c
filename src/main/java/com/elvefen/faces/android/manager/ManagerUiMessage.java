/*
 * UI message codes for avatar download results: success is 0 and failure is 101.
 */
package com.elvefen.faces.android.manager;

public interface ManagerUiMessage {
	
	public static final int OUTBOUND_DOWNLOD_AVATAR_SUSSESS = 0;
	public static final int OUTBOUND_DOWNLOD_AVATAR_FAILURE = OUTBOUND_DOWNLOD_AVATAR_SUSSESS + 101;
	
}
