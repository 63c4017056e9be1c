/*
 * Collects a nickname during sign-up or profile setup, sends it to the server as a profile update
 * or a new profile, then opens the avatar screen with the collected values. onCreate registers the
 * activity for HTTP command callbacks and for the profile and file event topics, and onDestroy
 * removes both registrations. Command responses arrive in callBackUIListener, filtered by the tag
 * kept in currentRequestId, while profile-creation, profile-list and download events arrive in
 * handleMessage. The mode read from the extras picks the path, and for SSO accounts with a stored
 * avatar URL the avatar is downloaded before the next screen opens.
 */
package com.elvefen.faces.android.ui.reg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.SetProfile;
import com.elvefen.faces.android.http.command.SetUserSetting;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.manager.impl.TokenManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.push.service.WebSocketOperator;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.WelcomePortalActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Handler.Callback and passes itself to UiEventCenter.subscribe, so events from the
 * subscribed topics are handled in handleMessage on this instance.
 */
public class CreateProfileInfoActivity extends BaseActivity implements NIMHttpUICallbackListener, Handler.Callback, View.OnFocusChangeListener {
    private static final String TAG = CreateProfileInfoActivity.class.getSimpleName();

    private EditText edtNickname, edtName, edtBirthday;
    private Button btnNext;
    private ImageView mBtnBack;
    /**
     * nickname holds the last non-empty text typed or the SSO nickname from the extras; it is
     * written into both the name and nickname of the profile before sending.
     */
    private String nickname, password, email, name, birthday, gender = "0", countryCode, salt, info, profileId;
    private boolean isNameEmpty, isNickEmpty, isEmailEmpty, isBirthEmpty;
    private int profileIndex = 0;
    /**
     * Built in getBundle only when the intent carries extras; setProfileContent fills it in before
     * each SetProfile or create request.
     */
    private MyProfile profile;
    public static final int MODE_CREATE_PROFILE = 0x10;
    public static final int MODE_SET_DEFAULT_PROFILE = 0x11;
    public static final String PASSWORD = "password";
    public static final String NAME = "name";
    public static final String NICKNAME = "nickname";
    public static final String EMAIL = "email";
    public static final String COUNTRY_CODE = "country_code";
    public static final String GENDER = "gender";
    public static final String BIRTHDAY = "birthday";
    public static final String PROFILE_INDEX = "profileIndex";
    public static final String PROFILE_ID = "profileId";
    public static final String AVATAR_URL = "avatar_url";
    public static final String PROFILE_FLOW = "profileFlow";
    /**
     * Tag of the most recent command pushed; SetUserSetting and SetProfile share it, so only the
     * response to the latest of the two is handled.
     */
    private int currentRequestId;
    /**
     * Kept after SetUserSetting is sent so that updateAccountProperties can apply the same values
     * once the server reports success.
     */
    private Map map;
    private final Calendar c = Calendar.getInstance();
    private int mYear;
    private int mMonth;
    private int mDay;
    private LinearLayout mLLEditEmail;
    private View mFoucsEmail;
    private View mFoucsFalseEmail;
    /**
     * Without a PROFILE_FLOW extra the activity runs in default-profile mode, which sends a user
     * setting on resume and always updates rather than creates.
     */
    private int mode = MODE_SET_DEFAULT_PROFILE;
    private ID id = null;
    private String mAvatarUrl;
    /**
     * These static fields are shared by every instance and written by donwloadImg and the worker
     * thread, so a later download replaces the values of an earlier one.
     */
    private static Context context;
    private static String filePath;
    private static String mSaveMessage = "失败";
    private static Bitmap mBitmap;
    /**
     * Created once when the class loads; it only logs the save result text after the worker thread
     * finishes.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Print.d(TAG, mSaveMessage);
        }
    };
    private RadioGroup genderGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FILE_TOPIC", this);
        setContentView(R.layout.create_profile_info);
        initViews();
        // Resets the flags and gender, and clears the password before getBundle may replace it
        // from the extras.
        initValues();
        setListeners();
        // Runs after initViews and setListeners, so setting the SSO nickname below fires the
        // TextWatcher, which validates it, stores it in nickname and updates the Next button.
        getBundle();

        if(nickname != null) {
            final EditText edtNickname = (EditText) findViewById(R.id.edtNickname);
            if(edtNickname != null) {
                edtNickname.setText(nickname);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FILE_TOPIC", this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mode == MODE_SET_DEFAULT_PROFILE) {
            // Runs on every resume, not just the first, so returning to this screen in
            // default-profile mode pushes another SetUserSetting command.
            setUserSetting();
        }
    }

    public void initViews() {
        mBtnBack = (ImageView) findViewById(R.id.btn_back);
        edtNickname = (EditText) findViewById(R.id.edtNickname);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setEnabled(true);

        edtNickname.setOnFocusChangeListener(this);
        mLLEditEmail = (LinearLayout) findViewById(R.id.ll_edtEmail);
        mFoucsFalseEmail = findViewById(R.id.foucs_false_email);
        mFoucsEmail = findViewById(R.id.foucs_email);
    }

    public void initValues() {
        isNameEmpty = false;
        isNickEmpty = true;
        isEmailEmpty = false;
        isBirthEmpty = false;
        gender = "0";
        password = "";
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    public void getBundle() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(PASSWORD)) {
            password = bundle.getString(PASSWORD);
        }
        if (bundle != null && bundle.containsKey(PROFILE_INDEX)) {
            // Read before the profile is built below, because the MyProfile constructor takes
            // profileIndex.
            profileIndex = bundle.getInt(PROFILE_INDEX);
        }
        if (bundle != null && bundle.containsKey(COUNTRY_CODE)) {
            countryCode = bundle.getString(COUNTRY_CODE);
        }
        if (bundle != null && bundle.containsKey(EMAIL)) {
            email = bundle.getString(EMAIL);
        }
        if(bundle != null && bundle.containsKey(PROFILE_ID)) {
           profileId = bundle.getString(PROFILE_ID);
        }
        if(bundle != null && bundle.containsKey(PROFILE_FLOW)) {
            mode = bundle.getInt(PROFILE_FLOW);
        }
        if(bundle != null && bundle.containsKey("key.sso.nickname")) {
            nickname = bundle.getString("key.sso.nickname");
        }
        if (bundle != null) {
            // Name and nickname come from the extras here, but setProfileContent overwrites both
            // with the typed nickname before any request.
            profile = new MyProfile("", "", "", bundle.getString(NAME),
                    bundle.getString(NICKNAME), "", "", "", System.currentTimeMillis(), profileIndex,""
            );
            Print.d(TAG,"profile " + profile.toString());
        }
        else {
            Print.d(TAG,"The bundle is null");
        }

    }

    @Override
    public void onBackPressed() {
        final String message;
        // Create mode with a profileId asks for confirmation with two messages and then goes back
        // normally; create mode without one goes back at once; default-profile mode asks for
        // confirmation and then returns to the welcome portal with CLEAR_TOP instead of finishing
        // through super.
        if(mode == MODE_CREATE_PROFILE) {
            if(profileId != null) {
                message = getString(R.string.STRID_024_011) + "\n" + getString(R.string.STRID_024_013);
            }
            else {
                message = getString(R.string.STRID_024_013);
            }
        }
        else {
            message = getString(R.string.STRID_024_012);
        }
        if(mode == MODE_CREATE_PROFILE) {
            if(profileId != null) {
                showAlertDialogWithOKAndCancel(getResources().getString(R.string.STRID_000_046), message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the base implementation directly, because calling onBackPressed
                        // here would show the dialog again.
                        CreateProfileInfoActivity.super.onBackPressed();
                    }
                }, null);
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            final Context context = this;
            showAlertDialogWithOKAndCancel(getResources().getString(R.string.STRID_000_046), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, WelcomePortalActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity(intent);
                }
            }, null);
        }
    }

    public void setListeners() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        edtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Flags any non-empty text holding a backslash, double quote, single quote,
                // less-than or greater-than sign; for example "ab<c" gets the error and "abc"
                // clears it.
                if (s.toString().length() > 0 && !s.toString().matches("[^\\\\\"\\'\\<\\>]+$")) {
                    edtNickname.setError(getString(R.string.STRID_024_015));
                } else {
                    edtNickname.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text leaves nickname at its previous value; checkData still blocks it,
                // because it validates the field's current text.
                if (TextUtils.isEmpty(s.toString())) {
                    isNickEmpty = true;
                } else {
                    isNickEmpty = false;
                    nickname = s.toString();
                }
                // onTextChanged runs before afterTextChanged, so the error read by setBtnNext
                // already reflects the new text.
                setBtnNext();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Action btn next");
                // The progress dialog is shown before validation; checkData hides it again when
                // validation fails.
                showProDlg(null);
                if(checkData()) {
                    if (mode == MODE_SET_DEFAULT_PROFILE) {
                        setProfile();
                    }
                    else {
                        // In create mode an existing non-empty pid on the profile means the server
                        // already has it, so it is updated rather than created again.
                        if(profile != null && profile.getPid() != null && !TextUtils.isEmpty(profile.getPid())) {
                            setProfile();
                        }
                        else {
                            createProfile();
                        }
                    }
                }
            }
        });
    }

    /**
     * Validates only the length of the field's current text, then shows an alert and returns false
     * on failure.
     */
    public boolean checkData() {
        if(!isNameValid(edtNickname.getText().toString())) {
            hideProDlg();
            showAlertDialogWithOK("", getString(R.string.STRID_024_014), null);
            return false;
        }

        return true;
    }

