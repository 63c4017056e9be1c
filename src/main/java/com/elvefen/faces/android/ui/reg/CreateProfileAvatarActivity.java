/*
 * Lets the user give a newly created profile an avatar during registration, either from a camera
 * capture or from a gallery pick, and sends each image through MeCropImageActivity before saving
 * it. The camera and gallery buttons first ask for any missing permissions and continue in
 * onRequestPermissionsResult; onActivityResult sends capture and pick results to the crop screen
 * under CUT_OVER, and reads the crop back from the shared Freepp.cropped bitmap into
 * currentBitmap. Next writes currentBitmap as a JPEG, records its path in shared preferences and
 * asks FileManager to upload it. The upload and profile results arrive in handleMessage through
 * the two UiEventCenter topics subscribed in onCreate. On success, handleMessage stores the
 * returned URL in the cached profile, and startMainActivity copies the newest local profile into
 * the app config before opening MainActivity in a fresh task.
 */
package com.elvefen.faces.android.ui.reg;

import android.Manifest;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.SynToDbImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.me.MeCropImageActivity;
import com.elvefen.faces.android.ui.me.MeEditActivity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements Handler.Callback so that messages posted on the subscribed UiEventCenter topics reach
 * handleMessage on this instance.
 */
public class CreateProfileAvatarActivity extends BaseActivity implements View.OnClickListener, Handler.Callback
{
    private final static String TAG = CreateProfileAvatarActivity.class.getSimpleName();

    /**
     * Request code for the camera capture; the captured file is never used directly and always
     * goes on to the crop screen.
     */
    private final static int CAMERA_RESULT_CUT = 222;
    /**
     * Request code shared by MeCropImageActivity and the system crop intents in cutPhoto; its
     * result is what fills currentBitmap.
     */
    private final static int CUT_OVER = 333;
    /**
     * Request code for the gallery picker; like the camera result, the picked image is forwarded
     * to cropping.
     */
    private static final int SELECT_PIC_TO_CUT = 111;

    /**
     * Permission request codes that route the grant result back to the matching launch in
     * onRequestPermissionsResult; contacts use the literal 49 there instead.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 44;
    private final int READ_PERMISSION_FROM_PHOTO = 55;

    private Button nextBtn;
    private TextView skipBtn;
    private ImageView avatarImageView;

    /**
     * Cropped avatar waiting to be saved; null means no image chosen, which keeps Next disabled
     * and makes saveImage skip straight to the next screen.
     */
    private Bitmap currentBitmap;
    /**
     * One saved-path slot per profile, indexed by profileIndex, so saveImage needs profileIndex in
     * the range 0 to 4.
     */
    private String[] mEachProfileLogoPath = new String[5];
    private ImageView mIvBack;
    /**
     * mPhotoPath is the app avatar directory that saved JPEGs go to, while mSystemPhotoFilePath is
     * the public Pictures directory the camera writes into.
     */
    private File mPhotoPath, mSystemPhotoFilePath;
    private String email;
    private int mode;
    private String cCode;
    private String password;
    private String salt;
    private String info;
    private int profileIndex = 0;
    /**
     * Built in getBundle from the registration extras.
     */
    private MyProfile profile;

    /**
     * MediaStore content URI of a capture or file URI of a pick; it is reset to null before each
     * camera launch so that onActivityResult can tell whether its MediaStore lookup found the new
     * photo.
     */
    private Uri photoUriInMedia;

    //record the current request id;
    private String currentRequestId;
    private Map map;

