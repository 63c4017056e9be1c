/*
 * Lets the user view and edit their own profile: avatar, display name, and entry points to
 * identity and public-setting screens. The current profile is re-read on each resume from
 * NIMProfileManager's local profile map, keyed by Util.getCurrentProfileId(). An avatar change
 * goes picker or camera, then MeCropImageActivity, then a JPEG written to the avatar directory,
 * then FileManager.uploadAvatar. The upload reply arrives through UiEventCenter in handleMessage,
 * which stores the returned URL and calls requestSetProfile. That reply comes back the same way
 * and refreshes the screen. A name change enters that last step directly, and the activity stays
 * subscribed to three event topics between onCreate and onDestroy.
 */
package com.elvefen.faces.android.ui.me;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own click listener for every tappable row and as the Handler.Callback that
 * UiEventCenter subscriptions deliver messages to.
 */
public class MeEditActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    public static final String TAG = MeEditActivity.class.getSimpleName();
    /**
     * Request code for MeEditProfileIDActivity; onActivityResult has no branch for it, so a
     * changed identity is shown by the initViewData call in onResume.
     */
    private static final int CHANGE_PROFILE_ID = 123;
    private ImageView ivAvatar;

    private TextView tvProfileName;
    private TextView tvProfileId;
    private RelativeLayout rlTitleBar;
    private LinearLayout llBack;
    private MyProfile profile;
    private View m_mainView;
    /**
     * Request codes for picking, capturing and cropping; onActivityResult tells the three flows
     * apart by these values, and each flow ends in CUT_OVER.
     */
    private static final int SELECT_PIC_TO_CUT = 111;
    private static final int CAMERA_RESULT_CUT = 222;
    private static final int CUT_OVER = 333;

    /**
     * Directory that receives the cropped avatar JPEG which is then uploaded, as distinct from the
     * camera's raw output directory below.
     */
    private File mPhotoPath;
    private File mSystemPhotoFilePath;//系统拍照后照片文件存储位置
    /**
     * Holds the picked or captured image, but only the value read from Freepp.cropped in the
     * CUT_OVER branch is written to disk.
     */
    private Bitmap currentBitmap;
    /**
     * Target file handed to the camera; onActivityResult looks it up in MediaStore by its name, so
     * it must be set before CAMERA_RESULT_CUT returns.
     */
    private File mPhotoFile;
    private Uri mPhotoOnSDCardUri;
    /**
     * Content URI of the captured photo, or a file URI of the picked one, passed to the crop
     * screen as IMAGE_URI.
     */
    private Uri photoUriInMedia;
    /**
     * Passed to ActivityCompat.requestPermissions so onRequestPermissionsResult can resume the
     * matching flow once the user answers.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 0X2C;//相机拍照
    private final int READ_PERMISSION_FROM_PHOTO = 0X37;//图库选择照片

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_mainView = this.getLayoutInflater().inflate(R.layout.activity_me_edit, null);
        setContentView(m_mainView);
        findViews();
        // Each subscribe here is paired with an unSubscribe in onDestroy; the topics carry upload
        // and download results and profile-save results back to handleMessage.
        UiEventCenter.subscribe("NIM_FILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
        // The avatar directory is used as a parent only; unlike the Pictures directory below, it
        // is not created here.
        mPhotoPath = new File(SDCardUtil.AVATAR_PATH);
        //储存系统拍照后照片路径
        mSystemPhotoFilePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        //如果目录不存在，则新建一个目录
        if (!mSystemPhotoFilePath.exists()) {
            // Created up front so that creating the camera's output file inside it does not fail
            // on a missing parent.
            mSystemPhotoFilePath.mkdirs();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate picks up changes made by MeEditProfileIDActivity
        // or MeEditPublicSettingActivity when the user returns.
        initViewData();
    }

    /**
     * Binds views and click targets once; the status row is hidden outright and given no listener.
     */
    public void findViews() {
        rlTitleBar = findViewById(R.id.rl_title_bar);
        // Title bar colour comes from the app theme index instead of the layout.
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        llBack = findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        ivAvatar.setOnClickListener(this);
        tvProfileName = findViewById(R.id.tv_profile_name);
        tvProfileId = findViewById(R.id.tv_profile_id);
        ((RelativeLayout) findViewById(R.id.rl_profile_name)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_profile_id)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_status)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.rl_public_setting)).setOnClickListener(this);
    }

    /**
     * Reads the current profile from the local cache into the profile field, which later handlers
     * reuse. It then shows avatar, name and identity, so it needs findViews to have run first.
     */
    private void initViewData() {
        profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId());
        // Both the default tag and the img_path-keyed tag get the same thumbnail path before the
        // view is handed to ImageUtil.showOrDownloadAvatar.
        ivAvatar.setTag(AvatarManager.getAvatarThumbPath(profile.getPid()));
        ivAvatar.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(profile.getPid()));
        ImageUtil.showOrDownloadAvatar(TAG, ivAvatar, profile);

        MyProfile myProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId());
        tvProfileName.setText(myProfile.getName());
        // With an empty identity the TextView is left unchanged, keeping whatever text it already
        // had.
        if (!TextUtils.isEmpty(profile.getIdentity())) {
            tvProfileId.setText(profile.getIdentity());
        }
    }

    @Override
    public void onPause() {
        Print.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Print.i(TAG, "onDestroy");
        super.onDestroy();
        // Matches the three subscriptions from onCreate so no further messages are routed to this
        // destroyed activity.
        UiEventCenter.unSubscribe("NIM_FILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.iv_avatar:
                showModifyProfileImageDialog();
                break;
            case R.id.rl_profile_name:
                showModifyProfileNameDialog();
                break;
            case R.id.rl_public_setting:
                Intent intent = new Intent(MeEditActivity.this, MeEditPublicSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_profile_id:
                // Started for a result, but the result is not read; see CHANGE_PROFILE_ID.
                startActivityForResult(new Intent(this, MeEditProfileIDActivity.class), CHANGE_PROFILE_ID);
                break;
        }
    }

    /**
     * Backdrop view in the activity's own layout, shown while the avatar source dialog is open and
     * hidden again by the dialog's dismiss listener.
     */
    private LinearLayout llDialogBackground;

    /**
     * Dispatches results by msg.what: profile-save replies, avatar downloads for the current
     * profile, and avatar uploads. Other what values fall through untouched, and every path
     * returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();

        // Read once up front so the upload-failure branch can pass it to
        // Print.toastForHttpCallback.
        final String requestCode = bundle.getString("key.request.code");
        switch (msg.what) {
            case NIMProfileUiMessage.MSG_SET_PROFILE_WHAT:
                handleModifyProfileNameResult(msg);
                break;
            case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:

                // Download notices arrive for any profile; only one whose key.id equals the
                // current profile id triggers a redraw of this screen's avatar.
                if (msg.getData().getString("key.id").equals(Util.getCurrentProfileId())) {
                    ImageUtil.showOrDownloadAvatar(TAG, ivAvatar, profile);
                }
                break;
            case FilePushMessage.MSG_UPLOAD_WHAT:
                final String code = bundle.getString("key.request.code");
                final String id = bundle.getString("key.id");
                Print.d(TAG, "code=" + code + ", id=" + id);
                // A successful upload does not finish the change: the URL still has to be saved
                // into the profile. The progress dialog stays up until
                // handleModifyProfileNameResult hides it.
                if ("UploadFile.Success".equals(code)) {
                    if (HttpUtil.isInternetAvailable()) {
                        avatarUrl = bundle.getString("key.url");
                        Print.i(TAG, "avatar URL =" + avatarUrl);
                        // The server may return several comma-separated URLs; only the first is
                        // kept. For example, "u1,u2" splits into two parts and avatarUrl becomes
                        // "u1", while a single "u1" is kept as is.
                        String[] urlArray = avatarUrl.split(",");
                        if (urlArray != null && urlArray.length > 1) {
                            avatarUrl = urlArray[0];
                        }
                        //Change avatar to new profile avatar
                        ((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                                .get(Util.getCurrentProfileId())).setAvatarUrl(avatarUrl);
                        // Writes the URL into the cached profile object, re-adds that same object
                        // through addProfile, and then re-reads it into the profile field so
                        // requestSetProfile sends the updated object.
                        NIMProfileManager.getInstance().addProfile((BaseProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                                .get(Util.getCurrentProfileId()));
                        profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                                .get(Util.getCurrentProfileId());
                        // The server's answer to this request comes back as MSG_SET_PROFILE_WHAT
                        // and is handled by handleModifyProfileNameResult, which also serves name
                        // edits.
                        NIMProfileManager.getInstance().requestSetProfile(Util.getCurrentProfileId(), profile);
                    } else {
                        handleNoNetworkState();
                    }

                } else {
                    // On any code other than UploadFile.Success the progress dialog is closed
                    // before the retry dialog opens, so the two never show at once.
                    hideProDlg();
                    showUploadFailDialog();
                    Print.toastForHttpCallback(requestCode, "UploadFile");
                }

                break;
        }
        // Returns false for every message, including those handled above.
        return false;
    }

    /**
     * Completes both name and avatar edits after requestSetProfile. On success it persists the
     * name and avatar URL in Freepp config, refreshes avatar and name, and announces the change on
     * the profile topic. On failure it shows a toast chosen from the request code.
     */
    private void handleModifyProfileNameResult(Message msg) {
        final String requestCode = msg.getData().getString("key.request.code");
        hideProDlg();
        if ("SetProfile.Success".equals(requestCode)) {
            // Stores the values from the profile field, which the name and upload paths set to the
            // cached object just before calling requestSetProfile.
            Freepp.getConfig().put("key.profile.name", profile.getName());
            Freepp.getConfig().put("key.profile.avatar", profile.getAvatarUrl());
            String avatar = ((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                    .get(Util.getCurrentProfileId())).getAvatarUrl();
            // The avatar is redrawn only when the cached profile has a non-blank URL; a URL of
            // only spaces trims to length 0 and is skipped.
            if (avatar != null && avatar.trim().length() > 0) {
                ivAvatar.setTag(AvatarManager.getAvatarThumbPath(profile.getPid()));
                ivAvatar.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(profile.getPid()));
                ImageUtil.showOrDownloadAvatar(TAG, ivAvatar, profile);
            }

            Print.d(TAG, "[After change name]" + profile.getName());
            // The name is re-read from the cache 100 ms later instead of taken from the profile
            // field, so the label shows whatever the cache holds at that moment.
            tvProfileName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvProfileName.setText(((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                            .get(Util.getCurrentProfileId())).getName());
                }
            }, 100);
            // Posts on NIM_PROFILE_TOPIC, which this activity also subscribes to; handleMessage
            // has no case for MSG_CHANGE_PROFILE_WHAT, so a copy delivered back here is ignored.
            notifyChangeProfile();
        } else {
            Print.toastForHttpCallback(requestCode, "SetProfile");
        }

    }

    /**
     * Offers a retry of the last upload. The positive button re-sends the file at cropImagePath,
     * and the negative one only closes the dialog.
     */
    private void showUploadFailDialog() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setMessage(getResources().getString(R.string.STRID_024_022))
                .setPositiveButton(getResources().getString(R.string.STRID_000_042), new DialogInterface.OnClickListener() {//重新上传照片
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showProDlg(null);
                        Print.i(TAG, "cropImagePath = " + cropImagePath);
                        /*Upload new profile avatar*/
                        if (HttpUtil.isInternetAvailable()) {
                            // Reuses the path saved by the CUT_OVER branch, so retry sends the
                            // same cropped JPEG without cropping again; its result arrives again
                            // as MSG_UPLOAD_WHAT.
                            FileManager.getInstance().uploadAvatar(Util.getCurrentProfileId(), cropImagePath, "avatar", "Large");
                        } else {
                            handleNoNetworkState();
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.STRID_000_002), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Sends an empty-bundle message whose what value alone signals that the profile changed.
     */
    private void notifyChangeProfile() {
        Message msg = Message.obtain();
        msg.what = NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT;
        msg.setData(new Bundle());
        sendMessage(msg);
    }

    /**
     * Funnels every outgoing profile event through UiEventCenter on NIM_PROFILE_TOPIC.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sendMessage(Message msg) {
        UiEventCenter.post("NIM_PROFILE_TOPIC", msg);
    }

    /**
     * Shows a full-screen transparent dialog with gallery, camera and cancel choices. Each choice
     * first dismisses the dialog, then either launches its flow or asks for the missing
     * permissions, and the permission result resumes the same flow.
     */
    public void showModifyProfileImageDialog() {
        Dialog dialog = new Dialog(this);
        // Dimming is turned off and the window made transparent, so the activity's own
        // llDialogBackground view provides the backdrop instead.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_me_edit_profile_image);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Looked up in the activity, not in the dialog, because the backdrop belongs to
        // activity_me_edit.
        llDialogBackground = (LinearLayout) findViewById(R.id.llDialogBackground);
        llDialogBackground.setVisibility(View.VISIBLE);

        dialog.show();

        ((RelativeLayout) dialog.findViewById(R.id.rl_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Gallery picking needs only storage permission. checkPermission returns the ones
                // still missing, so an empty list means the picker can start at once.
                final List<String> permissionList = PermissionUtil.checkPermission(MeEditActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionList.size() == 0) {
                    Intent in = new Intent(Intent.ACTION_PICK);
                    in.setType("image/*");
                    Intent dest = Intent.createChooser(in, Freepp.context.getString(R.string.STRID_058_004));
                    startActivityForResult(dest, SELECT_PIC_TO_CUT);
                } else {
                    // Only the missing permissions are requested; the answer arrives under
                    // READ_PERMISSION_FROM_PHOTO.
                    String[] pStrings = new String[permissionList.size()];
                    permissionList.toArray(pStrings);
                    ActivityCompat.requestPermissions(MeEditActivity.this, pStrings,
                            READ_PERMISSION_FROM_PHOTO);
                }
            }
        });

        ((RelativeLayout) dialog.findViewById(R.id.rl_camera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // 增加check permission的机制
                final List<String> permissionList = PermissionUtil.checkPermission(MeEditActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                // The camera needs storage and camera permissions. The missing list may hold one
                // or two entries, which is why the permission callback handles both lengths.
                if (permissionList.size() == 0) {
                    Print.d(TAG, "takingPhoto---mSystemPhotoFilePath: " + mSystemPhotoFilePath);
                    try {
                        //获取uri
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // A time-stamped name in the public Pictures directory; the empty file is
                        // created first so it already exists when the camera writes to it.
                        mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());
                        if (!mPhotoFile.exists()) {
                            mPhotoFile.createNewFile();
                        }
                        mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                        // Scans the still-empty file before capture; onActivityResult scans it
                        // again once the camera has written the photo.
                        FileUtil.scanMediaFile(MeEditActivity.this, mPhotoOnSDCardUri);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(Freepp.context,
                                            Freepp.context.getPackageName() + ".android7.fileprovider",
                                            mPhotoFile));
                        } else {
                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                        }
                        Print.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                        startActivityForResult(intent, CAMERA_RESULT_CUT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String[] pStrings = new String[permissionList.size()];
                    permissionList.toArray(pStrings);
                    ActivityCompat.requestPermissions(MeEditActivity.this, pStrings,
                            READ_PERMISSION_FROM_CAMERA);
                }
            }
        });

        ((TextView) dialog.findViewById(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Hiding the backdrop here covers every way the dialog closes: the three buttons, back,
        // and tapping outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                llDialogBackground.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the name editor with no carried-over text, so it falls back to the current name.
     */
    public void showModifyProfileNameDialog() {
        String name = "";
        showModifyProfileNameDialog(name);
    }

    /**
     * Builds the name editor. Input is checked live for forbidden characters and again on OK for
     * length, and a valid name is saved through requestSetProfile. The input parameter lets the
     * dialog reopen with the text the user had typed.
     */
    public void showModifyProfileNameDialog(String input) {
        AlertDialog alertDialog = DialogFactory.createAlertDialog(MeEditActivity.this);
        alertDialog.setTitle(R.string.STRID_061_003);
        View view = getLayoutInflater().inflate(R.layout.dialog_me_edit_profile_name, null);
        alertDialog.setView(view);
        final EditText etProfileName = (EditText) view.findViewById(R.id.et_content);
        etProfileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    // Since matches needs the whole string to fit, one bad character anywhere
                    // fails it. For example "Ann" clears the error, while "A<b" sets it; an empty
                    // field clears the error as well.
                    if (!s.toString().matches("[^\\\\\"\\'\\<\\>]+$")) {
                        //Do not contain those special charaters \"'<>
                        etProfileName.setError(getString(R.string.STRID_024_015));
                    } else {
                        etProfileName.setError(null);
                    }
                } else {
                    etProfileName.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        String name = ((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                .get(Util.getCurrentProfileId())).getName();
        // Carried-over text wins over the stored name; if both are empty the field starts blank.
        if (!TextUtils.isEmpty(input)) {
            etProfileName.setText(input);
        } else if (!TextUtils.isEmpty(name)) {
            etProfileName.setText(name);
        }
        etProfileName.requestFocus();
        // Each focus change posts a request to show the soft keyboard; posting lets the field
        // finish its focus change before the keyboard is asked for.
        etProfileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etProfileName.post(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etProfileName, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        // OK runs three checks in order: no pending character error, length from isNameValid, then
        // network. The AlertDialog closes after the click whatever the outcome, so the
        // invalid-length branch reopens the editor itself.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.STRID_000_008), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (etProfileName.getError() == null) {
                    if (isNameValid(etProfileName.getText().toString())) {
                        if (HttpUtil.isInternetAvailable()) {
                            showProDlg(null);
                            // Name and nickname are both set to the typed text on the cached
                            // profile object before it is sent. The server reply arrives as
                            // MSG_SET_PROFILE_WHAT.
                            profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                                    .get(Util.getCurrentProfileId());
                            ((MyProfile) profile).setName(etProfileName.getText().toString());
                            ((MyProfile) profile).setNickname(etProfileName.getText().toString());
                            NIMProfileManager.getInstance().requestSetProfile(Util.getCurrentProfileId(), profile);
                            dialog.dismiss();
                        } else {
                            handleNoNetworkState();
                        }
                    } else {
                        // A name of the wrong length raises a notice, and its OK button calls this
                        // method again with the typed text so the user can correct it instead of
                        // retyping.
                        new AlertDialog.Builder(MeEditActivity.this, DialogFactory.getDialogStyle(MeEditActivity.this))
                                .setTitle("")
                                .setMessage(R.string.STRID_024_014)
                                .setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showModifyProfileNameDialog(etProfileName.getText().toString());
                                    }
                                })
                                .show();
                    }
                } else {
                    // Reached while the field still shows the forbidden-character error; the name
                    // is neither checked for length nor sent.
                    Print.toast(MeEditActivity.this.getString(R.string.STRID_061_018));
                }
            }

        });
        // Empty handler; the AlertDialog closes itself on this button.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.STRID_000_002), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
        // Simulates a tap on the field once the dialog is showing.
        etProfileName.performClick();
    }

    /**
     * Builds a capture-time file name. The resource string is wrapped in single quotes so
     * SimpleDateFormat copies it literally, giving the form <label>_yyyyMMdd_HHmmss.jpg. The time
     * has one-second resolution, so two calls in the same second give the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        String uniqueIdentifier = "'" + getResources().getString(R.string.STRID_000_039) + "'";
        uniqueIdentifier += "_yyyyMMdd_HHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(uniqueIdentifier);
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Routes the three image flows by request code, and only RESULT_OK results are handled. Camera
     * and gallery results both lead to the crop screen under CUT_OVER, and CUT_OVER saves and
     * uploads the crop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo must be in MediaStore before it can be found by name, hence the scan before
        // the query.
        if (requestCode == CAMERA_RESULT_CUT && resultCode == RESULT_OK) {
            //扫描拍照后的图片，使其进入MediaStore
            FileUtil.scanMediaFile(this, mPhotoOnSDCardUri);

            Uri extiUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            photoUriInMedia = null;
            // Looks the capture up by display name (mPhotoFile's name) to obtain a content URI
            // that the crop screen can open.
            Cursor cursor = getContentResolver().query(extiUri, null, "_display_name=?", new String[]{mPhotoFile.getName()}, null);
            int num = cursor.getCount();
            if (cursor != null && cursor.getCount() > 0) {
                // If several entries share the name, the last row in cursor order is used, and
                // column 0 of that row is read as its id.
                cursor.moveToLast();
                long id = cursor.getLong(0);
                photoUriInMedia = ContentUris.withAppendedId(extiUri, id);
            }
            cursor.close();
            // If the name lookup found nothing, getImageContentUri tries a lookup by full path
            // and, failing that, inserts a new row for the file.
            if (photoUriInMedia == null) {

                Uri uri = getImageContentUri(this.getApplicationContext(), mPhotoFile);

                Intent intent = new Intent(this, MeCropImageActivity.class);
                intent.putExtra("IMAGE_URI", uri.toString());//Pass current cached Uri
                startActivityForResult(intent, CUT_OVER);
            } else {
                try {
                    currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(this, MeCropImageActivity.class);
                intent.putExtra("IMAGE_URI", photoUriInMedia.toString());//Pass current cached Uri
                startActivityForResult(intent, CUT_OVER);
            }
        } else if (requestCode == CUT_OVER && resultCode == RESULT_OK) {
            // The crop screen's bitmap comes through the static Freepp.cropped rather than through
            // the result Intent, so the Intent only has to be non-null.
            if (data != null) {
                showProDlg(null);
                currentBitmap = Freepp.cropped;
                if (currentBitmap != null) {
                    profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                            .get(Util.getCurrentProfileId());

                    Print.i(TAG, "mPhotoPath = " + mPhotoPath);
                    // Uses a fresh time-stamped name in the avatar directory, so earlier crops are
                    // not overwritten.
                    File file = new File(mPhotoPath, getPhotoFileName());
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(file);
                        // JPEG at quality 70 shrinks the file sent to the server; flush and close
                        // must finish before the path is scanned or uploaded.
                        currentBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.flush();
                        out.close();
                        Print.i(TAG, "file.getCanonicalPath() = " + file.getCanonicalPath());
                        // Saved in a field so showUploadFailDialog can retry the same file.
                        cropImagePath = file.getCanonicalPath();
                        //Scan the saved picture into the media store
                        MediaScannerConnection.scanFile(MeEditActivity.this,
                                new String[]{file.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Print.i("ExternalStorage", "Scanned " + path + ":");
                                        Print.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });

                        // The upload reply arrives through UiEventCenter as MSG_UPLOAD_WHAT; the
                        // progress dialog shown above stays up until that reply is handled.
                        if (HttpUtil.isInternetAvailable()) {
                            FileManager.getInstance().uploadAvatar(Util.getCurrentProfileId(), cropImagePath, "avatar", "Large");
                        } else {
                            handleNoNetworkState();
                        }
                    } catch (FileNotFoundException e) {
                        // A failure to open or write the file closes the progress dialog and shows
                        // a short toast instead of uploading.
                        e.printStackTrace();
                        hideProDlg();
                        Print.toast("failed");
                    } catch (IOException e) {
                        e.printStackTrace();
                        hideProDlg();
                        Print.toast("failed");
                    }

                } else {
                    // No cropped bitmap was handed over, so the progress dialog is closed and
                    // nothing is uploaded.
                    hideProDlg();
                    Print.toast("failed");
                }
            }
        } else if (requestCode == SELECT_PIC_TO_CUT && resultCode == RESULT_OK) {
            photoUriInMedia = data.getData();//Get the uri of selected photo from other applications
            photoUriInMedia = Uri.fromFile(FileChooser.getFileFromUri(this, photoUriInMedia));
            try {
                currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Gallery picks skip the MediaStore lookup used for camera shots and go straight to
            // cropping.
            Intent intent = new Intent(this, MeCropImageActivity.class);
            intent.putExtra("IMAGE_URI", photoUriInMedia.toString());//Pass selected photo URI to cut activity
            startActivityForResult(intent, CUT_OVER);
        }
    }

    /**
     * Resumes the flow that asked for permissions. Camera requests may cover one or two
     * permissions, and any denial shows the settings dialog plus a toast. Gallery requests look at
     * the first result only and only toast on denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PERMISSION_FROM_CAMERA: {
                // One result means only one of the two camera permissions was missing, so granting
                // it is enough to launch the camera.
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //权限已赋予
                        Print.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        FileProvider.getUriForFile(Freepp.context,
                                                Freepp.context.getPackageName() + ".android7.fileprovider",
                                                mPhotoFile));
                            } else {
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                                Print.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                            }
                            startActivityForResult(intent, CAMERA_RESULT_CUT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        //权限被拒绝
                        showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Two results mean both were missing, and both must be granted. An empty
                    // grantResults, as when the request is interrupted, also ends up in the denial
                    // branch below.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        //权限已赋予
                        Print.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        FileProvider.getUriForFile(Freepp.context,
                                                Freepp.context.getPackageName() + ".android7.fileprovider",
                                                mPhotoFile));
                            } else {
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                                Print.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                            }
                            startActivityForResult(intent, CAMERA_RESULT_CUT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        //权限被拒绝
                        showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case READ_PERMISSION_FROM_PHOTO: {
                // Same launch as the gallery button; a denial shows only a toast, with no settings
                // dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //权限已赋予
                    Intent in = new Intent(Intent.ACTION_PICK);
                    in.setType("image/*");
                    Intent dest = Intent.createChooser(in, Freepp.context.getString(R.string.STRID_058_004));
                    startActivityForResult(dest, SELECT_PIC_TO_CUT);
                } else {
                    //权限被拒绝
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Decodes the image at a content or file URI through the ContentResolver. It returns null when
     * the stream cannot be opened, and decodeStream also yields null for data it cannot decode.
     */
    private Bitmap getBitmapFromInputStream(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 根据图片的路径获取图片的uri
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        // Resolves a file to a MediaStore image URI by matching its absolute path in the DATA
        // column.
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=? ",
                new String[]{filePath}, null);

        // On a match the id is appended to the external images base URI; for example, id 42
        // becomes its final path segment "42".
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            // With no match the file is registered by inserting a row holding only its path, and
            // the new row's URI is returned. A missing file yields null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
            } else {
                return null;
            }
        }
    }


    /**
     * Length in UTF-16 units must be 1 to 16 inclusive. For example, "" gives false, a
     * 16-character name gives true, and a 17-character name gives false.
     */
    public boolean isNameValid(String name) {
        if (name.length() >= 1 && name.length() <= 16) {
            return true;
        } else
            return false;
    }

    /**
     * Last URL received from a successful avatar upload, already cut down to its first
     * comma-separated part.
     */
    private String avatarUrl = "";
    private String currentPid = "";
    /**
     * Path of the most recent cropped JPEG; empty until the first crop has been saved.
     */
    private String cropImagePath = "";


}