    /**
     * Accepts letters, digits, hyphen, underscore, dot and whitespace; "John_D 2" matches, while
     * "a@b" fails on the at sign.
     */
    public boolean checkNameFormat(String val) {
        final Pattern p = Pattern.compile("^[a-zA-Z0-9-_\\.\\s]+$", Pattern.CASE_INSENSITIVE);
        final Matcher m = p.matcher(val);
        return m.matches();
    }

    public boolean isNameValid(String val) {
        // Allowed length is 1 to 16 characters: "abc" passes, while an empty string or one of 17
        // characters fails.
        if (val.length() < 1 || val.length() > 16) {
            return false;
        }
        return true;
    }

    public void setBtnNext() {
        // The button state follows only the error set by the TextWatcher, not the length rule in
        // isNameValid.
        if (edtNickname.getError() == null) {
            enableBtnNext();
        } else {
            disableBtnNext();
        }
    }

    private void setProfileContent() {
        // Set all content switches on
        profile.setGenderSwitch(1);
        profile.setBirthdaySwitch(1);
        profile.setInterestSwitch(1);
        profile.setEducationSwitch(1);
        profile.setLocaleSwitch(1);
        profile.setMarriageSwitch(1);
        profile.setCompanySwitch(1);
        profile.setName(nickname);
        profile.setNickname(nickname);
    }

