/*
 * Callbacks the proximity manager uses to ask for the screen to be dimmed or lit.
 */
package com.elvefen.faces.android.manager.message;

public interface MmsProximityListener {

    //proximity event
    public void dimScreen();
    public void lightScreen();
}
