/*
 * Callback contract with a single method that reports a new Bluetooth state as one boolean.
 */
package com.elvefen.faces.android.manager.message;

public interface BluetoothListener {
    
    /**
     * bluetooth state changed. 
     */
    public void onReciveBluetoothStateChange(boolean state);
}
