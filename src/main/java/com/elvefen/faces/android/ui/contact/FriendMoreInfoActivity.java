/*
 * Shows the extra profile details of another user and lets the current user rename or block that
 * person. onCreate reads the passed profile and, from the stored friend setting, whether the two
 * are friends; that flag decides which rows and buttons are live. Each initX method then fills its
 * row or hides it, and the number it returns names the last shown row so that row's trailing
 * divider can be hidden. Alias edits go through NIMFriendManager and their results arrive as
 * friend-topic messages in handleMessage, while blocking is a direct HTTP post whose success
 * clears the local friend and moment data.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.deleteFriend.deleteFriendRequest;
import com.elvefen.faces.android.bean.deleteFriend.deleteFriendResponse;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.setting.HobbyActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own click listener for the back button, rows and block button, and as the
 * Handler.Callback that UiEventCenter calls for the friend topic.
 */
public class FriendMoreInfoActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    private static final String TAG = FriendMoreInfoActivity.class.getSimpleName();
    private EditText editAlias;
    private TextView aliasCount;
    private TextView tvAlias;
    private RelativeLayout rlAlias;
    private LinearLayout llBack;
    private RelativeLayout rlTitleBar;
    private Button blockFriendBtn;
    private TextView mTvId;
    private RelativeLayout mRlId;
    private TextView mTvState;
    private LinearLayout mLlState;
    private RelativeLayout mRlState;

    private RelativeLayout rlCountry;
    private TextView tvCountry;
    private LinearLayout llDivider1;

    private RelativeLayout rlGender;
    private TextView tvGender;
    private LinearLayout llDivider2;

    private RelativeLayout rlBirthday;
    private TextView tvBirthday;
    private LinearLayout llDivider3;

    private TextView tvHobby;
    private RelativeLayout rlHobby;
    private LinearLayout llDivider4;

    private RelativeLayout rlEducation;
    private TextView tvEducation;
    private LinearLayout llDivider5;

    private RelativeLayout rlMarriage;
    private TextView tvMarriage;
    private LinearLayout llDivider6;

    private LinearLayout llDivider7;
    private LinearLayout llDivider8;

    private RelativeLayout rlCompany;
    private TextView tvCompany;

    private RelativeLayout rlProfileName;
    private TextView tvProfileName;

    /**
     * Profile passed in the "Profile" extra; every row is built from it, and its switch fields
     * decide which rows appear.
     */
    private BaseProfile profile;
    /**
     * Text from the "description" extra, shown in the state row only for profiles whose ID type is
     * 23.
     */
    private String description;
    /**
     * The same person's profile as stored in the local profile table, used only as the name source
     * when profile is null.
     */
    private BaseProfile profile_isFriend;

    /**
     * Label arrays loaded from resources; the profile stores gender, education, marriage and
     * interests as index strings into them, so they must be loaded before initViewData runs.
     */
    private String[] genderItems;
    private String[] educationItems;
    private String[] marriageItems;
    private String[] hobbyItem;

    /**
     * Interest indices parsed by setHobby, kept so a tap on the hobby row can pass them to
     * HobbyActivity.
     */
    private List<String> selectedHobbyList;
    /**
     * JSON body built by requestJson and sent by requestdeleteHttp.
     */
    private String deletebeanJson;

    private boolean mIsBlock;
    /**
     * True when a FriendSetting exists for the current profile and this pid; set in resolveIntent
     * and read by findViews and initAlias.
     */
    private boolean mIsFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_more_info);
        resolveIntent();
        findViews();
        if (profile != null) {
            getDefaultArrayData();
            initViewData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        initViewData();
    }

    @Override
    protected void onPause() {
        // Pairs with the subscribe in onResume, so this callback stays registered only while the
        // activity is resumed.
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.rl_alias:
                setAliasDialog();
                break;
            case R.id.rl_hobby:
                startHobbyActivity();
                break;
            case R.id.btn_block_friend:
                // The confirmation is titled with the friend's name or alias; OK starts the
                // delete-and-block request and shows a progress dialog that requestdeleteHttp or
                // handleMessage later hides. Cancel has no listener, so it only closes the dialog.
                showAlertDialogWithOKAndCancel(Util.getNameOrAlias(profile.getPid(), Util.getCurrentProfileId()), getString(R.string.STRID_067_039), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestDeleteFriend();
                        showProDlg(null);
                    }
                }, null);
                break;
        }
    }

    /**
     * Binds every row and divider and wires the listeners; relies on resolveIntent having set
     * profile and mIsFriend, since the alias click, block button visibility and state text all use
     * them.
     */
    private void findViews() {
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        rlProfileName = (RelativeLayout) findViewById(R.id.rl_profile_name);
        tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
        llDivider8 = (LinearLayout) findViewById(R.id.ll_divider_8);

        rlAlias = (RelativeLayout) findViewById(R.id.rl_alias);
        tvAlias = (TextView) findViewById(R.id.tv_alias);
        // Only friends can open the alias dialog; for everyone else initAlias also hides the row.
        if (mIsFriend) {
            rlAlias.setOnClickListener(this);
        }
        llDivider7 = (LinearLayout) findViewById(R.id.ll_divider_7);

        rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        // The title bar takes its color from ThemeUtils' current index.
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

        rlCountry = (RelativeLayout) findViewById(R.id.rl_country);
        tvCountry = (TextView) findViewById(R.id.tv_country);
        llDivider1 = (LinearLayout) findViewById(R.id.ll_divider_1);

        rlGender = (RelativeLayout) findViewById(R.id.rl_gender);
        tvGender = (TextView) findViewById(R.id.tv_gender);
        llDivider2 = (LinearLayout) findViewById(R.id.ll_divider_2);

        rlBirthday = (RelativeLayout) findViewById(R.id.rl_birthday);
        tvBirthday = (TextView) findViewById(R.id.tv_birthday);
        llDivider3 = (LinearLayout) findViewById(R.id.ll_divider_3);

        tvHobby = (TextView) findViewById(R.id.tv_hobby);
        rlHobby = (RelativeLayout) findViewById(R.id.rl_hobby);
        rlHobby.setOnClickListener(this);
        llDivider4 = (LinearLayout) findViewById(R.id.ll_divider_4);

        rlEducation = (RelativeLayout) findViewById(R.id.rl_education);
        tvEducation = (TextView) findViewById(R.id.tv_education);
        llDivider5 = (LinearLayout) findViewById(R.id.ll_divider_5);

        rlMarriage = (RelativeLayout) findViewById(R.id.rl_marriage);
        tvMarriage = (TextView) findViewById(R.id.tv_marriage);
        llDivider6 = (LinearLayout) findViewById(R.id.ll_divider_6);

        rlCompany = (RelativeLayout) findViewById(R.id.rl_company);
        tvCompany = (TextView) findViewById(R.id.tv_company);

        blockFriendBtn = (Button) findViewById(R.id.btn_block_friend);
        blockFriendBtn.setOnClickListener(this);
        // The block button appears for friends only, and the check below hides it again when the
        // friend type is "DefaultAgent", so such a friend gets no block button.
        if (mIsFriend) {
            blockFriendBtn.setVisibility(View.VISIBLE);
        } else {
            blockFriendBtn.setVisibility(View.GONE);
        }
        Print.e(TAG, "FriendMoreInfoActivity   initViewData: " + profile.getFriendType());
        if (profile.getFriendType() != null) {
            if (profile.getFriendType().equals("DefaultAgent")) {
                blockFriendBtn.setVisibility(View.GONE);
            }
        }

        mRlId = (RelativeLayout) findViewById(R.id.rl_id);
        mTvId = (TextView) findViewById(R.id.tv_id);

        mLlState = (LinearLayout) findViewById(R.id.ll_divider_state);
        mRlState = (RelativeLayout) findViewById(R.id.rl_state);
        mTvState = (TextView) findViewById(R.id.tv_state);

        // For ID type 23 the state row shows the description extra rather than a profile field;
        // initAlias is what makes that row visible.
        if (Util.getIDType(profile.getPid()) == 23) {
            mTvState.setText(description);
        }

    }

    /**
     * Derives the friend flag from the local friend-setting table: a stored setting for the pair
     * (current profile, this pid) means friend, none means not.
     */
    private void resolveIntent() {
        profile = getIntent().getParcelableExtra("Profile");
        description = getIntent().getStringExtra("description");

        profile_isFriend = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(profile.getPid());
        if (NIMFriendManager.getInstance().getFriendSettingDao().getFriendSetting(Util.getCurrentProfileId(), profile.getPid()) == null) {
            mIsFriend = false;
        } else {
            mIsFriend = true;
        }
    }

    private void getDefaultArrayData() {
        genderItems = getResources().getStringArray(R.array.GENDER);
        educationItems = getResources().getStringArray(R.array.EDUCATION);
        marriageItems = getResources().getStringArray(R.array.MARRIAGE);
        hobbyItem = getResources().getStringArray(R.array.INTEREST);
    }

    /**
     * Fills the rows in a fixed order; each initX returns its own row number when it shows the
     * row, otherwise the value it was given, so the final index names the last shown row. Example:
     * name shown (8), alias hidden, country shown (1), gender shown (2), all later switches off
     * gives 2, and llDivider2 is hidden so no line follows the last row. With company shown the
     * result is 9, which hides nothing.
     */
    private void initViewData() {
        int index = 0;
        index = initProfileName(index);
        index = initAlias(index);
        index = initCountry(index);
        index = initGender(index);
        index = initBirthday(index);
        index = initHobby(index);
        index = initEducation(index);
        index = initMarriage(index);
        index = initCompany(index);
        hideDividerByLastIndex(index);
    }

    /**
     * With a passed profile the row always counts as shown (8) even if the name is empty, leaving
     * the layout text in place; the stored profile's name is only a fallback when profile is null,
     * and without it the row and its divider disappear.
     */
    private int initProfileName(int index) {
        if (profile != null) {
            if (!TextUtils.isEmpty(profile.getName())) {
                tvProfileName.setText(profile.getName());
            }
            index = 8;
        } else {
            if (profile_isFriend != null && !TextUtils.isEmpty(profile_isFriend.getName())) {
                tvProfileName.setText(profile_isFriend.getName());
                index = 8;
            } else {
                rlProfileName.setVisibility(View.GONE);
                llDivider8.setVisibility(View.GONE);
            }
        }
        return index;
    }

    /**
     * For friends, shows the alias from the stored FriendSetting, or the placeholder string when
     * that alias is empty; the alias text is only refreshed when the profile has a nickname.
     * Non-friends lose the alias row and its divider.
     */
    public int initAlias(int index) {
        if (profile != null && mIsFriend) {
            if (!TextUtils.isEmpty(profile.getNickname())) {
                FriendSetting friendSetting = NIMFriendManager.getInstance().getFriendSettingDao().getFriendSetting(Util.getCurrentProfileId(), profile.getPid());
                String alias = friendSetting.getAlias();
                if (TextUtils.isEmpty(alias)) {
                    alias = getString(R.string.STRID_066_008);
                }
                tvAlias.setText(alias);
            }

            // Row number 7 is returned for every friend, including ID type 23, where the alias row
            // is swapped for the ID and state rows.
            index = 7;
            if (Util.getIDType(profile.getPid()) == 23) {
                mRlId.setVisibility(View.VISIBLE);
                mLlState.setVisibility(View.VISIBLE);
                mRlState.setVisibility(View.VISIBLE);
                mTvState.setVisibility(View.VISIBLE);
                rlAlias.setVisibility(View.GONE);
                llDivider7.setVisibility(View.GONE);
            }
        } else {
            rlAlias.setVisibility(View.GONE);
            llDivider7.setVisibility(View.GONE);
        }
        return index;
    }

    private int initCountry(int index) {
        // A row is shown only when its switch equals 1; any other value hides the row and its
        // divider and passes index through unchanged. The rows below follow the same rule.
        if (profile != null && profile.isLocaleSwitch() == 1) {
            // A null locale is replaced by an empty string on the profile itself, so the isEmpty
            // and equals checks below never see null.
            if (profile.getLocale() == null) {
                profile.setLocale("");
            }

            // An empty value or either literal placeholder value falls back to the placeholder
            // resource string; anything else is treated as a country code and passed to
            // CCodeUtil.getCountryName for display.
            if (!profile.getLocale().isEmpty() && !profile.getLocale().equals("未填") && !profile.getLocale().equals("Unfilled")) {
                tvCountry.setText(CCodeUtil.getCountryName(profile.getLocale()));
            } else {
                tvCountry.setText(getString(R.string.STRID_066_008));
            }

            index = 1;
        } else {
            rlCountry.setVisibility(View.GONE);
            llDivider1.setVisibility(View.GONE);
        }
        return index;
    }

    private int initGender(int index) {
        if (profile != null && profile.isGenderSwitch() == 1) {
            if (profile.getGender() == null) {
                profile.setGender("");
            }
            if (profile.getGender().isEmpty()) {
                tvGender.setText(getString(R.string.STRID_066_008));
            } else {
                // Gender is stored as an index string, e.g. "1" displays genderItems[1], so the
                // stored value must be a decimal index within the array.
                tvGender.setText(genderItems[Integer.valueOf(profile.getGender())]);
            }
            index = 2;
        } else {
            rlGender.setVisibility(View.GONE);
            llDivider2.setVisibility(View.GONE);
        }
        return index;
    }

    private int initBirthday(int index) {
        if (profile != null && profile.isBirthdaySwitch() == 1) {
            if (profile.getBirthday() == null) {
                profile.setBirthday("");
            }

            // Birthday text is shown exactly as stored, under the same empty-or-placeholder rule
            // as the country row.
            if (!profile.getBirthday().isEmpty() && !profile.getBirthday().equals("未填") && !profile.getBirthday().equals("Unfilled")) {
                tvBirthday.setText(profile.getBirthday());
            } else {
                tvBirthday.setText(getString(R.string.STRID_066_008));
            }

            index = 3;
        } else {
            rlBirthday.setVisibility(View.GONE);
            llDivider3.setVisibility(View.GONE);
        }
        return index;
    }

    private int initHobby(int index) {
        if (profile != null && profile.isInterestSwitch() == 1) {
            if (profile.getInterest() == null) {
                profile.setInterest("");
            }
            // Empty or placeholder interests show the placeholder string and skip setHobby, so
            // selectedHobbyList is filled only for real interest values.
            if (profile.getInterest().isEmpty() || profile.getInterest().equals("未填") || profile.getInterest().equals("Unfilled")) {
                tvHobby.setText(getString(R.string.STRID_066_008));
            } else {
                setHobby();
            }
            index = 4;
        } else {
            rlHobby.setVisibility(View.GONE);
            llDivider4.setVisibility(View.GONE);
        }
        return index;
    }

    private int initEducation(int index) {
        if (profile != null && profile.isEducationSwitch() == 1) {
            if (profile.getEducation() == null) {
                profile.setEducation("");
            }
            if (profile.getEducation().isEmpty()) {
                tvEducation.setText(getString(R.string.STRID_066_008));
            } else {
                // Education is stored as a decimal index into educationItems, as with gender.
                tvEducation.setText(educationItems[Integer.valueOf(profile.getEducation())]);
            }

            index = 5;
        } else {
            rlEducation.setVisibility(View.GONE);
            llDivider5.setVisibility(View.GONE);
        }
        return index;
    }

    private int initMarriage(int index) {
        if (profile != null && profile.isMarriageSwitch() == 1) {
            if (profile.getMarriage() == null) {
                profile.setMarriage("");
            }
            if (profile.getMarriage().isEmpty()) {
                tvMarriage.setText(getString(R.string.STRID_066_008));
            } else {
                // Marriage is stored as a decimal index into marriageItems, as with gender.
                tvMarriage.setText(marriageItems[Integer.valueOf(profile.getMarriage())]);
            }
            index = 6;
        } else {
            rlMarriage.setVisibility(View.GONE);
            llDivider6.setVisibility(View.GONE);
        }
        return index;
    }

    /**
     * Company has no divider of its own, so its number 9 falls to the default branch of
     * hideDividerByLastIndex and hides nothing; the text is shown as stored.
     */
    private int initCompany(int index) {
        if (profile != null && (profile.isCompanySwitch() == 1)) {
            if (profile.getCompany() == null) {
                profile.setCompany("");
            }
            if (profile.getCompany().isEmpty()) {
                tvCompany.setText(getString(R.string.STRID_066_008));
            } else {
                tvCompany.setText(profile.getCompany());
            }
            index = 9;
        } else {
            rlCompany.setVisibility(View.GONE);
        }
        return index;
    }

    private void setHobby() {
        // Interests are stored as indices joined by ", ", e.g. "0, 3" becomes hobbyItem[0] + ", "
        // + hobbyItem[3]; each piece must be a plain decimal index, so the separator has to match
        // exactly.
        selectedHobbyList = new ArrayList<>(Arrays.asList(profile.getInterest().split(", ")));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedHobbyList.size(); i++) {
            builder.append(hobbyItem[Integer.valueOf(selectedHobbyList.get(i))]);
            // Adds the separator between items only, never after the last one.
            if (i != selectedHobbyList.size() - 1) {
                builder.append(", ");
            }
        }
        tvHobby.setText(builder.toString());
    }

    /**
     * Hides the divider under the row numbered index, the last one shown, so the list does not end
     * in a line; 9 (company) and 0 (no row shown) match no case.
     */
    private void hideDividerByLastIndex(int index) {
        switch (index) {
            case 1:
                llDivider1.setVisibility(View.GONE);
                break;
            case 2:
                llDivider2.setVisibility(View.GONE);
                break;
            case 3:
                llDivider3.setVisibility(View.GONE);
                break;
            case 4:
                llDivider4.setVisibility(View.GONE);
                break;
            case 5:
                llDivider5.setVisibility(View.GONE);
                break;
            case 6:
                llDivider6.setVisibility(View.GONE);
                break;
            case 7:
                llDivider7.setVisibility(View.GONE);
                break;
            case 8:
                llDivider8.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Opens HobbyActivity in friend mode with the parsed index list, but only when the profile has
     * interests; with none, a tap on the row does nothing.
     */
    private void startHobbyActivity() {
        Print.d(TAG, "interest : " + profile.getInterest());
        if ((profile.getInterest() != null) && (!profile.getInterest().isEmpty())) {
            Intent intent = new Intent(this, HobbyActivity.class);
            intent.putExtra("key_is_firend_activity", true);
            intent.putStringArrayListExtra("key_selected_content", (ArrayList) selectedHobbyList);
            startActivity(intent);
        }
    }

    /**
     * Builds a fresh alias editor on every open, prefilled with the current name or alias and a
     * live "n / 16" counter; editAlias and aliasCount always point at the newest dialog's views.
     */
    private void setAliasDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_set_alias, null);
        editAlias = (EditText) contentView.findViewById(R.id.edit_alias);
        aliasCount = (TextView) contentView.findViewById(R.id.alias_count);
        editAlias.setText(Util.getNameOrAlias(profile.getPid(), Util.getCurrentProfileId()));
        aliasCount.setText(editAlias.length() + " / " + "16");

        editAlias.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Before a change this shows the old length; onTextChanged then overwrites it with
                // the new length.
                aliasCount.setText(editAlias.length() + " / " + "16");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                aliasCount.setText(charSequence.length() + " / " + "16");
                String result = charSequence.toString();
                if (result.length() > 0) {
                    // The whole text must consist of characters other than backslash, double
                    // quote, single quote, < and >; one such character sets the error, e.g. "a<b"
                    // fails and "ab" passes. Empty text clears the error, so an alias can be
                    // cleared.
                    if (!charSequence.toString().matches("[^\\\\\"\\'\\<\\>]+$")) {
                        editAlias.setError(getString(R.string.STRID_024_015));
                    } else {
                        editAlias.setError(null);
                    }
                } else {
                    editAlias.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.STRID_055_040));
        builder.setView(contentView);
        builder.setPositiveButton(getString(R.string.STRID_000_008), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Saving is skipped while the field shows an error, though the dialog still closes
                // because this is a standard positive button.
                if (TextUtils.isEmpty(editAlias.getError())) {
                    String editString = editAlias.getText().toString();
                    FriendSetting friendSetting = NIMFriendManager.getInstance().getFriendSettingDao().getFriendSetting(Util.getCurrentProfileId(), profile.getPid());
                    friendSetting.setAlias(editString);
                    // Sends the update, flags the friend list as changed and shows progress, which
                    // handleMessage hides when the MSG_SET_FRIEND_ALIAS_WHAT result arrives; the
                    // row text is set now, without waiting for that result.
                    NIMFriendManager.getInstance().requestSetFriend(friendSetting);
                    NIMFriendManager.getInstance().setFriendListChange(true);
                    showProDlg(getString(R.string.STRID_000_047));
                    if (TextUtils.isEmpty(editString)) {
                        tvAlias.setText(getString(R.string.STRID_066_008));
                    } else {
                        tvAlias.setText(editString);
                    }
                }
            }
        });

        builder.show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (isFinishing()) {
            return false;
        }
        Bundle data = msg.getData();
        String resultCode = data.getString("key.request.code");
        switch (msg.what) {
            case NIMFriendUiMessage.MSG_SET_FRIEND_ALIAS_WHAT: {
                Print.d("aliasChangeResponse:", resultCode);
                // Success just hides the progress; only the three listed failure codes also show
                // the raw code in an error dialog, and any other code leaves the progress dialog
                // up.
                if (resultCode.equals("SetFriend.Success")) {
                    hideProDlg();
                } else if (resultCode.equals("SetFriend.Denied") || resultCode.equals("Connection Failed") || resultCode.equals("SetFriend.FriendNotFound")) {
                    hideProDlg();
                    showErrorAlertDialog(getString(R.string.STRID_999_100), resultCode, null);
                }
            }
            break;
            // Block result: clears the progress dialog and leaves this screen for the contacts
            // view, since the friend's local data is being removed.
            case NIMFriendUiMessage.MSG_BLOCK_FRIEND_WHAT: {
                Log.e("UI Event Callbac", "BLOCK FRIEND");
                hideProDlg();
                navigateToMainActivity();
            }
            break;
        }
        return false;
    }

    /**
     * Opens MainActivity with the contact navigation action and the current profile id under
     * "key.navi.profile.id".
     */
    private void navigateToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONTACT);
        intent.putExtra("key.navi.profile.id", Util.getCurrentProfileId());
        startActivity(intent);
    }

    private void requestDeleteFriend() {
        // Called from the block confirmation just before the progress dialog is shown.
        requestJson();
        requestdeleteHttp();
    }

    /**
     * Builds the nested request body: the outer token and user id, then type "PFL" with client id,
     * tag and current pid, then the command "DeleteFriend" targeting this profile with block set
     * to true. The JSON is stored in a field that requestdeleteHttp then sends, so the two calls
     * must run in this order.
     */
    private void requestJson() {
        deleteFriendRequest fRequest = new deleteFriendRequest();
        deleteFriendRequest.ReqBean rBean = new deleteFriendRequest.ReqBean();
        deleteFriendRequest.ReqBean.ValueBeanX vBeanX = new deleteFriendRequest.ReqBean.ValueBeanX();
        deleteFriendRequest.ReqBean.ValueBeanX.CmdBean cmdBean = new deleteFriendRequest.ReqBean.ValueBeanX.CmdBean();
        deleteFriendRequest.ReqBean.ValueBeanX.CmdBean.ValueBean vBean = new deleteFriendRequest.ReqBean.ValueBeanX.CmdBean.ValueBean();

        fRequest.setReq(rBean);
        // Token and user id come from the app config, defaulting to empty strings when absent.
        fRequest.setTok(Freepp.getConfig().getString("key.token", ""));
        fRequest.setUid(Freepp.getConfig().getString("key.user.id", ""));

        rBean.setType("PFL");
        rBean.setValue(vBeanX);

        vBeanX.setCid(Util.getClientID(Freepp.context));
        vBeanX.setTag(generateNextTag());
        vBeanX.setPid(Util.getCurrentProfileId());
        vBeanX.setCmd(cmdBean);

        cmdBean.setType("DeleteFriend");
        cmdBean.setValue(vBean);

        vBean.setBlock(true);
        vBean.setPid(profile.getPid());

        deletebeanJson = new Gson().toJson(fRequest);
    }

    private void requestdeleteHttp() {
        // Posts to the root request URL after Freepp's force-HTTP conversion, tagged with this
        // activity so OkGo can cancel it by that tag; every callback path hides the progress
        // dialog.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(deletebeanJson)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        hideProDlg();
                        deleteFriendResponse deleteFriend = new Gson().fromJson(response.body(), deleteFriendResponse.class);
                        // A reply without rlt counts as failure, the same as a non-success type:
                        // short toast and a file log entry.
                        if (deleteFriend.getRsp().getValue().getRlt() != null) {
                            String DeleteFriendAction = deleteFriend.getRsp().getValue().getRlt().getType();
                            if ("DeleteFriend.Success".equals(DeleteFriendAction)) {
                                // On success the friend setting is read before deleteFriendData
                                // removes it and is moved to the block list; MSG_BLOCK_FRIEND_WHAT
                                // is raised, the what-code handleMessage answers by going to
                                // contacts; then the friend's data and all their moments are
                                // deleted and the server friend and black lists are marked
                                // changed.
                                FriendSetting friendSetting = (FriendSetting) NIMFriendManager.getInstance().getCurrentFriendSettings(Util.getCurrentProfileId()).get(profile.getPid());
                                NIMFriendManager.getInstance().modifyBlackSetting(friendSetting);
                                NIMFriendManager.getInstance().setIsServerBlackListChange(true);
                                NIMFriendManager.getInstance().createSyncResultBundleAndNotify(NIMFriendUiMessage.MSG_BLOCK_FRIEND_WHAT, DeleteFriendAction);
                                NIMFriendManager.getInstance().deleteFriendData(Util.getCurrentProfileId(), profile.getPid());
                                MomentsManager.getInstance().deleteAllMomentsByAuthorId(profile.getPid());
                                NIMFriendManager.getInstance().setIsServerFriendListChange(Util.getCurrentProfileId(), true);
                                NIMFriendManager.getInstance().setIsServerBlackListChange(true);
                            } else {
                                hideProDlg();
                                Toast.makeText(FriendMoreInfoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                                FileLog.log(TAG, "DeleteFriend异常:  " + response.getException());
                            }
                        } else {
                            hideProDlg();
                            Toast.makeText(FriendMoreInfoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "DeleteFriend异常2:  " + response.getException());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Network or HTTP failure: hides the progress dialog, shows a short toast
                        // and logs the exception to file.
                        hideProDlg();
                        Toast.makeText(FriendMoreInfoActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "DeleteFriend失败:  " + response.getException());
                    }
                });
    }

}
