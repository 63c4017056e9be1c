/*
 * Builds a screen with a themed title bar, a back row and a ringtone row, and sends both taps
 * through the single onClick keyed on view id. The ringtone row starts SelectRingtongActivity with
 * the "selectRingtongTyp" extra set to RING_TONE_ACTION. That value is all that sets it apart from
 * the chat settings screen, which opens the same activity for notification tones.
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
 * Call settings opened from the settings list: the incoming call ringtone, chosen in
 * SelectRingtongActivity.
 */
public class CallSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_setting);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        // The title bar colour is read from ThemeUtils once, here in onCreate, so it reflects the
        // theme at the time the screen was created.
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
        findViewById(R.id.rl_call_ringtone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_back) {
            onBackPressed();
        } else if (id == R.id.rl_call_ringtone) {
            Intent intent = new Intent(this, SelectRingtongActivity.class);
            // The key "selectRingtongTyp" must match exactly, spelling included. The value
            // RING_TONE_ACTION picks the call ringtone, where MeMsgSettingActivity passes
            // NOTIFI_TONE_ACTION.
            intent.putExtra("selectRingtongTyp", SelectRingtongActivity.RING_TONE_ACTION);
            startActivity(intent);
        }
    }
}
