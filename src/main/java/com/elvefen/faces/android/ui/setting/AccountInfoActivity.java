/*
 * Shows the signed-in user's account details and lets the user edit the profile fields: country,
 * gender, birthday, hobbies, education, marriage and company. On creation it fetches the user
 * settings and then the identity list from the server, matching each reply to the request this
 * screen sent. It falls back to locally stored identities when offline or when a request fails.
 * Edits are held in a private copy of the account. Pressing back, the back arrow or the hint link
 * posts that copy to the server as JSON. Only after the reply does the screen close, or move on to
 * the public-settings screen.
 */
package com.elvefen.faces.android.ui.setting;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppsdk.util.DeviceUtil;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.UserSettingRequest;
import com.elvefen.faces.android.bean.UserSettingResponse;
import com.elvefen.faces.android.entity.nim.Identity;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.GetIdentityList;
import com.elvefen.faces.android.http.command.GetUserSetting;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.me.MeEditPublicSettingActivity;
import com.elvefen.faces.android.ui.reg.CCodeInsideActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers itself with the shared HTTP callback manager to receive command replies.
 * It is also the click listener for every editable row.
 */
public class AccountInfoActivity extends BaseActivity implements NIMHttpUICallbackListener, View.OnClickListener {

    private static final String TAG = AccountInfoActivity.class.getSimpleName();

    private TextView tvPhone;
    private TextView tvEmail;
    private TextView tvPassword;
    private TextView tvCountry;
    private TextView tvGender;
    private TextView tvBirthday;
    private TextView tvHobby;
    private TextView tvEducation;
    private TextView tvMarriage;
    private TextView tvCompany;

    /**
     * Working copy of the current account. All edits change this object, and it is the only source
     * the save request reads from.
     */
    private NIMAccount nimAccount;
    /**
     * Identity strings shown in the phone and email rows, filled from the server identity list or
     * from locally stored identities.
     */
    private String email, phone;
    /**
     * Email identity passed to the verification screen. Once setDefaultData or setIdentity has run
     * it is non-null, because an empty Identity is put in place when none is found.
     */
    private Identity currentIdentity;

    /**
     * Tells the one shared single-choice listener which field the open dialog edits. It must be
     * set before showSingleChoiceDialog is called.
     */
    private Status status;
    private String[] genderItems;
    private String[] educationItems;
    private String[] marriageItems;
    /**
     * Indexes into the matching string arrays. They are also the preselected item when a dialog
     * opens, and are stored in the account as decimal strings.
     */
    private int genderSelection;
    private int educationSelection;
    private int marriageSelection;

    /**
     * Request codes that onActivityResult uses to tell the returning screens apart.
     */
    public static final int REQ_CODE_SELECT_COUNTRY
            = 1;
    public static final int REQ_CODE_SELECT_HOBBY
            = 2;
    public static final int REQ_CODE_VERIFY_EMAIL
            = 3;

    /**
     * Two-letter country code returned by the country picker. It stays empty until a country is
     * picked, so checkCountry leaves the locale unchanged until then.
     */
    private String twoLetterName = "";
    private String countryName;
    /**
     * Selected hobbies as index strings into the INTEREST array, for example ["2", "5"]. The list
     * is sent to and received back from the hobby screen.
     */
    private List<String> selectedHobbyList;
    /**
     * Date the date picker opens on, with a 1-based month.
     */
    private Date date;
    /**
     * Tag of the last command pushed through CommandManager. callBackUIListener ignores replies
     * whose tag differs from it.
     */
    private int currentRequestId;
    /**
     * Settings map last built for saving or received from the server. It is kept in a field so the
     * success path writes the same values into the local account.
     */
    private Map map;
    /**
     * Set by the hint link before saving. The onBackPressed call that follows the save reply then
     * opens the public-settings screen instead of closing this one.
     */
    private boolean jumpToPublicSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        // The listener is registered before any command is pushed, so no reply can arrive before
        // this activity is listening.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        findViews();
        getDefaultArrayData();

