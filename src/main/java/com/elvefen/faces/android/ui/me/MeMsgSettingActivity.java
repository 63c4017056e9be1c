/*
 * Sets up the themed title bar and two clickable rows, sending both through one onClick keyed on
 * view id. Back defers to onBackPressed. The notification sound row starts SelectRingtongActivity
 * with "selectRingtongTyp" set to NOTIFI_TONE_ACTION, the same launch CallSettingActivity makes
 * with RING_TONE_ACTION.
 */
package com.elvefen.faces.android.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.setting.SelectRingtongActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * Chat settings opened from the settings list: the message notification sound, chosen in
 * SelectRingtongActivity.
 */
public class MeMsgSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_msg_setting);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
        findViewById(R.id.rl_notification_sound).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_back) {
            onBackPressed();
        } else if (id == R.id.rl_notification_sound) {
            Intent intent = new Intent(this, SelectRingtongActivity.class);
            // The key is spelled the same as in CallSettingActivity; only the value decides which
            // tone is picked.
            intent.putExtra("selectRingtongTyp", SelectRingtongActivity.NOTIFI_TONE_ACTION);
            startActivity(intent);
        }
    }
}