    private void setUserSetting() {
        showProDlg(getString(R.string.STRID_998_004), null);
        if(HttpUtil.isInternetAvailable()) {
            // The stored country index defaults to 0 when none was saved, and is turned into a
            // two-letter code for the settings map.
            int cCode = Freepp.getConfig().getInt("key.register.country.index", 0);
            Print.d(TAG, "two letter code : " + CCodeUtil.getTwoLetterCode(cCode));
            map = Util.generateUserSettingMap("", "", "", "",
                    CCodeUtil.getTwoLetterCode(cCode), "", "");
            currentRequestId = CommandManager.getInstance().pushCommand(new SetUserSetting(map));
        } else {
            handleNoNetworkState();
        }
    }

    private void setProfile() {
        showProDlg(getString(R.string.STRID_998_005), null);
        if(HttpUtil.isInternetAvailable()) {
            setProfileContent();
            // Pushes the command asynchronously; the returned tag is how callBackUIListener
            // recognizes its response.
            currentRequestId = CommandManager.getInstance().pushCommand(new SetProfile(profileId, profile));
        } else {
            handleNoNetworkState();
        }
    }

    private void createProfile() {
        showProDlg(getString(R.string.STRID_998_007), null);
        if(HttpUtil.isInternetAvailable()) {
            setProfileContent();
            // No tag is kept for this request; its result arrives as a create-profile event in
            // handleMessage.
            NIMProfileManager.getInstance().requestCreateProfile(profile);
        } else {
            handleNoNetworkState();
        }
    }

