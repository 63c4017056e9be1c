/*
 * Callback contract reporting whether a headset is plugged in, as one boolean.
 */
package com.elvefen.faces.android.manager.message;

public interface HeadsetPlugListener {
    public void onReciveHeadsetStateChange(boolean isPlugged);
}