    /**
     * avatarUrl begins as the bundle's avatar_url, read as a local file path, and is replaced by
     * the server URL after upload; currentPid is the profile id that the upload and the URL update
     * target.
     */
    private String profileID, avatarUrl = "", currentPid = "";
    /**
     * File URI of the capture, assigned only below API 24, so on newer devices it keeps any
     * earlier value or stays null.
     */
    private Uri mPhotoOnSDCardUri;
    /**
     * Canonical path of the last JPEG written by saveImage, reused by the retry button in
     * showUploadFailDialog.
     */
    private String cropImagePath = "";
    /**
     * Target file handed to the camera; its name is later matched against DISPLAY_NAME in
     * MediaStore.
     */
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_profile_avatar);
        // Both subscriptions must stay paired with the unSubscribe calls in onDestroy, or results
        // would keep reaching a destroyed activity.
        UiEventCenter.subscribe("NIM_FILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        // getBundle must run before findViews, because findViews shows currentBitmap decoded from
        // the bundle path and sets the Next state from it.
        getBundle();
        findViews();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        UiEventCenter.unSubscribe("NIM_FILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_back:
                onBackPressed();
                break;
            // Skip saves no avatar and goes directly to MainActivity.
            case R.id.btnSkip:
                startNextActivity();
                break;
            case R.id.btn_next:
                if (HttpUtil.isInternetAvailable())
                {
                    // Next is disabled before the save starts so a second tap cannot start a
                    // second upload; the failure branches in handleMessage and startMainActivity
                    // turn it back on.
                    nextBtn.setEnabled(false);
                    showProDlg(null);
                    saveImage();
                }
                else
                {
                    Print.toast("No Network");
                }
                break;
            case R.id.btnCamera:
                photoUriInMedia = null;
                // checkPermission returns only the permissions not yet granted, so an empty list
                // launches the camera at once, and otherwise the launch resumes in
                // onRequestPermissionsResult.
                List<String> permissionListCamera = PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

                if (permissionListCamera.size() != 0)
                {
                    ActivityCompat.requestPermissions(this, permissionListCamera.toArray(new String[permissionListCamera.size()]), READ_PERMISSION_FROM_CAMERA);
                }
                else
                {
                    Log.d(TAG, "takingPhoto---mSystemPhotoFilePath: " + mSystemPhotoFilePath);
                    try
                    {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());
                        if (android.os.Build.VERSION.SDK_INT >= 24)
                        {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile));
                        }
                        else
                        {
                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                            Log.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);

                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                        }

                        startActivityForResult(intent, CAMERA_RESULT_CUT);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btnAlbum:
                // The gallery path requests storage access only; the camera path also needs
                // CAMERA.
                List<String> permissionListPhoto = PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionListPhoto.size() != 0)
                {
                    ActivityCompat.requestPermissions(this, permissionListPhoto.toArray(new String[permissionListPhoto.size()]), READ_PERMISSION_FROM_PHOTO);
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, Freepp.context.getString(R.string.STRID_058_004)), SELECT_PIC_TO_CUT);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds a name from the current time with the quoted literal Faces, giving Faces_ followed by
     * yyyyMMdd_HHmmss and .jpg; two calls within the same second produce the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'Faces'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Never set to true, so every message is reported as not handled.
        boolean isResolved = false;

        Bundle data = msg.getData();
        String code = data.getString("key.request.code");
        switch (msg.what)
        {
            // profile list result
            case NIMProfileUiMessage.MSG_GET_PROFILE_LIST_WHAT:
                // A successful profile-list result calls saveImage with a null pid, which falls
                // back to profileID.
                if ("GetProfileList.Success".equals(code))
                {
                    handleSuccessResult(null);
                }
                else
                {
                    hideProDlg();
                    Print.toastForHttpCallback(code, "GetProfile");
                    nextBtn.setEnabled(true);
                }

                break;

            // create profile result
            case NIMProfileUiMessage.MSG_CREATE_PROFILE_WHAT:
                // On create success the new pid from key.data becomes currentPid for the upload.
                if ("CreateProfile.Success".equals(code))
                {
                    String pid = data.getString("key.data");
                    handleSuccessResult(pid);
                }
                else
                {
                    hideProDlg();
                    nextBtn.setEnabled(true);
                    Print.toastForHttpCallback(code, "CreateProfile");
                }

                break;

            // upload file result
            case FilePushMessage.MSG_UPLOAD_WHAT:
                // The progress dialog is hidden first for both upload outcomes.
                hideProDlg();
                code = data.getString("key.request.code");
                final String nid = data.getString("key.id");

                Print.d(TAG, "code=" + code + ", id=" + nid);
                if ("UploadFile.Success".equals(code))
                {
                    // Writes the server URL into the cached profile for currentPid and then passes
                    // that same object to addProfile; the lookup expects currentPid to be a key of
                    // getCurrentLocalProfiles().
                    avatarUrl = data.getString("key.url");

                    Log.i(TAG,"avatar URL =" + avatarUrl);
                    ((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(currentPid)).setAvatarUrl(avatarUrl);
                    NIMProfileManager.getInstance().addProfile((BaseProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(currentPid));

                    startNextActivity();
                }
                else
                {
                    hideProDlg();
                    nextBtn.setEnabled(true);
                    Print.toastForHttpCallback(code, "UploadFile");
                    // A failed upload offers a retry dialog instead of moving on.
                    showUploadFailDialog();
                }

                break;
            default:
                break;
        }

        return isResolved;
    }

    private void findViews()
    {
        nextBtn = findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this);

        mIvBack = findViewById(R.id.btn_back);
        mIvBack.setOnClickListener(this);

        skipBtn = findViewById(R.id.btnSkip);
        skipBtn.setOnClickListener(this);

        ImageView btnCamera = findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(this);
        ImageView btnAlbum = findViewById(R.id.btnAlbum);
        btnAlbum.setOnClickListener(this);
        avatarImageView = findViewById(R.id.img_avatar);
        // Shows an avatar decoded from the bundle path, shaped by the avatar_mask drawable.
        if (currentBitmap != null)
        {
            avatarImageView.setImageBitmap(ImageUtil.maskBitmap(currentBitmap, R.drawable.avatar_mask));
        }


        mPhotoPath = new File(SDCardUtil.AVATAR_PATH);
        // The public Pictures directory is created if missing so the camera has somewhere to write
        // the capture file.
        mSystemPhotoFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!mSystemPhotoFilePath.exists()) {
            mSystemPhotoFilePath.mkdirs();
        }

        // Next starts enabled only when the bundle supplied a readable avatar file.
        setNextBtn();
    }

    private void getBundle()
    {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            cCode = bundle.getString("country_code");
            email = bundle.getString("email");
            // getInt gives 0 when the extra is absent, which selects the first slot of
            // mEachProfileLogoPath.
            profileIndex = bundle.getInt("profileIndex");
            profileID = bundle.getString("profileId");
            avatarUrl = bundle.getString("avatar_url");

            // avatar_url is treated as a local path and decoded only when that file exists;
            // otherwise currentBitmap stays null.
            if(!TextUtils.isEmpty(avatarUrl)){
                File f = new File(avatarUrl);

                if (f.exists())
                {
                    currentBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
            }

            // Creates the profile from the bundle's name, nickname and avatar path, with the
            // current time and profileIndex; the other fields are empty strings.
            profile = new MyProfile("", "", "", bundle.getString("name"), bundle.getString("nickname"), avatarUrl, "", "", System.currentTimeMillis(), profileIndex, "");
            mode = bundle.getInt("profileFlow");
            Print.d(TAG, "profile " + profile.toString());
        }
        else
        {
            Print.d(TAG, "The bundle is null");
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (CAMERA_RESULT_CUT == requestCode && resultCode == RESULT_OK) {
            // Asks the media scanner to index the capture and the images collection before the
            // lookup below, so the new file can appear in MediaStore.
            FileUtil.scanMediaFile(this, mPhotoOnSDCardUri);
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            FileUtil.scanMediaFile(this, uri);

            // Searches MediaStore for rows whose DISPLAY_NAME equals the capture file name;
            // moveToLast picks the last match, and column 0 is read as the row id for the content
            // URI.
            Cursor cursor = getContentResolver().query(uri, null, MediaStore.Images.ImageColumns.DISPLAY_NAME + "='" + mPhotoFile.getName() + "'", null, null);
            if (cursor != null)
            {
                if (cursor.getCount() > 0) {
                    cursor.moveToLast();
                    long id = cursor.getLong(0);
                    photoUriInMedia = ContentUris.withAppendedId(uri, id);
                    cursor.close();
                }
            }

            // When MediaStore has no row yet, a content URI is derived from the file itself
            // through MeEditActivity.getImageContentUri.
            if (null == photoUriInMedia)
            {
                Uri uriForCrop = MeEditActivity.getImageContentUri(getApplicationContext(), mPhotoFile);

                Intent mIntent = new Intent(this, MeCropImageActivity.class);
                mIntent.putExtra("IMAGE_URI", uriForCrop.toString());
                startActivityForResult(mIntent, CUT_OVER);
            }
            else
            {
                try
                {
                    // Decodes the image only as a readability test; an exception or
                    // OutOfMemoryError shows an alert and stops before the crop screen opens.
                    Bitmap checkedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
                }
                catch (final Exception | OutOfMemoryError e)
                {
                    e.printStackTrace();
                    showAlertDialogWithOK(getString(R.string.STRID_024_018), getString(R.string.STRID_999_000), null);
                    return;
                }

                Intent mIntent = new Intent(this, MeCropImageActivity.class);
                mIntent.putExtra("IMAGE_URI", photoUriInMedia.toString());
                startActivityForResult(mIntent, CUT_OVER);
            }
        }
        else if (CUT_OVER == requestCode && data != null && resultCode == RESULT_OK)
        {
            currentBitmap = Freepp.cropped;
            avatarImageView.setImageBitmap(ImageUtil.maskBitmap(currentBitmap, R.drawable.avatar_mask));
            setNextBtn();
        }
        else if (SELECT_PIC_TO_CUT == requestCode && resultCode == RESULT_OK)
        {
            photoUriInMedia = data.getData();
            photoUriInMedia = Uri.fromFile(FileChooser.getFileFromUri(this, photoUriInMedia));

            try
            {
                Bitmap pickedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Intent mIntent = new Intent(this, MeCropImageActivity.class);
            mIntent.putExtra("IMAGE_URI", photoUriInMedia.toString());
            startActivityForResult(mIntent, CUT_OVER);
        }
    }

    /**
     * Opens the URI through the ContentResolver and decodes it, returning null when the source
     * cannot be found; decodeStream itself returns null for data it cannot decode.
     */
    private Bitmap getBitmapFromInputStream(Uri inputUri)
    {
        InputStream input = null;
        try
        {
            input = getContentResolver().openInputStream(inputUri);
            return BitmapFactory.decodeStream(input);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts the system crop action for a square 128 by 128 result with return-data set, so the
     * crop comes back in the result intent; a non-null data uses photoUriInMedia, and otherwise
     * the capture's file URI.
     */
    private void cutPhoto(Intent data)
    {
        Log.d(TAG, "cutPhoto---photoUriInMedia: " + photoUriInMedia);
        if (data != null)
        {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(photoUriInMedia, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", 128);
            intent.putExtra("outputY", 128);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, CUT_OVER);
        }
        else
        {
            Log.d(TAG, "cutPhoto---mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(mPhotoOnSDCardUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", 128);
            intent.putExtra("outputY", 128);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, CUT_OVER);
        }
    }

    private void setPrefForCropPic(final String key, final String value)
    {
        Log.d(TAG, "setPrefForCropPic");
        // Mode 0 is MODE_PRIVATE; commit writes synchronously and its boolean result is ignored.
        SharedPreferences settings = getSharedPreferences("key.profile.image", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Produces a circular copy by drawing an opaque circle on a transparent ARGB_8888 canvas and
     * then drawing the bitmap with SRC_IN, which keeps pixels only inside the circle; a 200 by 300
     * bitmap gives a circle centred at (100,150) with radius 100, leaving the top and bottom 50
     * rows transparent.
     */
    private Bitmap getclip(Bitmap bitmap)
    {

        Bitmap roundBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);
        Paint paint = new Paint();

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, src, paint);
        return roundBitmap;
    }

    /**
     * Used by Next; the null pid makes the upload target profileID.
     */
    private void saveImage()
    {
        saveImage(null);
    }

    private void saveImage(final String pid){
        // With nothing to save, the flow continues as if Skip were pressed.
        if (currentBitmap == null)
        {
            startNextActivity();
            return;
        }
        showProDlg(getResources().getString(R.string.STRID_023_002), null);

        Log.i(TAG,"mPhotoPath =" + mPhotoPath);
        File file = new File(mPhotoPath, getPhotoFileName());

        try
        {
            // A createNewFile failure is only logged; if the file then cannot be opened,
            // FileOutputStream throws FileNotFoundException, which the catch below turns into
            // hiding the dialog.
            file.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        FileOutputStream os;
        try
        {
            os = new FileOutputStream(file);
            // Written as JPEG at quality 70.
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
            os.flush();
            os.close();

            // A pid from a create-profile result takes priority over the bundle's profileId.
            currentPid = pid == null ? profileID :pid;

            mEachProfileLogoPath[profileIndex] = file.getCanonicalPath();

            cropImagePath = file.getCanonicalPath();
            // The key combines pid and slot, so pid p1 with profileIndex 2 stores under
            // KEY_FOR_CROP_PIC_PATH_p1_2.
            setPrefForCropPic("KEY_FOR_CROP_PIC_PATH_" + currentPid + "_" + profileIndex, mEachProfileLogoPath[profileIndex]);

            // let the media scanner index the saved image
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }

            });

            // Network is checked again because time may have passed since the Next tap; without
            // it, the flow goes to handleNoNetworkState.
            if (HttpUtil.isInternetAvailable())
            {
                FileManager.getInstance().uploadAvatar(currentPid, file.getCanonicalPath(), "avatar", "Large");
            }
            else
            {
                handleNoNetworkState();
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            hideProDlg();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            hideProDlg();
        }

    }

    /**
     * Every forward path out of this screen, whether skip, success or declined retry, ends in
     * MainActivity.
     */
    private void startNextActivity()
    {
        startMainActivity();
    }

    private void startAddIdentity()
    {
        hideProDlg();
        nextBtn.setEnabled(true);
        // Takes the last entry of the local profile list as the new profile and publishes its
        // name, avatar, colour and id into the config.
        Freepp.getConfig().put("key.profile.name", ((MyProfile) NIMProfileManager.getInstance().getAllLocalProfiles().get(NIMProfileManager.getInstance().getAllLocalProfiles().size() - 1)).getName());
        Freepp.getConfig().remove("key.profile.avatar");
        Freepp.getConfig().put("key.profile.avatar", ((MyProfile) NIMProfileManager.getInstance().getAllLocalProfiles().get(NIMProfileManager.getInstance().getAllLocalProfiles().size() - 1)).getAvatarUrl());

        Freepp.getConfig().put("key.profile.color", ThemeUtils.getProfileColorArray()[ThemeUtils.checkColorIndex(((MyProfile) NIMProfileManager.getInstance().getAllLocalProfiles().get(NIMProfileManager.getInstance().getAllLocalProfiles().size() - 1)).getColorIndex())]);
        Freepp.getConfig().put("key.current.profile.id", ((MyProfile) NIMProfileManager.getInstance().getAllLocalProfiles().get(NIMProfileManager.getInstance().getAllLocalProfiles().size() - 1)).getPid());

        notifyChangeProfile();

        Intent loginIntent;
        // An unset account type counts as mobile, which opens CreateIdentityActivity; any other
        // value opens CreateIdentityByMobileActivity.
        if (TextUtils.equals(Freepp.getConfig().getString("key.cur.account.type", "mobile"), "mobile")){
            loginIntent = new Intent(this, CreateIdentityActivity.class);
        }else{
            loginIntent = new Intent(this, CreateIdentityByMobileActivity.class);
        }

        Bundle bundle = new Bundle();
        // Passes the bundle's profileId on, not a pid returned by profile creation.
        bundle.putString("profileId", profileID);
        loginIntent.putExtras(bundle);
        startActivity(loginIntent);

    }

    private void startMainActivity()
    {
        hideProDlg();
        nextBtn.setEnabled(true);

        // The newest profile is taken to be the last element, so an empty list would throw
        // IndexOutOfBoundsException.
        List<MyProfile> profiles = NIMProfileManager.getInstance().getAllLocalProfiles();
        MyProfile profile = profiles.get(profiles.size() - 1);

        String id = profile.getPid();
        Freepp.getConfig().put("key.profile.name", profile.getName());
        // Removes the old avatar entry before the put, so it is replaced even when the new value
        // is null.
        Freepp.getConfig().remove("key.profile.avatar");
        Freepp.getConfig().put("key.profile.avatar", profile.getAvatarUrl());
        // The stored colour index goes through checkColorIndex before it indexes the colour array.
        Freepp.getConfig().put("key.profile.color", ThemeUtils.getProfileColorArray()[ThemeUtils.checkColorIndex(profile.getColorIndex())]);
        Freepp.getConfig().put("key.current.profile.id", profile.getPid());

        notifyChangeProfile();

        Intent mIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the registration screens, so Back from MainActivity
        // does not return here.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.putExtra("jumpPage", "jumpPage");
        this.startActivity(mIntent);
    }

    /**
     * Both profile-list and create-profile success funnel into the same save and upload, differing
     * only in pid.
     */
    private void handleSuccessResult(String pid)
    {
        saveImage(pid);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        switch (requestCode)
        {
            case READ_PERMISSION_FROM_CAMERA:
                // The camera request asked for only the permissions that were missing, so
                // grantResults may hold one entry or two; a single entry decides alone.
                if (grantResults.length == 1)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                        try
                        {
                            // Repeats the camera launch from onClick once the grant arrives.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());
                            if (android.os.Build.VERSION.SDK_INT >= 24)
                            {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile));
                            }
                            else
                            {
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                                Log.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                            }

                            startActivityForResult(intent, CAMERA_RESULT_CUT);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // With two entries both must be granted; an empty array, which a cancelled
                    // request returns, falls through to the toast.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                        try
                        {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mPhotoFile = new File(mSystemPhotoFilePath, getPhotoFileName());
                            if (android.os.Build.VERSION.SDK_INT >= 24)
                            {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile));
                            }
                            else
                            {
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                                Log.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                            }

                            startActivityForResult(intent, CAMERA_RESULT_CUT);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case READ_PERMISSION_FROM_PHOTO:
                // An empty result also counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, Freepp.context.getString(R.string.STRID_058_004)), SELECT_PIC_TO_CUT);
                }
                else
                {
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
                break;

            // contacts permission
            case 49:
                // Code 49 comes from checkContactPermission; a denial or an unexpected result
                // records key.is.upload.contact as 0 and still continues to MainActivity.
                if (grantResults.length == 1)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        uploadContacts();
                    }
                    else
                    {
                        Freepp.getConfig().put("key.is.upload.contact", 0);
                        startMainActivity();
                    }
                }
                else
                {
                    Print.d(TAG, "Permission get error!!!");
                    Freepp.getConfig().put("key.is.upload.contact", 0);
                    startMainActivity();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Positive button retries the upload of cropImagePath under currentPid, and negative gives up
     * and moves on without an uploaded avatar.
     */
    private void showUploadFailDialog()
    {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setMessage(getString(R.string.STRID_024_022)).setPositiveButton(getResources().getString(R.string.STRID_000_042), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                hideProDlg();
                if (HttpUtil.isInternetAvailable())
                {
                    FileManager.getInstance().uploadAvatar(currentPid, cropImagePath, "avatar", "Large");
                }
                else
                {
                    handleNoNetworkState();
                }
            }
        }).setNegativeButton(getResources().getString(R.string.STRID_000_038), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                startNextActivity();
            }
        }).create().show();
    }

    /**
     * Posts an empty-bundle message on the profile topic; this activity subscribes to that topic
     * too, but handleMessage has no case for MSG_CHANGE_PROFILE_WHAT and ignores it.
     */
    private void notifyChangeProfile()
    {
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        msg.what = NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT;
        msg.setData(data);
        sendMessage(msg);
    }

    private void sendMessage(final Message msg)
    {
        UiEventCenter.post("NIM_PROFILE_TOPIC", msg);
    }

    private void updateAccountProperties()
    {
        NIMAccountManager.getInstance().updateUserProperties(map);
    }

    /**
     * Keeps Next usable only while an avatar bitmap exists.
     */
    private void setNextBtn()
    {
        if (currentBitmap == null)
        {
            disableBtnNext();
        }
        else
        {
            enableBtnNext();
        }
    }

    public void enableBtnNext()
    {
        nextBtn.setEnabled(true);
        nextBtn.setBackgroundColor(getResources().getColor(R.color.RGB_3AB101));
    }

    public void disableBtnNext()
    {
        nextBtn.setEnabled(false);
        nextBtn.setBackgroundColor(getResources().getColor(R.color.trgb_ffcccccc));
    }

    /**
     * Resets key.skip.upload.time to 0 before asking for contacts access.
     */
    private void showDialogForUploadContact()
    {
        Freepp.getConfig().put("key.skip.upload.time", 0L);
        checkContactPermission();
    }

    private void checkContactPermission()
    {
        // Without READ_CONTACTS the request goes out under code 49 and the flow resumes in
        // onRequestPermissionsResult.
        if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS))
        {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 49);
        }
        else
        {
            uploadContacts();
        }
    }

    /**
     * Moves to MainActivity right away in both branches, without waiting for the sync started in
     * the background.
     */
    private void uploadContacts()
    {
        showProDlg(null, null);
        if (HttpUtil.isInternetAvailable())
        {
            syncContact();
        }
        else
        {
            Freepp.getConfig().put("key.is.upload.contact", 0);
        }

        startMainActivity();
    }

    /**
     * Runs requestSyn(true) on a separate minimum-priority, non-daemon thread so the contact sync
     * stays off the UI thread; the thread is not joined.
     */
    private void syncContact()
    {
        Thread thread = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                SynToDbImpl.getInstance().requestSyn(true);
            }
        });
        thread.setDaemon(false);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
