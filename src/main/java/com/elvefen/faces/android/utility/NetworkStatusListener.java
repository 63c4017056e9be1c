/*
 * Callback contract that reports a connectivity change as one boolean.
 */
package com.elvefen.faces.android.utility;

public interface NetworkStatusListener
{
    public void onNetworkStatusChanged(boolean isConnected);
}
