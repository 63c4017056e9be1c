/*
 * Finds the current profile by looking up Util.getCurrentProfileId() in NIMProfileManager's map of
 * local profiles. It joins that profile's identity list with newlines into one TextView. The
 * screen is read-only: the only listener is the back row, and the text is filled once in onCreate.
 */
package com.elvefen.faces.android.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.Map;

/**
 * Profile ID screen opened from the profile editor: lists the IDs (identities: e-mail, phone)
 * the current profile holds, one a line.
 */
public class MeEditProfileIDActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MeEditProfileIDActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_edit_profile_id);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);

        TextView tvIds = (TextView) findViewById(R.id.tv_profile_ids);
        Map<String, MyProfile> profiles = NIMProfileManager.getInstance().getCurrentLocalProfiles();
        // A null map and a map with no entry for the current ID are handled alike: the text view
        // keeps its layout text and no error is shown.
        MyProfile profile = profiles == null ? null : profiles.get(Util.getCurrentProfileId());
        if (profile != null) {
            // Each identity becomes one line, in list order, with no trailing newline; an empty
            // list gives empty text.
            tvIds.setText(TextUtils.join("\n", profile.getIdentityList()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }
}