    private void handleSetUserSettingResult(String type, NIMReqResponse response) {
        try {
            hideProDlg();
            if (type.equals("SetUserSetting.Success")) {
                // Only on success are the sent settings applied to the local account through the
                // stored map.
                updateAccountProperties();
            } else {
                showErrorAlertDialog(getString(R.string.STRID_998_004), type, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(response.getResult(), "SetUserSetting");
        }
    }

    private void handleSetProfileResult(String type, NIMReqResponse response) {
        try {
            hideProDlg();
            if (type.equals("SetProfile.Success")) {
                if (HttpUtil.isInternetAvailable()) {
                    // Nothing navigates here; the next screen is opened from handleMessage once
                    // the profile-list or download event arrives.
                    NIMProfileManager.getInstance().requestSyncProfilesData();
                } else {
                    handleNoNetworkState();
                }

                // Start websocket connection
                WebSocketOperator.startWebSocketService();
                Freepp.create(this).initClient();
            } else {
                showErrorAlertDialog(getString(R.string.STRID_998_005), type, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(response.getResult(), "SetProfile");
        }
    }

    private void handleSuccessResult() {
        // Update service token.
        TokenManager.getInstance().updateServiceToken();
        // Uses profileId as it stands now, which in create mode is the id just received from the
        // server.
        NIMFriendManager.getInstance().requestGetFriendList(profileId);

        final Intent bundle= new Intent(CreateProfileInfoActivity.this, CreateProfileAvatarActivity.class);
        final Bundle mBundle = new Bundle();
        mBundle.putString(PASSWORD, password);
        // Name and nickname both carry the typed nickname, and the birthday sent is always the
        // fixed default date.
        mBundle.putString(NAME, nickname);
        mBundle.putString(NICKNAME, nickname);
        mBundle.putString(EMAIL, email);
        mBundle.putString(GENDER, gender);
        mBundle.putString(COUNTRY_CODE, countryCode);
        mBundle.putInt(PROFILE_INDEX, profileIndex);
        mBundle.putString(PROFILE_ID, profileId);
        // Null when no avatar was downloaded or the download failed, so the avatar screen gets no
        // path.
        mBundle.putString(AVATAR_URL, mAvatarUrl);
        mBundle.putString(BIRTHDAY,"1990-01-01");
        mBundle.putInt(PROFILE_FLOW, mode);
        bundle.putExtras(mBundle);
        startActivity(bundle);
    }

    private void updateAccountProperties() {
        NIMAccountManager.getInstance().updateUserProperties(map);
    }

    public void enableBtnNext() {
        btnNext.setEnabled(true);
        btnNext.setBackgroundColor(getResources().getColor(R.color.RGB_3AB101));
    }

    public void disableBtnNext() {
        btnNext.setEnabled(false);
        btnNext.setBackgroundColor(getResources().getColor(R.color.trgb_ffcccccc));
    }

    @Override
    public void callBackUIListener(NIMReqResponse response) {
        if (response == null) {
            return;
        }

        // Drops responses to commands pushed by other screens or to older commands from this one.
        if (currentRequestId != response.getTag()) {
            return;
        }

        // The request id is a string in the response and is parsed to match it against the
        // HttpUiMessage type constants.
        final int request = Integer.valueOf(response.getRequestId());

        if (response.getResult() == null) {
            return;
        }

        final String type = response.getResult().getType();

        Print.d(TAG, "tag : " + response.getTag());
        // Responses of any other request type are ignored.
        switch (request) {
            // SetUserSetting
            case HttpUiMessage.TYPE_SET_USER_SETTING:
                handleSetUserSettingResult(type, response);
                break;
            // SetProfile
            case HttpUiMessage.TYPE_SET_PROFILE:
                handleSetProfileResult(type, response);
                break;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        final Bundle data = msg.getData();
        // The result type string, such as "CreateProfile.Success", arrives in the message data
        // under this key.
        final String type = data.getString("key.request.code");
        switch (msg.what) {
            // Profile created
            case NIMProfileUiMessage.MSG_CREATE_PROFILE_WHAT:
                hideProDlg();
                if("CreateProfile.Success".equals(type)) {
                    // The new profile's id arrives with the success event and is stored so that
                    // handleSuccessResult forwards it and loads its friends.
                    profileId = data.getString("key.data");
                    Print.toast(getString(R.string.STRID_024_010));
                    handleSuccessResult();
                }
                else {
                    showErrorAlertDialog(getString(R.string.STRID_998_007), type, null);
                }
                break;
            // Avatar file downloaded
            case FilePushMessage.MSG_DOWNLOAD_FILE_WHAT:
                hideProDlg();
                // Any download-finished event on the file topic opens the next screen with the
                // downloaded file's path.
                mAvatarUrl = data.getString("key.path");
                handleSuccessResult();
                break;
            // Profile list received
            case NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT:
                hideProDlg();
                if("GetProfileList.Success".equals(type)) {
                    String avatarUrl = Freepp.getConfig().getString("key.sso.avatar.url", "");
                    // The avatar step applies only in default-profile mode for SSO accounts with a
                    // stored avatar URL; otherwise the next screen opens at once.
                    if(mode == MODE_SET_DEFAULT_PROFILE && NIMAccountManager.isSSOAccount() && !TextUtils.isEmpty(avatarUrl)) {
                        String platform = Freepp.getConfig().getString("key.cur.account.type", "");
                        if(platform.equals("facebook")) {
                            // For facebook the image is fetched on a worker thread, which opens
                            // the next screen itself once the image is saved or failed. Other platforms
                            // go through FileManager, and the 9170002 message then opens it.
                            donwloadImg(this, avatarUrl);
                            showProDlg(null);
                        }
                        else {
                            // The avatar is downloaded to the same thumbnail file that saveFile
                            // writes.
                            String filePath = SDCardUtil.THUMBNAIL_PATH + "sso_avatar.jpg";
                            FileManager.getInstance().downloadFile(avatarUrl, filePath);
                            showProDlg(null);
                        }
                    }
                    else {
                        handleSuccessResult();
                    }
                }
                else {
                    showErrorAlertDialog(getString(R.string.STRID_998_007), type, null);
                }
                break;
        }
        // Returning false reports the message as not consumed.
        return false;
    }

    /**
     * Enlarges the nickname field while it has focus and shrinks it back afterwards.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the nickname field changes the layout; focus changes on other views are ignored.
        if (v.getId() == R.id.edtNickname) {
            if (hasFocus) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditEmail.getLayoutParams();
                // Grows the field's container to 60dp and its text to 25sp, swaps the focus
                // indicator views, and opens the soft keyboard for the field.
                layoutParams.height = SignUpActivity.dip2px(
                        Freepp.context, 60.0f);
                mLLEditEmail.setLayoutParams(layoutParams);
                edtNickname.setTextSize(25.0f);
                mFoucsFalseEmail.setVisibility(View.GONE);
                mFoucsEmail.setVisibility(View.VISIBLE);
                edtNickname.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) edtNickname.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edtNickname, 0);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLLEditEmail.getLayoutParams();
                // Restores the container to 48dp and the text to 17sp, and shows the unfocused
                // indicator again.
                layoutParams.height = SignUpActivity.dip2px(
                        Freepp.context, 48.0f);
                mLLEditEmail.setLayoutParams(layoutParams);
                edtNickname.setTextSize(17.0f);
                mFoucsEmail.setVisibility(View.GONE);
                mFoucsFalseEmail.setVisibility(View.VISIBLE);

            }
        }

    }

    /**
     * The filePath parameter holds the remote avatar URL, stored in static fields for the worker
     * thread to read.
     */
    public void donwloadImg(Context context, String filePath) {
        CreateProfileInfoActivity.context = context;
        CreateProfileInfoActivity.filePath = filePath;
        new Thread(saveFileRunnable).start();
    }

    private Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // With an empty URL nothing is decoded, and the bitmap from an earlier run, or
                // null, is saved instead.
                if(!TextUtils.isEmpty(filePath)) {
                    URL url = new URL(filePath);
                    InputStream inputStream = url.openStream();
                    // BitmapFactory.decodeStream returns null when the data cannot be decoded;
                    // compress on null then throws, and the generic catch below clears mAvatarUrl.
                    mBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
                saveFile(mBitmap);
                mSaveMessage = "图片保存成功！";
            } catch (IOException e) {
                // An IOException from opening, reading or writing clears the avatar path so that
                // the next screen gets none.
                mSaveMessage = "图片保存失败！";
                mAvatarUrl = null;
                e.printStackTrace();
            } catch (Exception e) {
                mAvatarUrl = null;
                e.printStackTrace();
            }
            // Saved or not, the next screen opens on the main thread, as after FileManager's
            // download; with no picture saved it gets no avatar path.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProDlg();
                    handleSuccessResult();
                }
            });
            messageHandler.sendMessage(messageHandler.obtainMessage());
        }
    };

    public void saveFile(Bitmap bm) throws IOException {
        // Creates the external storage root only if it is missing; the thumbnail directory itself
        // is not created here.
        final File dirs = new File(Environment.getExternalStorageDirectory().getPath());

        if (!dirs.exists()) {
            dirs.mkdir();
        }
        // mAvatarUrl is set before the file is written, so a failure during writing is undone only
        // by the catch blocks in saveFileRunnable.
        mAvatarUrl = SDCardUtil.THUMBNAIL_PATH + "sso_avatar.jpg";
        final File myCaptureFile = new File(mAvatarUrl);

        final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        // Writes the bitmap as JPEG at quality 80, overwriting any earlier sso_avatar.jpg.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }
}
