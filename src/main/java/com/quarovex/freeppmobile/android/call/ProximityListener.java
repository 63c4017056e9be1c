package com.quarovex.freeppmobile.android.call;

/**
 * Callback pair through which ProximityManager asks its one registered owner to dim or relight the
 * screen.
 */
public interface ProximityListener {
	
	void dimScreen();
	
	void lightScreen();
	
}