        // With the config flag at 1, the settings fetch is skipped and only the identity list is
        // loaded. Otherwise the settings fetch runs first and its success handler goes on to fetch
        // the identity list.
        if (Freepp.getConfig().getInt("key.update.account.properties", 0) == 1) {
            getIdentityList();
        } else {
            getUserSetting();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the manager stops delivering replies to this activity once it is
        // destroyed.
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    /**
     * Dispatches command replies to the handler for their command type. A reply is dropped when it
     * is null, when it has no result, or when its tag is not the one this screen last pushed, so
     * replies meant for other screens are ignored.
     */
    public void callBackUIListener(NIMReqResponse response) {
        if (response == null) {
            return;
        }

        if (currentRequestId != response.getTag()) {
            return;
        }

        // The request id carries the command type as a numeric string. A non-numeric value would
        // throw NumberFormatException here.
        int actCommand = Integer.valueOf(response.getRequestId());

        if (response.getResult() == null) {
            return;
        }

        String resultType = response.getResult().getType();

        Print.d(TAG, "tag : " + response.getTag());

        switch (actCommand) {
            // Get user setting response
            case HttpUiMessage.TYPE_GET_USER_SETTING:
                handleGetUserSettingResult(resultType, response);
                break;

            // Get identity list response
            case HttpUiMessage.TYPE_GET_IDENTITY_LIST:
                handleGetIdentityListResult(resultType, response);
                break;

            // Set user setting response
            case HttpUiMessage.TYPE_SET_USER_SETTING:
                handleSetUserSettingResult(resultType, response);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {

            case R.id.ivBack:
                // The back arrow saves rather than closes. The activity leaves only after the save
                // reply, or after the offline alert.
                setUserSetting();
                break;

            case R.id.rl_password_info:
                intent = new Intent(AccountInfoActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_email_info:
                intent = new Intent(AccountInfoActivity.this, VerifyEmailActivity.class);
                // Hands the current email identity to the verification screen. It may be the empty
                // placeholder when the account has no email.
                intent.putExtra("key_verify_content", currentIdentity);
                startActivityForResult(intent, REQ_CODE_VERIFY_EMAIL);
                break;

            case R.id.rl_country_info:
                intent = new Intent(this, CCodeInsideActivity.class);
                intent.putExtra("color", ThemeUtils.getColorByIndex());
                startActivityForResult(intent, REQ_CODE_SELECT_COUNTRY);
                break;

            case R.id.rl_gender_info:
                status = Status.GENDER;
                showSingleChoiceDialog(getResources().getString(R.string.STRID_066_009), genderItems, genderSelection);
                break;

            case R.id.rl_education_info:
                status = Status.EDUCATION;
                showSingleChoiceDialog(getResources().getString(R.string.STRID_066_010), educationItems, educationSelection);
                break;

            case R.id.rl_marriage_info:
                status = Status.MARRIAGE;
                showSingleChoiceDialog(getResources().getString(R.string.STRID_066_011), marriageItems, marriageSelection);
                break;

            case R.id.rl_hobby_info:
                intent = new Intent(this, HobbyActivity.class);
                intent.putExtra("key_is_firend_activity", false);
                // The cast works because selectedHobbyList is only ever assigned ArrayList
                // instances: in setHobby, and from getStringArrayListExtra. It stays null until a
                // non-empty interest has been parsed.
                intent.putStringArrayListExtra("key_selected_content", (ArrayList<String>) selectedHobbyList);
                startActivityForResult(intent, REQ_CODE_SELECT_HOBBY);
                break;

            case R.id.rl_birthday_info:
                showDatePickerDialog();
                break;

            case R.id.rl_company_info:
                // Opens the text dialog in company mode, seeded with the current company text.
                showInputDialog(getResources().getString(R.string.STRID_066_014), nimAccount.getCompany(), false);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is routed through the save, the same as the back arrow. Returning
        // true stops the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setUserSetting();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before the new screen starts, so the next back press closes this
        // activity normally.
        if (jumpToPublicSettings) {
            jumpToPublicSettings = false;
            Intent intent = new Intent(AccountInfoActivity.this, MeEditPublicSettingActivity.class);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the email verification can still leave local identities changed, so only that
        // request code reloads them and refreshes the rows. A cancelled country or hobby pick
        // changes nothing.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQ_CODE_VERIFY_EMAIL) {
                hadIdentity();
                setDefaultData();
            }
            return;
        }

        switch (requestCode) {
            case REQ_CODE_SELECT_COUNTRY:
                twoLetterName = data.getStringExtra("key_two_letter_ccode");
                countryName = data.getStringExtra("key_country_name");
                Print.d(TAG, "twoLetter : " + twoLetterName + " countryName : " + countryName);
                tvCountry.setText(countryName);
                // The picked code is copied into the working account only if it is non-empty and
                // differs from the current locale.
                checkCountry();
                break;

            case REQ_CODE_SELECT_HOBBY:
                selectedHobbyList = data.getStringArrayListExtra("key_selected_content");
                setHobbyFromHobbyActivity();
                break;

            case REQ_CODE_VERIFY_EMAIL:
                // After a successful verification, the identity list is fetched again to show the
                // new verified state.
                getIdentityList();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void findViews() {
        // Title bar
        RelativeLayout rl_title_bar = findViewById(R.id.rl_title_bar);
        rl_title_bar.setBackgroundColor(ThemeUtils.getColorByIndex());

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);

        tvPhone = findViewById(R.id.tv_phone_info);

        RelativeLayout rl_email_info = findViewById(R.id.rl_email_info);
        tvEmail = findViewById(R.id.tv_email_info);
        rl_email_info.setOnClickListener(this);

        //Password
        RelativeLayout rl_password_info = findViewById(R.id.rl_password_info);
        tvPassword = findViewById(R.id.tv_password_info);
        rl_password_info.setOnClickListener(this);

        // Accounts signed in through a third-party login have no phone, email or password to
        // manage here. Those rows and their dividers are hidden.
        if (NIMAccountManager.isGoogleAccount() || NIMAccountManager.isQQAccount() || NIMAccountManager.isWeChatAccount()
                || NIMAccountManager.isFbAccount()) {
            findViewById(R.id.underline_phone).setVisibility(View.GONE);
            findViewById(R.id.underline_email).setVisibility(View.GONE);
            findViewById(R.id.rl_phone_info).setVisibility(View.GONE);
            rl_email_info.setVisibility(View.GONE);
            rl_password_info.setVisibility(View.GONE);
        }

        //Country
        RelativeLayout rl_country_info = findViewById(R.id.rl_country_info);
        tvCountry = findViewById(R.id.tv_country_info);
        rl_country_info.setOnClickListener(this);

        //Gender
        RelativeLayout rl_gender_info = findViewById(R.id.rl_gender_info);
        tvGender = findViewById(R.id.tv_gender_info);
        rl_gender_info.setOnClickListener(this);

        //Birthday
        RelativeLayout rl_birthday_info = findViewById(R.id.rl_birthday_info);
        tvBirthday = findViewById(R.id.tv_birthday_info);
        rl_birthday_info.setOnClickListener(this);

        //Hobby
        RelativeLayout rl_hobby_info = findViewById(R.id.rl_hobby_info);
        tvHobby = findViewById(R.id.tv_hobby_info);
        rl_hobby_info.setOnClickListener(this);

        //Education
        RelativeLayout rl_education_info = findViewById(R.id.rl_education_info);
        tvEducation = findViewById(R.id.tv_education_info);
        rl_education_info.setOnClickListener(this);

        //Marriage
        RelativeLayout rl_marriage_info = findViewById(R.id.rl_marriage_info);
        tvMarriage = findViewById(R.id.tv_marriage_info);
        rl_marriage_info.setOnClickListener(this);

        //Company
        RelativeLayout rl_company_info = findViewById(R.id.rl_company_info);
        tvCompany = findViewById(R.id.tv_company_info);
        rl_company_info.setOnClickListener(this);

        TextView tv = findViewById(R.id.hint_text);

        String hint_text = getString(R.string.STRID_000_063);
        String linkText = getString(R.string.STRID_030_004);

        // Tapping the link saves first and sets the jump flag, so the public-settings screen opens
        // only after the save reply.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                jumpToPublicSettings = true;
                setUserSetting();
            }
        };

        SpannableString ss = new SpannableString(hint_text);

        // Styles only the first occurrence of the link text inside the hint. If a translation does
        // not contain the link text, plain unstyled text is shown instead.
        int index = hint_text.indexOf(linkText);
        int index2 = index + linkText.length();

        if (index != -1) {
            ss.setSpan(clickableSpan, index, index2, 0);
            ss.setSpan(new UnderlineSpan(), index, index2, 0);
            ss.setSpan(new StyleSpan(Typeface.BOLD), index, index2, 0);
            ss.setSpan(new ForegroundColorSpan(ThemeUtils.getColorByIndex()), index, index2, 0);
            // LinkMovementMethod is required for the ClickableSpan to receive taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(ss);
        } else {
            tv.setText(hint_text);
        }
    }

    private void getDefaultArrayData() {
        genderItems = getResources().getStringArray(R.array.GENDER);
        educationItems = getResources().getStringArray(R.array.EDUCATION);
        marriageItems = getResources().getStringArray(R.array.MARRIAGE);
        // NONE means no single-choice dialog is open, so the shared listener's switch matches no
        // field.
        status = Status.NONE;
    }

    /**
     * Rebuilds the phone and email from the identities the account manager holds. Any identity
     * containing "@" counts as email and becomes currentIdentity, and every other identity counts
     * as phone. With several of one kind, the last in the map's iteration order wins. The method
     * returns whether an email identity was found; if none was, it installs an empty Identity so
     * later code can dereference it.
     */
    private boolean hadIdentity() {
        Map<String, Identity> identityMap = NIMAccountManager.getInstance().getAllIdentities();

        for (Map.Entry<String, Identity> entry: identityMap.entrySet()) {
            Identity identity = entry.getValue();
            if (identity.getIdentity().contains("@")) {
                email = identity.getIdentity();
                currentIdentity = identity;
            } else {
                phone = identity.getIdentity();
            }
        }

        if (currentIdentity != null) {
            return true;
        } else {
            currentIdentity = new Identity("", 0);
            return false;
        }
    }


    private void checkDbIdentityAndSetDefaultData() {
        hadIdentity();
        setDefaultData();
    }

    private void hideProgressAndSetDefaultData() {
        hideProDlg();
        setDefaultData();
    }

    private void setDefaultData() {

        NIMAccount currentAccount = NIMAccountManager.getInstance().getCurrentAccount();

        // The account is copied only on the first call. Later refreshes, such as after verifying
        // an email, keep the user's unsaved edits.
        if (nimAccount == null) {
            nimAccount = new NIMAccount(currentAccount.getUid(), currentAccount.getPassword(), currentAccount.getProfileId(), currentAccount.getAllProfileId(), currentAccount.getIdentity(), currentAccount.getGender(), currentAccount.getBirthday(), currentAccount.getInterest(), currentAccount.getEducation(), currentAccount.getLocale(), currentAccount.getMarriage(), currentAccount.getCompany());
        }

        Print.d(TAG, "current account : " + nimAccount.toString());

        if (!TextUtils.isEmpty(phone)) {
            // Stored numbers may lack the country-code plus sign. For example "15551234" is shown
            // as "+15551234".
            if (!phone.startsWith("+")) {
                phone = String.format("+%s", phone);
            }
        }

        // Phone
        tvPhone.setText(phone);
        // Email
        setIdentity();

        Print.d(TAG, "currentidentity : " + currentIdentity.toString());

        // Country
        tvCountry.setText(CCodeUtil.getCountryName(nimAccount.getLocale()));

        // Gender
        if (TextUtils.isEmpty(nimAccount.getGender())) {
            tvGender.setText(getString(R.string.STRID_066_008));
        } else {
            // Gender, education and marriage are stored as array indexes. A stored "1" shows
            // genderItems[1]. An empty value shows the shared not-set text and keeps the previous
            // selection index.
            genderSelection = Integer.valueOf(nimAccount.getGender());
            tvGender.setText(genderItems[genderSelection]);
        }

        // Birthday
        if (nimAccount.getBirthday().equals("未填") || nimAccount.getBirthday().equals("Unfilled")) {
            nimAccount.setBirthday("");
            tvBirthday.setText("");
        } else {
            tvBirthday.setText(nimAccount.getBirthday());
        }

        // Hobby
        setHobby();

        // Education
        if (TextUtils.isEmpty(nimAccount.getEducation())) {
            tvEducation.setText(getString(R.string.STRID_066_008));
        } else {
            educationSelection = Integer.valueOf(nimAccount.getEducation());
            tvEducation.setText(educationItems[educationSelection]);
        }

        // Marriage
        if (TextUtils.isEmpty(nimAccount.getMarriage())) {
            tvMarriage.setText(getString(R.string.STRID_066_008));
        } else {
            marriageSelection = Integer.valueOf(nimAccount.getMarriage());
            tvMarriage.setText(marriageItems[marriageSelection]);
        }

        // Company
        if (nimAccount.getCompany().equals("未填") || nimAccount.getCompany().equals("Unfilled")) {
            nimAccount.setCompany("");
            tvCompany.setText("");
        } else {
            tvCompany.setText(nimAccount.getCompany());
        }
    }

    /**
     * Shows only the verification state, not the address: one string when isVerified is 1, another
     * otherwise. An empty identity leaves the email row unchanged.
     */
    private void setIdentity() {
        if (currentIdentity == null) {
            currentIdentity = new Identity("", 0);
            return;
        } else if (!currentIdentity.getIdentity().isEmpty()) {
            tvEmail.setText(currentIdentity.getIsVerified() == 1 ? getString(R.string.STRID_066_016) : getString(R.string.STRID_066_017));
        }
    }

    /**
     * Interest is stored as comma-and-space separated indexes into the INTEREST array. "2, 5"
     * becomes selectedHobbyList ["2", "5"] and displays as items[2] + ", " + items[5]. Null, empty
     * or placeholder values leave the list as it was and show an empty row.
     */
    private void setHobby() {
        String[] items = getResources().getStringArray(R.array.INTEREST);
        StringBuilder stringBuilder = new StringBuilder();

        if (nimAccount.getInterest() != null && !nimAccount.getInterest().isEmpty() && !nimAccount.getInterest().equals("未填") && !nimAccount.getInterest().equals("Unfilled")) {
            selectedHobbyList = new ArrayList<>(Arrays.asList(nimAccount.getInterest().split(", ")));

            for (int i = 0 ; i < selectedHobbyList.size() ; i++) {
                stringBuilder.append(items[Integer.valueOf(selectedHobbyList.get(i))]);
                if (i != selectedHobbyList.size()-1) {
                    stringBuilder.append(", ");
                }
            }
        }
        tvHobby.setText(stringBuilder.toString());
    }

    /**
     * Rebuilds both the display text and the stored interest string from the list returned by the
     * hobby screen. ["2", "5"] shows items[2], items[5] and stores "2, 5". The list must not be
     * null, and each entry must parse as an index within the INTEREST array.
     */
    private void setHobbyFromHobbyActivity() {
        String[] items = getResources().getStringArray(R.array.INTEREST);
        StringBuilder stringBuilder = new StringBuilder();

        StringBuilder sb = new StringBuilder();

        for (int i = 0 ; i < selectedHobbyList.size() ; i++) {
            stringBuilder.append(items[Integer.valueOf(selectedHobbyList.get(i))]);
            sb.append(Integer.valueOf(selectedHobbyList.get(i)));
            if (i != selectedHobbyList.size()-1) {
                stringBuilder.append(", ");
                sb.append(", ");
            }
        }

        tvHobby.setText(stringBuilder.toString());

        nimAccount.setInterest(sb.toString());
    }

    /**
     * The picker month is 0-based, so one is added, and month and day are zero-padded.
     * setBirthday(1990, 4, 7) stores "1990-05-07", which showDatePickerDialog can split back
     * apart.
     */
    private void setBirthday(int year, int monthOfYear, int dayOfMonth) {
        Print.d(TAG, "monthOfYear : " + monthOfYear);
        String monthOfYearString = (monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : String.valueOf(monthOfYear + 1);
        String dayString = dayOfMonth < 10 ? ("0" + dayOfMonth) : String.valueOf(dayOfMonth);

        StringBuilder sb = new StringBuilder();
        sb.append(year).append("-").append(monthOfYearString).append("-").append(dayString);

        nimAccount.setBirthday(sb.toString());
        tvBirthday.setText(sb.toString());
    }

    private void showSaveOrCancelDialog() {
        showAlertDialogWithOKAndCancel(getString(R.string.STRID_998_004), getString(R.string.STRID_066_019), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setUserSetting();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void showDatePickerDialog() {
        // A stored birthday is read as year-month-day split on "-". Each part must parse as an
        // integer, and there must be at least three parts.
        if (!nimAccount.getBirthday().isEmpty() && nimAccount.getBirthday().contains("-")) {
            String[] strArray = nimAccount.getBirthday().split("-");
            date = new Date(Integer.parseInt(strArray[0]), Integer.parseInt(strArray[1]), Integer.parseInt(strArray[2]));
        } else {
            Calendar calendar = Calendar.getInstance();
            // Date keeps a 1-based month, like the stored birthday
            date = new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        }

        Print.d(TAG, "nimAccount.getBirthday() : " + nimAccount.getBirthday());

        DatePickerDialog datePickerDialog;

        // Only the dialog style differs by SDK level. Both branches start on the same date,
        // converted back to a 0-based month: "1990-05-07" opens on year 1990, month 4, day 7.
        if (DeviceUtil.getDeviceSdkInt() >= 21) {
            datePickerDialog = new DatePickerDialog(this, R.style.AppCompatDatePickerDialogStyle, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Only a visible picker applies the date. This guards against a set callback
                    // that arrives after the picker is no longer shown.
                    if (datePicker.isShown()) {
                        setBirthday(year, month, day);
                    }
                }
            }, date.getYear(), date.getMonth() - 1, date.getDay());
        } else {
            datePickerDialog = new DatePickerDialog(this, R.style.AppCompatDatePickerDialogStyleNoBackground, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    if (datePicker.isShown()) {
                        setBirthday(year, month, day);
                    }
                }
            }, date.getYear(), date.getMonth() - 1, date.getDay());
        }

        datePickerDialog.setCancelable(true);
        datePickerDialog.show();
    }

    /**
     * One listener serves all three fields. The status field picks which array, selection index
     * and account field a tap updates. A tapped index outside the current array is ignored, and
     * the dialog is dismissed in every case.
     */
    private void showSingleChoiceDialog(String title, String[] items, int sel) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, DialogFactory.getDialogStyle(this));
        alertDialogBuilder.setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (status) {
                    case GENDER:
                        if (which >= genderItems.length)
                            break;
                        genderSelection = which;
                        tvGender.setText(genderItems[genderSelection]);
                        nimAccount.setGender(String.valueOf(genderSelection));
                        break;
                    case EDUCATION:
                        if (which >= educationItems.length)
                            break;
                        educationSelection = which;
                        tvEducation.setText(educationItems[educationSelection]);
                        nimAccount.setEducation(String.valueOf(educationSelection));
                        break;
                    case MARRIAGE:
                        if (which >= marriageItems.length)
                            break;
                        marriageSelection = which;
                        tvMarriage.setText(marriageItems[marriageSelection]);
                        nimAccount.setMarriage(String.valueOf(marriageSelection));
                        break;
                }
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.STRID_000_002), null);
        alertDialogBuilder.setTitle(title);

        alertDialogBuilder.show();
    }

    private void showInputDialog(String dialogTitle, String content, boolean isEmail) {
        AlertDialog dialog = DialogFactory.createAlertDialog(this);
        dialog.setTitle(dialogTitle);
        View view = getLayoutInflater().inflate(R.layout.dialog_me_edit_profile_name, null);
        dialog.setView(view);

        final EditText etContent = view.findViewById(R.id.et_content);
        etContent.setHint(R.string.STRID_066_008);

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The pattern only matches text with none of backslash, double quote, single
                // quote, less-than or greater-than. Any such character sets the field error;
                // clearing the text also clears it.
                if (s.toString().length() > 0 && !s.toString().matches("[^\\\\\"\\'\\<\\>]+$"))
                    etContent.setError("It can not support \\, \", <, >, and ' characters.");
                else
                    etContent.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etContent.requestFocus();
        etContent.setText(content);
        // Posting to the view's queue runs showSoftInput after the dialog has laid out the field.
        // This brings up the keyboard whenever focus changes.
        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etContent.post(new Runnable() {
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.STRID_000_008), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Print.d(TAG, "content : " + etContent.getText().toString());

                // In email mode the address is kept only when there is no field error, the text is
                // non-empty and Util accepts it. It is then shown as unverified. Otherwise a toast
                // is shown and nothing changes. Company mode stores the typed text directly.
                if (isEmail) {
                    if (etContent.getError() == null && !TextUtils.isEmpty(etContent.getText())) {
                        if (Util.isEmailValid(etContent.getText().toString())) {
                            tvEmail.setText(getString(R.string.STRID_066_017));
                            currentIdentity.setIdentity(etContent.getText().toString());
                            currentIdentity.setIsVerified(0);
                        } else {
                            Print.toast(getString(R.string.STRID_066_018));
                        }
                    } else {
                        Print.toast(getString(R.string.STRID_066_018));
                    }
                } else {
                    nimAccount.setCompany(etContent.getText().toString());
                    tvCompany.setText(etContent.getText().toString());
                }
                dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.STRID_000_002), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
        etContent.performClick();
    }

    /**
     * The progress dialog is shown first in both branches. The reply handler or the offline
     * fallback hides it. Offline, the screen is filled from local data.
     */
    private void getUserSetting() {
        showProDlg(null, null);
        if (HttpUtil.isInternetAvailable()) {
            currentRequestId = CommandManager.getInstance().pushCommand(new GetUserSetting());
        } else {
            hideProgressAndSetDefaultData();
        }
    }

    /**
     * Builds the settings map from the working account and posts it. The map is kept so the
     * success path can write the same values locally. Offline, an alert is shown and closing it
     * finishes the activity without saving.
     */
    private void setUserSetting() {
        showProDlg(getString(R.string.STRID_998_004), null);

        if (HttpUtil.isInternetAvailable()) {
            map = Util.generateUserSettingMap(nimAccount.getGender(),
                    nimAccount.getBirthday(),
                    nimAccount.getInterest(),
                    nimAccount.getEducation(),
                    nimAccount.getLocale(),
                    nimAccount.getMarriage(),
                    nimAccount.getCompany());

            Print.d(TAG, "Modified account : " + nimAccount.toString());

            RequestSetUserSetting(map);
        } else {
            showAlertDialogWithOK(getString(R.string.STRID_065_002), getString(R.string.STRID_066_022), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    private void getIdentityList() {
        showProDlg(null, null);

        if (HttpUtil.isInternetAvailable()) {
            // Stores the returned tag so only this command's reply passes the filter in
            // callBackUIListener.
            currentRequestId = CommandManager.getInstance().pushCommand(new GetIdentityList(2, 0));
        } else {
            hideProgressAndSetDefaultData();
        }
    }

    private void checkCountry() {
        if (!TextUtils.isEmpty(twoLetterName) && !twoLetterName.equals(nimAccount.getLocale())) {
            nimAccount.setLocale(twoLetterName);
        }

        // A null locale is normalized to an empty string, so the save request always carries a
        // string.
        if (nimAccount.getLocale() == null) {
            nimAccount.setLocale("");
        }
    }

    /**
     * Both success and failure end with onBackPressed. A server failure first shows the result
     * type in an alert; an exception reports it through HttpUtil.
     */
    private void handleSetUserSettingResult(String resultType, NIMReqResponse response) {
        try {
            hideProDlg();

            if (resultType.equals("SetUserSetting.Success")) {

                NIMAccountManager.getInstance().updateUserProperties(map);
            } else {

                showAlertDialogWithOK(getString(R.string.STRID_998_004), resultType, null);
            }
            onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(response.getResult(), "SetUserSetting");
            onBackPressed();
        }
    }

    private void handleGetUserSettingResult(String resultType, NIMReqResponse response) {
        try {
            hideProDlg();

            // Every field is read from the "setting" object. A missing key throws JSONException,
            // and the catch block then fills the screen from local data.
            if (resultType.equals("GetUserSetting.Success")) {

                JSONObject resultJSON = new JSONObject(response.getResult().getValue());

                String gender = resultJSON.getJSONObject("setting").getString("gender");
                String birthday = resultJSON.getJSONObject("setting").getString("birthday");
                String interest = resultJSON.getJSONObject("setting").getString("interest");
                String education = resultJSON.getJSONObject("setting").getString("education");
                String locale = resultJSON.getJSONObject("setting").getString("locale");
                String marriage = resultJSON.getJSONObject("setting").getString("marriage");
                String company = resultJSON.getJSONObject("setting").getString("company");

                Print.d(TAG, "gender : " + gender +
                        " birthday : " + birthday +
                        " interest : " + interest +
                        " education : " + education +
                        " locale : " + locale +
                        " marriage : " + marriage +
                        " company " + company);

                map = Util.generateUserSettingMap(gender, birthday, interest, education, locale, marriage, company);

                // The server values are stored through the account manager before the identity
                // list is fetched. setDefaultData later builds the screen from the manager's
                // current account.
                NIMAccountManager.getInstance().updateUserProperties(map);

                getIdentityList();
            } else {
                checkDbIdentityAndSetDefaultData();
                showAlertDialogWithOK(getString(R.string.STRID_998_012), resultType, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkDbIdentityAndSetDefaultData();
            HttpUtil.showError(response.getResult(), "GetUserSetting");
        }
    }

    private void handleGetIdentityListResult(String resultType, NIMReqResponse response) {
        try {
            hideProDlg();

            // Each entry holds an "id" object with the identity string and type, plus a "verified"
            // flag stored as 1 or 0. Email and mobile identities are kept and added to the account
            // manager. Other types are skipped.
            if (resultType.equals("GetIdentityList.Success")) {

                JSONObject resultJSON = new JSONObject(response.getResult().getValue());
                JSONArray identityArray = resultJSON.getJSONArray("ids");

                for (int i = 0; i < identityArray.length(); i++) {
                    String id = identityArray.getJSONObject(i).getJSONObject("id").getString("id");
                    String type = identityArray.getJSONObject(i).getJSONObject("id").getString("type");
                    boolean isVerified = identityArray.getJSONObject(i).getBoolean("verified");
                    Identity identity = new Identity(id, isVerified ? 1 : 0);
                    if ("email".equals(type)) {
                        email = identity.getIdentity();
                        currentIdentity = identity;
                        NIMAccountManager.getInstance().addIdentity(identity);
                    } else if ("mobile".equals(type)) {
                        phone = identity.getIdentity();
                        NIMAccountManager.getInstance().addIdentity(identity);
                    }
                }
            } else {

                showAlertDialogWithOK(getString(R.string.STRID_998_013), resultType, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(response.getResult(), "GetIdentityList");
        }
        // This runs after success, failure and exceptions alike. If no email came back, the
        // locally stored identities are used before the rows are refreshed.
        if (currentIdentity == null) {
            hadIdentity();
        }
        setDefaultData();
    }

    /**
     * Builds the nested request envelope. The token and user id come from config, the request type
     * is "USR" and the command is "SetUserSetting". The setting values are read from the working
     * account, not from the map argument. Gson then serializes the envelope.
     */
    private void RequestSetUserSetting(Map map) {
        UserSettingRequest userSettingRequest = new UserSettingRequest();
        UserSettingRequest.ReqBean reqBean = new UserSettingRequest.ReqBean();
        UserSettingRequest.ReqBean.ValueBeanX valueBeanX = new UserSettingRequest.ReqBean.ValueBeanX();
        UserSettingRequest.ReqBean.ValueBeanX.CmdBean cmdBean = new UserSettingRequest.ReqBean.ValueBeanX.CmdBean();
        UserSettingRequest.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new UserSettingRequest.ReqBean.ValueBeanX.CmdBean.ValueBean();
        UserSettingRequest.ReqBean.ValueBeanX.CmdBean.ValueBean.SettingBean settingBean = new UserSettingRequest.ReqBean.ValueBeanX.CmdBean.ValueBean.SettingBean();

        userSettingRequest.setReq(reqBean);
        userSettingRequest.setTok(Freepp.getConfig().getString("key.token", ""));
        userSettingRequest.setUid(Freepp.getConfig().getString("key.user.id", ""));

        reqBean.setValue(valueBeanX);
        reqBean.setType("USR");

        valueBeanX.setCid(Util.getClientID(Freepp.context));
        valueBeanX.setTag(generateNextTag());
        valueBeanX.setCmd(cmdBean);

        cmdBean.setValue(valueBean);
        cmdBean.setType("SetUserSetting");

        valueBean.setSetting(settingBean);

        settingBean.setGender(nimAccount.getGender());
        settingBean.setBirthday(nimAccount.getBirthday());
        settingBean.setInterest(nimAccount.getInterest());
        settingBean.setEducation(nimAccount.getEducation());
        settingBean.setMarriage(nimAccount.getMarriage());
        settingBean.setCompany(nimAccount.getCompany());
        settingBean.setLocale(nimAccount.getLocale());

        String json = new Gson().toJson(userSettingRequest);
        userSettingRequestHttp(json);
    }

    /**
     * Posts the JSON directly through OkGo, tagged with this activity, rather than through
     * CommandManager. On success the saved map is applied locally and the screen goes back. On a
     * server failure an alert shows the result type and goes back when dismissed. On a transport
     * error it goes back at once.
     */
    private void userSettingRequestHttp(final String json) {
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this).upJson(json).execute(new
                                                                                                                 StringCallback() {
                                                                                                                     @Override
                                                                                                                     public void onSuccess(Response<String> response) {
                                                                                                                         BaseActivity.hideProDlg();
                                                                                                                         // The result type sits at rsp.value.rlt.type in the
                                                                                                                         // reply body. A body without that path throws here.
                                                                                                                         String resultType = new Gson().fromJson(response.body(), UserSettingResponse.class).getRsp().getValue().getRlt().getType();

                                                                                                                         if (resultType.equals("SetUserSetting.Success")) {

                                                                                                                             NIMAccountManager.getInstance().updateUserProperties(map);
                                                                                                                         } else {

                                                                                                                             showAlertDialogWithOK(getString(R.string.STRID_998_004), resultType, new DialogInterface.OnClickListener() {
                                                                                                                                 @Override
                                                                                                                                 public void onClick(DialogInterface dialog, int which) {
                                                                                                                                     onBackPressed();
                                                                                                                                 }
                                                                                                                             });
                                                                                                                             return;
                                                                                                                         }
                                                                                                                         onBackPressed();
                                                                                                                     }

                                                                                                                     @Override
                                                                                                                     public void onError(Response<String> response) {
                                                                                                                         BaseActivity.hideProDlg();
                                                                                                                         onBackPressed();
                                                                                                                     }
                                                                                                                 });
    }

    /**
     * Plain date holder for the picker's start date. Unlike Calendar and DatePickerDialog, its
     * month is 1-based.
     */
    private class Date {
        private int year;
        private int month;
        private int day;

        public Date(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }
    }

    /**
     * Which field the open single-choice dialog edits. NONE is the value before any dialog is
     * opened.
     */
    private enum Status {
        NONE, GENDER, EDUCATION, MARRIAGE
    }
}
