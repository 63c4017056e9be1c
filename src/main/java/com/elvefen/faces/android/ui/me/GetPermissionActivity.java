/*
 * Handles two taps: back leaves the screen. The grant button runs a fixed sequence: start the sync
 * service, store the on state through PrefUtility, on M and later try to open the system
 * accessibility settings, then finish. The activity keeps no state of its own; what it changes
 * lives in the service and in preferences.
 */
package com.elvefen.faces.android.ui.me;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.service.SyncUpSettingsService;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.PrefUtility;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * Opened from the settings list to turn the settings sync (and with it the URL filter) on. It
 * says what the filter needs; "allow" starts the sync service, stores the state the settings row
 * shows and, from Android M, where the filter runs as an accessibility service, opens the system
 * accessibility settings so the user can enable it.
 */
public class GetPermissionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_permission);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
        findViewById(R.id.btn_get_permission).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_back) {
            onBackPressed();
        } else if (id == R.id.btn_get_permission) {
            // The state is stored as on whatever the user then does in the system accessibility
            // screen; nothing here checks whether the service was enabled there.
            startService(new Intent(this, SyncUpSettingsService.class));
            PrefUtility.setSyncUpSettingsState(this, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            finish();
        }
    }
}
