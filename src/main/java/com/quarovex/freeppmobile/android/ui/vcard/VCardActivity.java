/*
 * Shows and edits the signed-in user's vCard: avatar, number and nickname. onResume reloads the
 * entity for the current account and rebinds the views each time. Choosing a new photo opens a
 * camera or album chooser, and either result goes to ClipPictureActivity with the crop path as
 * destination. The crop result is bounded to AVATAR_MAX_SIZE, saved through the vCard manager and
 * shown rounded. mTakePhotoTempName carries the camera output path across the camera round trip
 * and survives recreation through instance state, and onDestroy deletes the camera and crop files.
 */
package com.quarovex.freeppmobile.android.ui.vcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.ui.ClipPictureActivity;
import com.quarovex.freeppmobile.android.ui.reg.VcardSetActivity;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;

public class VCardActivity extends Activity implements View.OnClickListener {
    public static final String TAG = VCardActivity.class.getSimpleName();

    /**
     * Intent extra that carries the current nickname to NicknameActivity. An empty string is sent
     * when no nickname is set.
     */
    public static final String KEY_NICKNAME = "key_nickname";

    /**
     * Request codes read by onActivityResult. Both the camera and album results lead into a
     * REQ_CODE_CUTTER request.
     */
    public static final int REQ_CODE_CAMERA = 11;
    public static final int REQ_CODE_ALBUM = 12;
    public static final int REQ_CODE_CUTTER = 13;

    /**
     * Longest side in pixels that a cropped avatar may keep. Larger crops are passed to
     * ImageUtil.resize with this value as both target dimensions.
     */
    public static final int AVATAR_MAX_SIZE = 600;

    private ImageView mImgAvatar;
    private TextView mTxtNum;
    private TextView mTxtNickname;

    /**
     * Null until loadVCardDataFromDb finds a current account. While it is null, the getters below
     * return empty text and the default drawable.
     */
    private VcardUiEntity mVCard;

