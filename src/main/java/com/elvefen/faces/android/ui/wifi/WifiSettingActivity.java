/*
 * Starts the Wi-Fi step of the binding flow by handing a WifiSettingFragment to BindingActivity's
 * replaceFragment.
 */
package com.elvefen.faces.android.ui.wifi;

import android.os.Bundle;

/**
 * Add-device screen: the binding flow starting from the Wi-Fi the device is to join.
 */
public class WifiSettingActivity extends BindingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a restore the fragment manager brings its fragment back
        // itself.
        if (savedInstanceState == null) {
            replaceFragment(new WifiSettingFragment());
        }
    }
}
