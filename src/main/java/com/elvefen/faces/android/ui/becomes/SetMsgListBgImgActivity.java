/*
 * Lets the user choose a chat background for one conversation from the camera, the gallery or
 * OsBgImgActivity, preview it, and store it. Each source ends with an IMAGE_COMPRESS_SUCCESS
 * message carrying a file path; UiHandler hands it to processHandlerMsg, which decodes the image
 * at screen size, shows it and records the path in mBgFileName. The Done button passes that path
 * to setMsgBgImg, which replaces this conversation's row in BgImgDao and returns RESULT_OK. A
 * camera photo is first resized on a background executor, and its pending file name survives
 * activity recreation through the saved instance state.
 */
package com.elvefen.faces.android.ui.becomes;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.becomes.db.BgImageBean;
import com.elvefen.faces.android.ui.becomes.db.BgImgDao;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * 设置聊天背景页面
 */

public class SetMsgListBgImgActivity extends BaseActivity implements View.OnClickListener
                                                                     , Handler.Callback {
    /**
     * Tag passed to Print for this screen's log lines.
     */
    public static final String     TAG                                       = SetMsgListBgImgActivity.class
                                                                                 .getSimpleName();
    /**
     * Request code for the gallery picker; the OsBgImgActivity request uses the literal 5 instead
     * of a named constant.
     */
    private static final int      INTENT_RESULT_CHOOSE_PICTURE      = 1;

    private static final int      INTENT_RESULT_TAKE_PHOTO          = 2;
    /**
     * Path the camera app was told to write to; null when no capture is pending, and cleared as
     * soon as the camera result is handled.
     */
    private String                mTakePhotoTempName;

    /**
     * Created in initDate on the main thread, so messages posted from the worker runnable are
     * processed on the main thread.
     */
    private Handler               mUiHandler;
    private ProgressDialog        mImgProcessDialog;

    /**
     * Conversation id read from the "pid" extra; stored backgrounds are keyed by it.
     */
    private String                m_currConvId                               = null;

    private ImageView             mIvChatBg                                 = null;

    /**
     * Set only after a newly picked image decodes successfully, so Done never saves a path that
     * failed to preview.
     */
    private String                mBgFileName                               = null;                 //保存在本地的背景路径名字
    /**
     * Path of the background already in use, taken from the "mBgFileName" extra and used only for
     * the initial preview.
     */
    private String                mBgFilePath                               = null;                 //传递背景路径名字

    private Button                mBtnDone;

    /**
     * processHandlerMsg drops every message while this is false.
     */
    private boolean               mIsWinOpened                              = true;

    /**
     * Result extra set to true when a background has been saved.
     */
    public static final String    INTENT_RETURNKEY_SETIMG_OK                = "intent_returnkey_setok";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the pending camera output path when the activity was recreated while the
            // camera app was in front, so the photo can still be found.
            mTakePhotoTempName = savedInstanceState.getString("take_photo_temp_name");
        }
        setContentView(R.layout.activity_set_msg_list_bg_img);
        // initView must run before initDate, because initDate draws the existing background into
        // mIvChatBg, which initView looks up.
        initView();
        initDate();
    }

    private void initDate() {
        Intent i = getIntent();
        m_currConvId = i.getStringExtra("pid");
        mBgFilePath = i.getStringExtra("mBgFileName");
        mUiHandler = new UiHandler(this);

        // 设置历史背景
        if (!TextUtils.isEmpty(mBgFilePath)) {
            // The previous background is decoded to fit the screen width and height, the same size
            // used for newly picked images.
            Drawable result = ImageUtil.converImgToDrawable(mBgFilePath,ScreenUtil.getInstance().getWidth(), ScreenUtil.getInstance().getHeight());
            mIvChatBg.setImageDrawable(result);
        }
    }

    private void initView() {
        findViewById(R.id.ll_back).setOnClickListener(this);

        findViewById(R.id.layout_title).setBackgroundColor(ThemeUtils.getColorByIndex());

        mBtnDone = (Button) findViewById(R.id.btn_next);
        mBtnDone.setBackgroundColor(ThemeUtils.getColorByIndex());
        mBtnDone.setOnClickListener(this);

        LinearLayout llCarmer = (LinearLayout) findViewById(R.id.ll_carmer);
        LinearLayout llphone = (LinearLayout) findViewById(R.id.ll_phone);
        LinearLayout llosphone = (LinearLayout) findViewById(R.id.ll_os_phone);

        mIvChatBg = (ImageView) findViewById(R.id.ivchat_bg);

        llCarmer.setOnClickListener(this);
        llphone.setOnClickListener(this);
        llosphone.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            //返回
            case R.id.ll_back:
                finish();
                break;

            case R.id.ll_carmer: {
                    // Both camera and storage permissions must already be granted; this branch
                    // only shows a toast when one is missing and never requests it.
                    int check1 = PermissionChecker.checkSelfPermission(Freepp.context, Manifest.permission.CAMERA);
                    boolean is1 = (check1 != PermissionChecker.PERMISSION_GRANTED);

                    int check2 = PermissionChecker.checkSelfPermission(Freepp.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean is2 = (check2 != PermissionChecker.PERMISSION_GRANTED);

                    if (is1 || is2) {
                        Toast.makeText(this , R.string.STRID_059_007 , Toast.LENGTH_LONG).show();
                    } else {
                        // The directory is created first so the camera app can write the output
                        // file into it.
                        FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
                        // The file name is appended directly to IMAGE_PATH with no separator
                        // added; for example, a clock value of 12345 gives IMAGE_PATH followed by
                        // "takephoto_12345.jpg".
                        mTakePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg",
                                SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
                        File outputFile = new File(mTakePhotoTempName);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String authority = Freepp.context.getPackageName() + ".android7.fileprovider";
                            Uri uri = FileProvider.getUriForFile(Freepp.context , authority , outputFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                        }
                        startActivityForResult(intent, INTENT_RESULT_TAKE_PHOTO);
                    }
                }
                break;

            case R.id.ll_phone: {
                    /**
                     * 运行时权限检查
                     */
                    int check = ContextCompat.checkSelfPermission(Freepp.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // The gallery needs only the storage permission; without it a toast is shown
                    // and no picker opens.
                    boolean is = (check != PackageManager.PERMISSION_GRANTED);
                    if (is) {
                        Toast.makeText(this , R.string.STRID_059_007 , Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, INTENT_RESULT_CHOOSE_PICTURE);
                    }
                }
                break;
            case R.id.ll_os_phone:
                // OsBgImgActivity is expected to return the chosen image path in the "imgpath"
                // extra; see request code 5 in onActivityResult.
                Intent intent3 = new Intent(this, OsBgImgActivity.class);
                startActivityForResult(intent3, 5);
                break;
            //完成
            case R.id.btn_next:
                // Saves whatever was last previewed; mBgFileName stays null if no image was picked
                // in this screen, and nothing is stored then, so the background in use is kept.
                if (TextUtils.isEmpty(mBgFileName)) {
                    finish();
                    break;
                }
                setMsgBgImg(mBgFileName , false);
                break;

            default:
                break;
        }
    }

    /** 插入本地数据库 */
    private void setMsgBgImg(String bgName_Path , boolean save) {
        // 目前背景数据库根据convId去判断存储，一个人针对一个会话的背景与其他人无关
        BgImageBean imageBean = new BgImageBean();
        // Every stored background is loaded, and the rows whose conversation id equals
        // m_currConvId are deleted before the new row is inserted. The new path therefore replaces
        // this conversation's old one, and other conversations are untouched.
        List<BgImageBean> lists = BgImgDao.queryAll();
        /**当前数据表有数据的时候=》判断针对当前这个会话是否存在已有背景*/
        if (lists != null && lists.size() > 0) {
            /**循环集合对象查找出对应此会话的背景信息，目的是更新他的背景*/
            BgImageBean onebean;
            for (int i = 0; i < lists.size(); i++) {
                onebean = lists.get(i);
                String currOneConvId = onebean.getBg_image_conv_id();
                // m_currConvId must not be null whenever the table has rows, because equals is
                // called on it.
                if (m_currConvId.equals(currOneConvId)) {
                    lists.remove(onebean);
                    BgImgDao.deleteShop(onebean.getId());
                    Print.e(TAG, "setMsgBgImg: 删除覆盖");
                }
                //重新设置背景路径数据
                imageBean.setBg_image_conv_id(m_currConvId);
                imageBean.setPath(bgName_Path);

            }

        } else {
            //重新设置背景路径数据
            imageBean.setBg_image_conv_id(m_currConvId);
            imageBean.setPath(bgName_Path);
        }
        // 目前背景设置写死成当前用户
        Freepp.getConfig().put("admin_id", Util.getCurrentProfileId());
        // The bean is filled in every branch above, so this always inserts a row for m_currConvId
        // with the chosen path.
        BgImgDao.insertShop(imageBean);

        // The caller receives RESULT_OK with INTENT_RETURNKEY_SETIMG_OK set to true, and this
        // screen closes.
        Intent intent = new Intent();
        intent.putExtra(INTENT_RETURNKEY_SETIMG_OK, true);
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode , int resultCode , Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed pickers return here, leaving the preview and mBgFileName unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        String absolutePath = null;
        switch (requestCode) {
            case 5: {
                    // Images from OsBgImgActivity are previewed as they are, with no existence
                    // check and no resizing.
                    absolutePath = data.getStringExtra("imgpath");
                    if (!TextUtils.isEmpty(absolutePath)) {
                        Message msg = new Message();
                        msg.what = MmsUiMessage.IMAGE_COMPRESS_SUCCESS;
                        msg.obj = absolutePath;
                        mUiHandler.sendMessage(msg);
                    }
                }
                break;

            case INTENT_RESULT_CHOOSE_PICTURE: {
                    Uri uri = data.getData();
                    // The gallery returns a content URI; it is turned into a file path, and the
                    // path is posted only if that file exists.
                    absolutePath = FileChooser.queryAbsolutePath(this, uri);
                    if (!TextUtils.isEmpty(absolutePath)) {
                        File fi = new File(absolutePath);
                        if (fi.exists()) {
                            Message msg = new Message();
                            msg.what = MmsUiMessage.IMAGE_COMPRESS_SUCCESS;
                            msg.obj = absolutePath;
                            mUiHandler.sendMessage(msg);
                        }
                    }
                }
                break;

            case INTENT_RESULT_TAKE_PHOTO: {
                    // The pending name is copied and cleared first, so a later result cannot reuse
                    // the same capture.
                    final String imgPath = mTakePhotoTempName;
                    mTakePhotoTempName = null;
                    if (!TextUtils.isEmpty(imgPath)) {
                        File imgfi = new File(imgPath);
                        if (!imgfi.exists()) {
                            // A missing photo file ends here; processHandlerMsg has no case for
                            // this code beyond dismissing any showing dialog.
                            mUiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_CONTENT_UNNORMAL);
                            return;
                        }

                        // 开始循环播放进度条，等待压缩保存过程
                        if (mImgProcessDialog != null) {
                            mImgProcessDialog.dismiss();
                        }
                        mImgProcessDialog = new ProgressDialog(this);
                        mImgProcessDialog.setMessage(getResources().getString(R.string.STRID_000_052));
                        mImgProcessDialog.show();

                        // The dialog is already showing at this point; the message posted here
                        // reaches processHandlerMsg, which dismisses it before showing the storage
                        // toast.
                        if (!SDCardUtil.getExternalStorageCard()) {
                            mUiHandler.sendEmptyMessage(MmsUiMessage.MSG_SEND_SD_NOT_EXIST);
                            return;
                        }

                        if (!SDCardUtil.diskSpaceAvailable()) {
                            mUiHandler.sendEmptyMessage(MmsUiMessage.MSG_SEND_SD_ERROR);
                            return;
                        }

                        // 处理压缩和保存操作
                        ExecutorUtil.getLocalExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // 资源压缩
                                Bitmap imgRaw = ImageUtil.resizeBitmap(imgPath, ScreenUtil.getInstance().getWidth() , ScreenUtil.getInstance().getHeight());
                                if (imgRaw == null) {
                                    mUiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_FAILED);
                                    return;
                                }

                                ConvMsgUtil.createDirectory(SDCardUtil.IMAGE_PATH);
                                File imgResized = null;
                                try {
                                    imgResized = ImageUtil.saveBitmap(imgRaw, imgPath);

                                } catch (IOException e) {
                                    // A failed write only logs here; imgResized stays null, and
                                    // the check below turns that into IMAGE_COMPRESS_FAILED.
                                    Print.w(TAG, "Save resize image failed. info=" + e.getMessage());
                                }
                                if (null != imgRaw) {
                                    // The bitmap is no longer needed once written, so its pixel
                                    // memory is released right away.
                                    imgRaw.recycle();
                                }

                                String imageResizedPath = null;
                                if (null != imgResized) {
                                    imageResizedPath = imgResized.getAbsolutePath();
                                }
                                // Either outcome is posted to mUiHandler, so the progress dialog
                                // is dismissed on success and on failure alike.
                                if (TextUtils.isEmpty(imageResizedPath)) {
                                    mUiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_COMPRESS_FAILED);
                                } else {
                                    Message msg = new Message();
                                    msg.what = MmsUiMessage.IMAGE_COMPRESS_SUCCESS;
                                    msg.obj = imageResizedPath;
                                    mUiHandler.sendMessage(msg);
                                }

                            }
                        });
                    } else {
                        // A result with no pending name, for example when the activity was
                        // recreated without saved state, is reported as abnormal content.
                        mUiHandler.sendEmptyMessage(MmsUiMessage.IMAGE_CONTENT_UNNORMAL);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 处理有关从系统相册或相片中选取图片消息
     * @param msg
     */
    void processHandlerMsg(Message msg) {
        // Messages are handled in a fixed order: the mIsWinOpened guard, the null check,
        // dismissing the progress dialog, then the case for msg.what.
        if (false == mIsWinOpened) {
            return;
        }

        if (null == msg) {
            return;
        }

        // Every message that passes the guards closes the progress dialog, whatever its result
        // code.
        if (null != mImgProcessDialog && mImgProcessDialog.isShowing()) {
            mImgProcessDialog.dismiss();
        }

        switch (msg.what) {
            case MmsUiMessage.IMAGE_COMPRESS_SUCCESS: {
                    String newpath = (String) msg.obj;

                    // msg.obj must be a String path for this code. If decoding returns null, the
                    // preview and mBgFileName keep their previous values.
                    Drawable result = ImageUtil.converImgToDrawable(newpath,ScreenUtil.getInstance().getWidth(), ScreenUtil.getInstance().getHeight());
                    if (null != result) {
                        // 设置背景
                        mIvChatBg.setImageDrawable(result);
                        mBgFileName = newpath;
                    }
                }
                break;

            case MmsUiMessage.IMAGE_COMPRESS_FAILED: {
                    // 请求压缩失败
                    Print.toast(getString(R.string.STRID_050_094));
                }
                break;

            // Both storage problems share the same toast.
            case MmsUiMessage.MSG_SEND_SD_NOT_EXIST:
            case MmsUiMessage.MSG_SEND_SD_ERROR: {
                    Print.toast(getString(R.string.STRID_000_051));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MmsUiMessage.IMAGE_COMPRESS_SUCCESS: {
                    String newpath = (String) msg.obj;

                    Drawable result = ImageUtil.converImgToDrawable(newpath, ScreenUtil.getInstance().getWidth(), ScreenUtil.getInstance().getHeight());
                    if (null != result) {
                        // 设置背景
                        mIvChatBg.setImageDrawable(result);
                        mBgFileName = newpath;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Static and holding the activity only weakly, so pending messages do not keep a finished
     * activity in memory; messages that arrive after it is collected are dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference<SetMsgListBgImgActivity> m_context;

        UiHandler(SetMsgListBgImgActivity activity) {
            m_context = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is forwarded to processHandlerMsg while the activity is still
            // reachable.
            SetMsgListBgImgActivity activity = m_context == null ? null : m_context.get();
            if (activity != null) {
                activity.processHandlerMsg(msg);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subscriptions exist only while the screen is in the foreground; each topic here is
        // removed again in onPause.
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.subscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.subscribe("MMS_IN_EVENT_CENTER", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.unSubscribe("CONTACT_IN_EVENT_CENTER", this);
        UiEventCenter.unSubscribe("MMS_IN_EVENT_CENTER", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera path across recreation; it is read back in onCreate under the
        // same key.
        outState.putString("take_photo_temp_name", mTakePhotoTempName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