    /**
     * Camera output path, set in startCamara and read and cleared when the camera result arrives.
     */
    private String mTakePhotoTempName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vcard_main);
        VcardManagerImpl.getInstances().checkMyVcardInfor();

        initViews();
    }

    @Override
    protected void onResume() {
        // Load before bind so that values changed on the nickname or avatar screens appear when
        // the user returns here.
        loadVCardDataFromDb();
        bindVCardData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the temporary camera capture and the crop output. File.delete simply returns
        // false when a file is absent.
        File file = new File(VcardSetActivity.AVATAR_CAMERA_PATH);
        file.delete();
        File file2 = new File(VcardSetActivity.AVATAR_CROP_PATH);
        file2.delete();
        super.onDestroy();
    }

    public void initViews() {
        mImgAvatar = (ImageView) findViewById(R.id.img_avater);
        mImgAvatar.setOnClickListener(this);
        mTxtNum = (TextView) findViewById(R.id.txt_num);
        mTxtNickname = (TextView) findViewById(R.id.txt_nickname);

        LinearLayout itemAvater = (LinearLayout) findViewById(R.id.lay_avater);
        LinearLayout itemNickname = (LinearLayout) findViewById(R.id.lay_nickname);
        itemAvater.setOnClickListener(this);
        itemNickname.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lay_avater:
            showAvantarDialog();
            break;
        // Tapping the picture opens the full-size viewer only when the manager has a stored
        // bitmap. Otherwise it acts like the avatar row and offers a new photo.
        case R.id.img_avater:
            if (mVCard != null) {
                Bitmap bitmap = VcardManagerImpl.getInstances().getVcardBitmap(mVCard.getNumber());
                if (bitmap == null) {
                    showAvantarDialog();
                } else {
                    startAvatarView();
                }
            } else {
                showAvantarDialog();
            }
            break;
        case R.id.lay_nickname:
            startNicknameEditor();
            break;

        default:
            break;
        }
    }

    private void loadVCardDataFromDb() {
        Account account = AccountManager.getInstance().getCurrentAccount();
        // With no account, mVCard keeps its previous value, which may still be null.
        if (account != null)
            mVCard = VcardManagerImpl.getInstances().getVcardUiEntity(account.number);
    }

    public void bindVCardData() {
        // getAvatar falls back to the contact_header drawable, so an account without a photo still
        // gets a rounded placeholder.
        mImgAvatar.setImageBitmap(ImageUtil.toRoundBitmap(getAvatar()));
        mTxtNum.setText(getNum());
        mTxtNickname.setText(getNickname());
    }

    public void showAvantarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.ARR_VCARD_SELECT_PHOTO, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either condition is enough to continue. The which index follows
                // ARR_VCARD_SELECT_PHOTO: 0 starts the camera and 1 opens the album.
                if (SDCardUtil.getExternalStorageCard() || SDCardUtil.diskSpaceAvailable()) {
                    switch (which) {
                    case 0:
                        startCamara();
                        break;
                    case 1:
                        startAlbum();
                        break;
                    default:
                        break;
                    }
                } else {
                    Toast.makeText(VCardActivity.this, R.string.conv_send_mms_sd_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.create().show();
    }

    public void startCamara() {
        // The output path is kept in a field because the camera result is handled without reading
        // an image location from the returned intent.
        mTakePhotoTempName = VcardSetActivity.AVATAR_CAMERA_PATH;
        Intent intent = new Intent();
        intent.setAction("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTakePhotoTempName)));
        intent.putExtra("camerasensortype", 2);
        intent.putExtra("autofocus", true);
        intent.putExtra("fullScreen", false);
        intent.putExtra("showActionIcons", false);
        startActivityForResult(intent, REQ_CODE_CAMERA);
    }

    public void startAlbum() {
        // The pick returns a URI in the result data, which onActivityResult turns into a file path
        // through getContentUri.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQ_CODE_ALBUM);
    }

    /**
     * Source and destination paths are passed under these keys. On REQ_CODE_CUTTER, this activity
     * reads the crop back from the destination path.
     */
    public void startPhotoCutter(String srcPath, String dstPath) {
        Intent intent = new Intent();
        intent.setClass(this, ClipPictureActivity.class);
        intent.putExtra("key.avatar.src.path", srcPath);
        intent.putExtra("key.avatar.dst.path", dstPath);
        startActivityForResult(intent, REQ_CODE_CUTTER);
    }

    public Bitmap getAvatar() {
        Bitmap bitmap = null;

        // The do/while(false) lets break skip the placeholder decode once the manager supplies a
        // bitmap.
        do {
            if (mVCard != null) {

                bitmap = VcardManagerImpl.getInstances().getVcardBitmap(mVCard.getNumber());
                if (bitmap != null)
                    break;
            }

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contact_header);
        } while (false);

        return bitmap;
    }

    public String getNum() {
        String num = "";

        // A null or empty number becomes an empty string, so setText is never given null.
        if (mVCard != null) {
            num = mVCard.getNumber();
            if (TextUtils.isEmpty(num)) {
                num = "";
            }
        }

        return num;
    }

    public String getNickname() {
        String nickname = "";

        // Same rule as getNum: a missing nickname is shown as empty text.
        if (mVCard != null) {
            nickname = mVCard.getNickname();
            if (TextUtils.isEmpty(nickname)) {
                nickname = "";
            }
        }

        return nickname;
    }

    public void startNicknameEditor() {
        String nickname = "";

        if (mVCard != null) {
            String name = mVCard.getNickname();
            // Only a non-empty nickname is forwarded, so the editor always receives a non-null
            // string.
            if (TextUtils.isEmpty(name) == false)
                nickname = name;
        }

        Intent intent = new Intent();
        intent.putExtra(KEY_NICKNAME, nickname);
        intent.setClass(this, NicknameActivity.class);
        startActivity(intent);
    }

    public void startAvatarView() {
        Intent intent = new Intent();
        intent.setClass(this, AvatarActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored for all three requests. A cancelled camera
        // therefore leaves mTakePhotoTempName set until the next capture replaces it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQ_CODE_CAMERA: {
                String mPhotoPathName = mTakePhotoTempName;
                // Clearing the field once it is consumed keeps onSaveInstanceState from saving a
                // camera path that has already been handled.
                mTakePhotoTempName = null;
                startPhotoCutter(mPhotoPathName, VcardSetActivity.AVATAR_CROP_PATH);
            }
                break;
            case REQ_CODE_ALBUM: {

                Uri uri = data.getData();

                // Three checks stop the album flow before cropping: a null URI, no resolvable
                // path, or a path whose file does not exist.
                if (uri == null) {
                    Print.w(TAG, "REQ_CODE_ALBUM uri was null.");
                    break;
                }

                String imagePath = getContentUri(uri);
                Print.i(TAG, "Image path:" + imagePath);
                if (TextUtils.isEmpty(imagePath)) {
                    break;
                }

                File file = new File(imagePath);
                if (!file.exists()) {
                    Print.w(TAG, "this file not exists imagePath = " + imagePath);
                    break;
                }

                startPhotoCutter(imagePath, VcardSetActivity.AVATAR_CROP_PATH);
            }
                break;
            case REQ_CODE_CUTTER: {
                // The bounded bitmap is stored unrounded, and only the displayed copy is rounded.
                Bitmap bitmap = resizeAvatar(VcardSetActivity.AVATAR_CROP_PATH);
                if (bitmap != null) {
                    VcardManagerImpl.getInstances().updateUserVcardPhoto(bitmap);
                    
                    Bitmap mBitmap = ImageUtil.toRoundBitmap(bitmap);
                    if (mBitmap != null) {
                        mImgAvatar.setImageBitmap(mBitmap);
                    }
                }
            }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Resolves a picked image URI to a filesystem path. File URIs map straight to their path, and
     * content URIs are queried for the MediaStore DATA column. Returns null for other schemes, or
     * when the query gives no row.
     */
    private String getContentUri(Uri uri) {
        String retPath = null;
        if ("file".equals(uri.getScheme())) {
            retPath = new File(uri.getPath()).getAbsolutePath();
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            /*
             * Google Photos URIs carry the real content URI inside their path
             */
            if (isGooglePhotosUri(uri)) {
                try {
                    String path = uri.getPath();
                    String contents = path.substring(path.indexOf("content"), path.lastIndexOf("/ACTUAL"));
                    uri = Uri.parse(contents);
                } catch (Exception e) {
                    retPath = uri.getLastPathSegment();
                }
            }
            // After a parse failure the query still runs on the original URI, and a DATA value
            // found there replaces the provisional segment.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                if (index_data > 0) {
                    retPath = cursor.getString(index_data);
                }
                Print.i(TAG, "getContentUri path = " + retPath);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        }
        return retPath;
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    public Bitmap resizeAvatar(String path) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // Decoding only the bounds first gives the dimensions without allocating pixels. For
        // example, a 1200x800 crop gives width 1200, which is over 600, so the full decode is
        // resized and the original recycled. A 500x500 crop is returned as decoded.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, newOpts);

        int bmpWidth = newOpts.outWidth;
        int bmpHeight = newOpts.outHeight;

        int width = 0;
        if (bmpWidth > bmpHeight) {
            width = bmpWidth;
        } else {
            width = bmpHeight;
        }

        Bitmap bitmap = ImageUtil.decodePath(path);

        if (width > AVATAR_MAX_SIZE) {
            Bitmap dstBitmap = ImageUtil.resize(bitmap, AVATAR_MAX_SIZE, AVATAR_MAX_SIZE);

            // The full-size source is recycled only after the resized copy exists, and bitmap then
            // points at the copy.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            bitmap = dstBitmap;
        }

        return bitmap;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera output path if the activity was recreated while the camera was open,
        // so the REQ_CODE_CAMERA branch still has the capture location.
        if (savedInstanceState.containsKey("img")) {
            mTakePhotoTempName = savedInstanceState.getString("img");
            savedInstanceState.remove("img");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty path is written, so nothing is saved under "img" once the camera result
        // has cleared it.
        if (!TextUtils.isEmpty(mTakePhotoTempName)) {
            outState.putString("img", mTakePhotoTempName);
        }
    }
}
