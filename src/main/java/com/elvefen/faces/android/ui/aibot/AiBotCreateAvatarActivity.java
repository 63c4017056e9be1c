/*
 * Lets the user give an AI bot a sex and an optional avatar photo, then saves the result before
 * opening AiBotHomeActivity. A photo comes from the camera or a picked image, passes through
 * MeCropImageActivity, and is held in currentBitmap as the cropped, masked preview. When the user
 * presses Next without a photo, only the sex is sent as a SetProfileBot command, and the reply
 * arrives in callBackUIListener. With a photo, saveImage writes a JPEG and uploads it, and the
 * upload result arrives in handleMessage. Both paths update the stored AiBotProfile before moving
 * on, and cropImagePath lets a failed upload be retried.
 */
package com.elvefen.faces.android.ui.aibot;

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
import android.os.Build;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.SetProfileBot;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.me.MeCropImageActivity;
import com.elvefen.faces.android.ui.me.MeEditActivity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileLog;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AiBotCreateAvatarActivity extends BaseActivity implements NIMHttpUICallbackListener, View.OnClickListener, Handler.Callback {
    private static final String TAG = AiBotCreateAvatarActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a gallery pick,
     * a camera shot and a finished crop apart.
     */
    private static final int SELECT_PIC_TO_CUT = 111;

    private static final int CAMERA_RESULT_CUT = 222;

    private static final int CUT_OVER = 333;

    private ImageView avatarImageView;

    private ImageView mIvBack;

    private RadioGroup radioGroup;

    /**
     * Sent as is to the server and stored on the profile, and kept in step with the radio group;
     * it is "Male" until the user checks rb_woman.
     */
    private String sex = "Male";

    private Button nextBtn;

    private TextView skipBtn;

    /**
     * The file the camera app writes into, in the public Pictures directory; onActivityResult
     * looks it up by name in MediaStore.
     */
    private File mPhotoFile;

    private Uri mPhotoOnSDCardUri;

    /**
     * MediaStore content URI of the chosen photo; reset to null before each camera shot so
     * onActivityResult can tell whether the lookup found a row.
     */
    private Uri photoUriInMedia;

    /**
     * Saved in onSaveInstanceState so the camera target can be rebuilt if this activity is
     * recreated while the camera app is in front.
     */
    private String mPhotoName;

    /**
     * Request codes for permission prompts; onRequestPermissionsResult uses them to decide whether
     * to open the camera or the gallery afterwards.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 44;

    private final int READ_PERMISSION_FROM_PHOTO = 55;

    /**
     * Only slot profileIndex, which stays 0 here, is written by saveImage.
     */
    private String[] mEachProfileLogoPath = new String[5];

    private int profileIndex = 0;

    private File mPhotoPath;

    private File mSystemPhotoFilePath;

    private AiBotProfile mAiBotProfile;

    /**
     * Null means no photo has been chosen, so Next sends only the sex and the radio buttons may
     * swap the placeholder image.
     */
    private Bitmap currentBitmap = null;

    /**
     * The tag returned by CommandManager.pushCommand, used in callBackUIListener to ignore
     * responses to other requests.
     */
    private int currentRequestId;

    /**
     * Canonical path of the last avatar JPEG written by saveImage; the retry dialog re-uploads
     * this file without encoding it again.
     */
    private String cropImagePath = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aibot_avatar);
        // Clears the first-run flag as soon as this screen opens, before anything is saved.
        Freepp.getConfig().put("key.aibot.first", false);
        // The profile is loaded once here and then changed in place and written back by the upload
        // and SetProfileBot success handlers.
        mAiBotProfile = AiBotProfileManager.getInstance().queryAiBotProfileByPid(Util.getCurrentProfileId());
        // These two registrations deliver upload events and command responses to this activity
        // until onDestroy removes them.
        UiEventCenter.subscribe("NIM_FILE_TOPIC", this);
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        findViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the two registrations in onCreate, so no callbacks reach this activity after it
        // is destroyed.
        UiEventCenter.unSubscribe("NIM_FILE_TOPIC", this);
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                if (HttpUtil.isInternetAvailable()) {
                    // Next stays disabled while a request is in flight; each failure path turns it
                    // back on.
                    nextBtn.setEnabled(false);
                    showProDlg(null);

                    // With no photo, only the sex goes to the server, and the reply is handled in
                    // handleSetProfileBotResult. With a photo, the upload result is handled in
                    // handleMessage.
                    if (null == currentBitmap) {
                        saveSex();
                    }

                    else {
                        saveImage(null);
                    }
                }

                else {
                    Print.toast("No Network");
                }
                break;


            case R.id.btn_back:
                onBackPressed();
                break;


            case R.id.btnCamera:
                // Clears any URI from an earlier pick, so a stale value cannot be mistaken for the
                // new shot in onActivityResult.
                photoUriInMedia = null;
                List<String> per = PermissionUtil.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
                // An empty list means both permissions are already granted. Otherwise only the
                // missing ones are requested, and onRequestPermissionsResult repeats this camera
                // setup.
                if (per.size() == 0) {
                    Log.d(TAG, "takingPhoto---mSystemPhotoFilePath: " + mSystemPhotoFilePath);
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        mPhotoName = getPhotoFileName();
                        mPhotoFile = new File(mSystemPhotoFilePath, mPhotoName);
                        if (!mPhotoFile.exists()) {
                            // Creates an empty file up front so the camera app has an existing
                            // target to write into.
                            mPhotoFile.createNewFile();
                        }

                        mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                        FileUtil.scanMediaFile(this, mPhotoOnSDCardUri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile));
                        } else {
                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                            FileLog.log(TAG, "" + "------------mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                        }
                        startActivityForResult(intent, CAMERA_RESULT_CUT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ActivityCompat.requestPermissions(this, per.toArray(new String[per.size()]), READ_PERMISSION_FROM_CAMERA);
                }
                break;


            case R.id.btnAlbum:
                List<String> permission = PermissionUtil.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                if (permission.size() == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, Freepp.context.getString(R.string.STRID_058_004)), SELECT_PIC_TO_CUT);
                } else {
                    ActivityCompat.requestPermissions(this, permission.toArray(new String[permission.size()]), READ_PERMISSION_FROM_PHOTO);
                }
                break;
        }
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quotes make Faces a literal, so its letters are not read as pattern letters. Two
        // calls in the same second give the same name, and the camera code then reuses the
        // existing file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'Faces'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";

    }


    @Override
    public boolean handleMessage(Message msg) {
        // Only upload results are handled. Other what values fall through, and returning false
        // leaves them to the Handler's own handling.
        Bundle bundle = msg.getData();
        String requestCode = bundle.getString("key.request.code");
        switch (msg.what) {
            case FilePushMessage.MSG_UPLOAD_WHAT:
                hideProDlg();
                String requestCode2 = bundle.getString("key.request.code");
                String requestId = bundle.getString("key.id");
                // On success, the returned URL becomes the large avatar image and the local JPEG
                // path is kept with the profile before it is saved.
                if ("UploadFile.Success".equals(requestCode2)) {
                    String url = bundle.getString("key.url");
                    mAiBotProfile.setSex(sex);
                    mAiBotProfile.getAvatar().setL(url);
                    mAiBotProfile.setLocalAvatarPath(cropImagePath);
                    AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(mAiBotProfile);
                    startNextActivity();
                } else {
                    hideProDlg();
                    nextBtn.setEnabled(true);
                    // requestCode was read from the same bundle key before the switch, so the
                    // toast and requestCode2 describe the same result.
                    Print.toastForHttpCallback(requestCode, "UploadFile");
                    // The dialog lets the user retry the upload of the file already written,
                    // without pressing Next again.
                    showUploadFailDialog();
                }
                break;
        }

        return false;
    }

    private void findViews() {
        RelativeLayout layTitle = (RelativeLayout) findViewById(R.id.lay_title);
        layTitle.setBackgroundColor(ThemeUtils.getColorByIndex());

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_man:
                        sex = "Male";
                        // The placeholder follows the chosen sex only while no photo is set, so
                        // switching sex never hides a picked photo.
                        if (null == currentBitmap) {
                            avatarImageView.setImageResource(R.drawable.aibot_avatar_man);
                        }
                        break;
                    case R.id.rb_woman:
                        sex = "Female";
                        if (null == currentBitmap) {
                            avatarImageView.setImageResource(R.drawable.aibot_avatar_woman);
                        }
                        break;
                }
            }
        });

        nextBtn = (Button) findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this);
        nextBtn.setBackgroundColor(ThemeUtils.getColorByIndex());

        mIvBack = (ImageView) findViewById(R.id.btn_back);
        mIvBack.setOnClickListener(this);

        skipBtn = (TextView) findViewById(R.id.btnSkip);
        skipBtn.setOnClickListener(this);

        findViewById(R.id.btnCamera).setOnClickListener(this);
        findViewById(R.id.btnAlbum).setOnClickListener(this);

        avatarImageView = (ImageView) findViewById(R.id.img_avatar);
        if (currentBitmap != null) {
            avatarImageView.setImageBitmap(ImageUtil.maskBitmap(currentBitmap, R.drawable.avatar_mask));
        }

        // mPhotoPath receives the avatar JPEGs written by saveImage. mSystemPhotoFilePath is the
        // public Pictures directory where the camera writes and which onRestoreInstanceState
        // relies on.
        mPhotoPath = new File(SDCardUtil.AVATAR_PATH);
        mSystemPhotoFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!mSystemPhotoFilePath.exists())
            mSystemPhotoFilePath.mkdirs();

        setNextBtn();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_RESULT_CUT && resultCode == RESULT_OK) {
            FileLog.log(TAG, "" + "---------CAMERA_RESULT_CUT:mPhotoOnSDCardUri=" + mPhotoOnSDCardUri);
            // The new shot must be scanned before the MediaStore query below can find a row for
            // it.
            FileUtil.scanMediaFile(this, mPhotoOnSDCardUri);
            Uri uriMedia = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Matches by display name, which is the timestamped name from getPhotoFileName. If
            // several rows match, moveToLast picks the last one and reads its first column as the
            // row id.
            Cursor c = getContentResolver().query(uriMedia, null, "_display_name=?", new String[] {mPhotoFile.getName()}, null);
            FileLog.log(TAG, "" + "---------mPhotoFile.getName()=" + mPhotoFile.getName());
            if (c != null && c.getCount() > 0) {
                FileLog.log(TAG, "" + "---------enter");
                c.moveToLast();
                long id = c.getLong(0);
                photoUriInMedia = ContentUris.withAppendedId(uriMedia, id);
                c.close();
            }

            // When MediaStore has no row yet, a content URI is built from the file itself by
            // MeEditActivity.getImageContentUri, so cropping can still go ahead.
            if (photoUriInMedia == null) {
                Uri imageContentUri = MeEditActivity.getImageContentUri(getApplicationContext(), mPhotoFile);
                Intent cropImageintent = new Intent(AiBotCreateAvatarActivity.this, MeCropImageActivity.class);
                cropImageintent.putExtra("IMAGE_URI", imageContentUri.toString());
                startActivityForResult(cropImageintent, CUT_OVER);
            } else {
                try {
                    // Loading the full-size bitmap can run out of memory, which is why
                    // OutOfMemoryError is caught too. In that case an alert is shown and no crop
                    // is started.
                    currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    showAlertDialogWithOK(getString(R.string.STRID_024_018), getString(R.string.STRID_999_000), null);
                    return;
                }


                Intent cropImageintent = new Intent(AiBotCreateAvatarActivity.this, MeCropImageActivity.class);
                cropImageintent.putExtra("IMAGE_URI", photoUriInMedia.toString());
                startActivityForResult(cropImageintent, CUT_OVER);
            }
        } else if (requestCode == CUT_OVER && resultCode == RESULT_OK) {
            if (data != null) {
                // The cropped image is taken from the shared Freepp.cropped field, not from the
                // returned intent; data is only checked to be non-null.
                currentBitmap = Freepp.cropped;
                avatarImageView.setImageBitmap(ImageUtil.maskBitmap(currentBitmap, R.drawable.avatar_mask));
                setNextBtn();
            }
        }


        else if (requestCode == SELECT_PIC_TO_CUT && resultCode == RESULT_OK) {
            photoUriInMedia = data.getData();
            photoUriInMedia = Uri.fromFile(FileChooser.getFileFromUri(this, photoUriInMedia));
            try {
                // This bitmap is replaced by the crop result; if loading fails, the crop is still
                // started with the same URI.
                currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUriInMedia);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent cropImageintent = new Intent(AiBotCreateAvatarActivity.this, MeCropImageActivity.class);
            cropImageintent.putExtra("IMAGE_URI", photoUriInMedia.toString());
            startActivityForResult(cropImageintent, CUT_OVER);
        }

    }


    private Bitmap getBitmapFromInputStream(Uri uri) {
        try {
            return BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    private void cutPhoto(Intent data) {
        Log.d(TAG, "cutPhoto---photoUriInMedia: " + photoUriInMedia);
        if (data != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");

            intent.setDataAndType(photoUriInMedia, "image/*");
            intent.putExtra("crop", "true");

            intent.putExtra("outputX", 128);
            intent.putExtra("outputY", 128);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            intent.putExtra("return-data", true);

            startActivityForResult(intent, CUT_OVER);
        } else {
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

    private void setPrefForCropPic(String key, String value) {
        Log.d(TAG, "setPrefForCropPic");
        SharedPreferences.Editor editor = getSharedPreferences("key.profile.image", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    private Bitmap getclip(Bitmap bitmap) {
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return outputBitmap;
    }


    private void saveSex() {
        // The current profile id is sent as the token, together with the bot's bid, to set the sex
        // on the server.
        String token = Util.getCurrentProfileId();
        String bid = mAiBotProfile.getBid();
        SetProfileBot setProfileBot = new SetProfileBot(token, bid, sex);
        // The returned id is matched against the response tag in callBackUIListener.
        currentRequestId = CommandManager.getInstance().pushCommand(setProfileBot);
    }

    private void saveImage(String imageUrl) {
        Log.i(TAG, "mPhotoPath =" + mPhotoPath);

        // Uses the same timestamp naming as the camera photos, but in the app's avatar directory.
        File avatar = new File(mPhotoPath, getPhotoFileName());
        try {
            avatar.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream out = new FileOutputStream(avatar);
            // JPEG at quality 70. The canonical path is recorded only after the stream has been
            // flushed and closed.
            currentBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();
            out.close();
            mEachProfileLogoPath[profileIndex] = avatar.getCanonicalPath();
            cropImagePath = avatar.getCanonicalPath();
            // Scanning makes the new avatar visible to other apps through MediaStore; the callback
            // only logs the result.
            MediaScannerConnection.scanFile(this, new String[] {avatar.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });

            if (HttpUtil.isInternetAvailable()) {
                // Uploads the file as a large bot head image tagged with the current sex; the
                // result comes back through handleMessage.
                FileManager.getInstance().uploadAvatar(Util.getCurrentProfileId(), avatar.getCanonicalPath(), "bothead", "Large", sex);
            } else {
                // Both upload paths call handleNoNetworkState when the network check fails, here
                // and in the retry dialog.
                handleNoNetworkState();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On a write failure the progress dialog is hidden, and no upload is attempted.
            hideProDlg();
        } catch (IOException e) {
            e.printStackTrace();
            hideProDlg();
        }
    }

    private void startNextActivity() {
        // Hides the progress dialog before leaving, since it was shown when Next was pressed.
        hideProDlg();
        startActivity(new Intent(this, AiBotHomeActivity.class));
    }

    private void handleSuccessResult(String imageUrl) {
        saveImage(imageUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_PERMISSION_FROM_CAMERA:
                // One result means only one of WRITE_EXTERNAL_STORAGE and CAMERA was missing when
                // the request was made. The steps inside match the camera branch of onClick.
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            mPhotoName = getPhotoFileName();
                            mPhotoFile = new File(mSystemPhotoFilePath, mPhotoName);
                            if (!mPhotoFile.exists()) {
                                mPhotoFile.createNewFile();
                            }

                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                            FileUtil.scanMediaFile(this, mPhotoOnSDCardUri);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile));
                            } else {
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                                Log.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                            }
                            startActivityForResult(intent, CAMERA_RESULT_CUT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The else branch expects two results. A zero-length array, which happens
                    // when the request is cancelled, is treated as a denial.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "takingPhoto---mPhotoPath: " + mPhotoPath);
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            mPhotoName = getPhotoFileName();
                            mPhotoFile = new File(mSystemPhotoFilePath, mPhotoName);
                            if (!mPhotoFile.exists()) {
                                mPhotoFile.createNewFile();
                            }

                            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                            FileUtil.scanMediaFile(this, mPhotoOnSDCardUri);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", mPhotoFile));
                            } else {
                                mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
                                Log.d(TAG, "mPhotoOnSDCardUri: " + mPhotoOnSDCardUri);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOnSDCardUri);
                            }
                            startActivityForResult(intent, CAMERA_RESULT_CUT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case READ_PERMISSION_FROM_PHOTO:
                // A zero-length grantResults here, from a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // Opens the same image chooser as the gallery button, now that storage access
                    // is granted.
                    startActivityForResult(Intent.createChooser(intent, Freepp.context.getString(R.string.STRID_058_004)), SELECT_PIC_TO_CUT);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void showUploadFailDialog() {
        // Retry re-uploads cropImagePath without writing the JPEG again. Cancel only dismisses the
        // dialog, and Next is already enabled again, so the user can try once more.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setMessage(getString(R.string.STRID_024_022)).setPositiveButton(getResources().getString(R.string.STRID_000_042), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hideProDlg();
                if (HttpUtil.isInternetAvailable()) {
                    FileManager.getInstance().uploadAvatar(Util.getCurrentProfileId(), cropImagePath, "bothead", "Large", sex);
                } else {
                    handleNoNetworkState();
                }
            }
        }).setNegativeButton(getResources().getString(R.string.STRID_000_038), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();

        dialog.show();
    }

    private void setNextBtn() {
    }

    /**
     * Enabled uses the theme colour, and disabled uses a fixed grey.
     */
    public void enableBtnNext() {
        nextBtn.setEnabled(true);
        nextBtn.setBackgroundColor(ThemeUtils.getColorByIndex());
    }

    public void disableBtnNext() {
        nextBtn.setEnabled(false);
        nextBtn.setBackgroundColor(getResources().getColor(R.color.trgb_ffcccccc));
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the photo name is kept; onRestoreInstanceState rebuilds mPhotoFile and
        // mPhotoOnSDCardUri from it.
        outState.putString("mPhotoName", mPhotoName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so mSystemPhotoFilePath is already set by findViews. It restores
        // only when this instance has no name of its own yet.
        if (TextUtils.isEmpty(mPhotoName) && !TextUtils.isEmpty(savedInstanceState.getString("mPhotoName"))) {
            mPhotoName = savedInstanceState.getString("mPhotoName");
            mPhotoFile = new File(mSystemPhotoFilePath, mPhotoName);
            mPhotoOnSDCardUri = Uri.fromFile(mPhotoFile);
            FileLog.log(TAG, "" + "----------onRestoreInstanceState:mPhotoName=" + mPhotoName);
            FileLog.log(TAG, "" + "----------onRestoreInstanceState:mPhotoOnSDCardUri=" + mPhotoOnSDCardUri);
            FileLog.log(TAG, "" + "----------onRestoreInstanceState:mPhotoFile.getName()=" + mPhotoFile.getName());
        }
    }

    @Override
    public void callBackUIListener(NIMReqResponse nimHttpResponse) {
        // Checks in order: null response, a tag that is not this activity's current request, then
        // a null result; any of these ends the callback without changes.
        if (null == nimHttpResponse) {
            return;
        }

        if (currentRequestId != nimHttpResponse.getTag()) {
            return;
        }

        int requestId = Integer.valueOf(nimHttpResponse.getRequestId());
        if (nimHttpResponse.getResult() == null)
            return;
        String type = nimHttpResponse.getResult().getType();
        switch (requestId) {
            // SetProfileBot request
            case HttpUiMessage.TYPE_SET_PROFILE_BOT:
                handleSetProfileBotResult(type, nimHttpResponse);
                break;


        }

    }

    private void handleSetProfileBotResult(String type, final NIMReqResponse result) {
        try {
            hideProDlg();
            // A null type throws inside the try, so it ends up in the catch and is reported
            // through HttpUtil.showError.
            if (type.equals("SetProfileBot.Success")) {
                mAiBotProfile.setSex(sex);
                AiBotProfileManager.getInstance().insertOrUpdateCurAiBotProfile(mAiBotProfile);
                // On success the home screen opens and this activity finishes, so Back does not
                // return here.
                startNextActivity();
                finish();
            } else {
                // The error dialog shows the returned type string, and Next is enabled again so
                // the user can retry.
                showErrorAlertDialog(getString(R.string.STRID_998_004), type, null);
                nextBtn.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HttpUtil.showError(result.getResult(), "SetUserSetting");
        }
    }
}
