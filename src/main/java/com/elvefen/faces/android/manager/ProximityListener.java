/*
 * Callbacks that dim or light the screen as proximity changes.
 */
package com.elvefen.faces.android.manager;

public interface ProximityListener {
	void dimScreen();
	void lightScreen();
}
