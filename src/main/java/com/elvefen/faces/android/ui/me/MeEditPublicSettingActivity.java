/*
 * Loads the current profile into the profile field and mirrors its seven switch values into check
 * boxes. Only after that does it attach the shared onCheckedChanged listener. Every toggle changes
 * that same profile object and at once sends the whole profile through requestSetProfile, so there
 * is no save button and one request goes out per tap. The field is never reloaded after onCreate.
 */
package com.elvefen.faces.android.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.Map;

/**
 * Public settings of the current profile: which account fields others may see (the
 * displayUserSet that SetProfile sends). Each box shows its field's switch; changing one stores
 * the switch (1 shown, 0 hidden) and sends the profile with SetProfile.
 */
public class MeEditPublicSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = MeEditPublicSettingActivity.class.getSimpleName();

    /**
     * Shared between onCreate and onCheckedChanged. It is null when the current ID has no entry in
     * the local map, and then every box is disabled.
     */
    private MyProfile profile;
    private CheckBox cbGender, cbBirthday, cbInterest, cbEducation, cbLocale, cbMarriage, cbCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_edit_public_setting);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);

        cbGender = (CheckBox) findViewById(R.id.cb_public_gender);
        cbBirthday = (CheckBox) findViewById(R.id.cb_public_birthday);
        cbInterest = (CheckBox) findViewById(R.id.cb_public_interest);
        cbEducation = (CheckBox) findViewById(R.id.cb_public_education);
        cbLocale = (CheckBox) findViewById(R.id.cb_public_locale);
        cbMarriage = (CheckBox) findViewById(R.id.cb_public_marriage);
        cbCompany = (CheckBox) findViewById(R.id.cb_public_company);

        Map<String, MyProfile> profiles = NIMProfileManager.getInstance().getCurrentLocalProfiles();
        profile = profiles == null ? null : profiles.get(Util.getCurrentProfileId());
        if (profile != null) {
            // The getters return ints, and only exactly 1 counts as public; any other value shows
            // as unchecked.
            cbGender.setChecked(profile.isGenderSwitch() == 1);
            cbBirthday.setChecked(profile.isBirthdaySwitch() == 1);
            cbInterest.setChecked(profile.isInterestSwitch() == 1);
            cbEducation.setChecked(profile.isEducationSwitch() == 1);
            cbLocale.setChecked(profile.isLocaleSwitch() == 1);
            cbMarriage.setChecked(profile.isMarriageSwitch() == 1);
            cbCompany.setChecked(profile.isCompanySwitch() == 1);
        }
        // The listener is attached after the setChecked calls above, so restoring the stored state
        // does not fire seven SetProfile requests.
        for (CheckBox cb : new CheckBox[]{cbGender, cbBirthday, cbInterest, cbEducation, cbLocale, cbMarriage, cbCompany}) {
            cb.setOnCheckedChangeListener(this);
            // onCheckedChanged uses profile directly, so the boxes are enabled only when a profile
            // was found.
            cb.setEnabled(profile != null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the box state to the stored switch, checked to 1 and unchecked to 0, matching how
        // onCreate reads them.
        int value = isChecked ? 1 : 0;
        int id = buttonView.getId();
        if (id == R.id.cb_public_gender) {
            profile.setGenderSwitch(value);
        } else if (id == R.id.cb_public_birthday) {
            profile.setBirthdaySwitch(value);
        } else if (id == R.id.cb_public_interest) {
            profile.setInterestSwitch(value);
        } else if (id == R.id.cb_public_education) {
            profile.setEducationSwitch(value);
        } else if (id == R.id.cb_public_locale) {
            profile.setLocaleSwitch(value);
        } else if (id == R.id.cb_public_marriage) {
            profile.setMarriageSwitch(value);
        } else if (id == R.id.cb_public_company) {
            profile.setCompanySwitch(value);
        }
        // The request is sent after every branch, including an id none of them match. It carries
        // the full profile with all seven switches, not just the one that changed.
        NIMProfileManager.getInstance().requestSetProfile(Util.getCurrentProfileId(), profile);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }
}
