/*
 * Lets the user choose a chat background for the conversation given by the conv_id extra, either
 * from bundled recommended images or from a photo taken or picked from the gallery. initData lists
 * the asset images on a background executor and fills parallel full-size and thumbnail lists on
 * the UI thread; tapping a thumbnail saves it at once. Camera and gallery results end as messages
 * to UiHandler, which previews the image and switches to the confirm/return footer, where confirm
 * saves that path. setMsgBgImg records the choice through MmsManager, returns RESULT_OK with a
 * flag and closes.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;
import com.quarovex.freeppmobile.android.utility.ScreenUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SetMsgListBgImgActivity extends BaseActivity implements View.OnClickListener,
        ImageAsyncLoader.ImageLoadedCompleteDelayNotify {

    private static final String TAG = SetMsgListBgImgActivity.class.getSimpleName();
    /**
     * Boolean extra set to true in the result when a background was saved.
     */
    public static final String INTENT_RETURNKEY_SETIMG_OK = "intent_returnkey_setok";
    /**
     * Extra with the current background path, handed to the adapter as its default image.
     */
    public static final String INTENT_KEY_BGIMG = "intent_key_bgimg";

    private static final int INTENT_RESULT_CHOOSE_PICTURE = 1;
    private static final int INTENT_RESULT_TAKE_PHOTO = 2;

    private RelativeLayout mRootView;
    private LinearLayout mContentLayout;
    private LinearLayout mTakePhotoBnt;
    private LinearLayout mSelectPicBnt;
    private GridView mGridView;
    /**
     * Full-size paths, index-aligned with mAllThumbImgsPath: grid position n shows thumbnail n and
     * saves path n.
     */
    private List<String> mAllImgsPath;
    private List<String> mAllThumbImgsPath;
    private LinearLayout mFooterLayout;
    private Button mConfirmBnt;
    private Button mReturnBnt;

    private String mConvId = null;
    private String mDefaultImgPath = null;
    /**
     * Path of the image last previewed by a 9030101 message; the confirm button saves it.
     */
    private String mBgFileName;
    /**
     * Target file for the camera capture, kept until its result arrives and carried across
     * activity recreation.
     */
    private String mTakePhotoTempName = null;
    private Handler mUiHandler;
    private ProgressDialog mImgProcessDialog;
    private BgImgAdapter mAdapter;

    /**
     * True between onResume and onPause; processHandlerMsg ignores messages while it is false, so
     * results that arrive while hidden are discarded rather than replayed on resume.
     */
    private boolean mIsWinOpened = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConvId = getIntent().getStringExtra("conv_id");
        mDefaultImgPath = getIntent().getStringExtra(INTENT_KEY_BGIMG);
        if (TextUtils.isEmpty(mConvId)) {
            finish();
        }
        setContentView(R.layout.msg_set_background_img);
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText(getString(R.string.STR_SETMSGBG_TITLE));

        mRootView = (RelativeLayout) findViewById(R.id.root);

        mContentLayout = (LinearLayout) findViewById(R.id.content);
        mTakePhotoBnt = (LinearLayout) findViewById(R.id.layout_takephoto);
        mSelectPicBnt = (LinearLayout) findViewById(R.id.layout_pic);
        mGridView = (GridView) findViewById(R.id.gridview_imgs);

        mFooterLayout = (LinearLayout) findViewById(R.id.footer);
        mConfirmBnt = (Button) findViewById(R.id.confirm);
        mReturnBnt = (Button) findViewById(R.id.returnbnt);

        // bind listener
        mTakePhotoBnt.setOnClickListener(this);
        mSelectPicBnt.setOnClickListener(this);
        mConfirmBnt.setOnClickListener(this);
        mReturnBnt.setOnClickListener(this);

        // show operation function
        showOperFunction(true);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Recommended images are saved directly without a preview step and counted as
                // system backgrounds.
                setMsgBgImg(mAllImgsPath.get(position), true);
            }
        });

        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsWinOpened = true;
        // 为保证图片异步加载，数据需要通知刷新
        ImageAsyncLoader.registerDelayListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsWinOpened = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mAllImgsPath.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target path if the activity is recreated while the camera is in front,
        // so onActivityResult can still find the photo.
        if (!TextUtils.isEmpty(mTakePhotoTempName))
            outState.putString("img", mTakePhotoTempName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("img")) {
            mTakePhotoTempName = savedInstanceState.getString("img");
            savedInstanceState.remove("img");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // mBgFileName is set only when a preview succeeds, which is also when the footer
                // holding this button becomes visible.
                setMsgBgImg(mBgFileName, false);
                break;
            case R.id.returnbnt:
                // Drops the preview background and returns to the choice panel; nothing is saved.
                mRootView.setBackgroundResource(R.drawable.bg_background);
                showOperFunction(true);
                break;
            case R.id.layout_takephoto: {
                ConvMMSUtil.createDirectory(ConvMMSConstant.IMAGE_PATH);
                // A unique name per shot from the current milliseconds, under the image directory
                // created just before; EXTRA_OUTPUT tells the camera app to write the photo there.
                mTakePhotoTempName = String.format(Locale.US,
                        "%stakephoto_%d.jpg", ConvMMSConstant.IMAGE_PATH,
                        System.currentTimeMillis());
                File image = new File(mTakePhotoTempName);
                Intent intent2 = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri = Uri.fromFile(image);
                intent2.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent2, INTENT_RESULT_TAKE_PHOTO);
            }
            break;
            case R.id.layout_pic: {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(intent, INTENT_RESULT_CHOOSE_PICTURE);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK; cancelled picks and captures are ignored.
        if (-1 == resultCode) {
            switch (requestCode) {
                case INTENT_RESULT_CHOOSE_PICTURE: {
                    // The gallery Uri is turned into a file path; only an existing file goes on to
                    // preview, without resizing, otherwise nothing happens.
                    String localPath = ConvMMSUtil.getChoosePicturePath(this, data.getData());
                    if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                        Message msg = new Message();
                        // image ready to show
                        msg.what = 9030101;
                        msg.obj = localPath;
                        mUiHandler.sendMessage(msg);
                    }
                }
                break;
                case INTENT_RESULT_TAKE_PHOTO: {
                    // The temp name is taken and cleared first so a later result cannot reuse an
                    // old capture path.
                    final String imgPath = mTakePhotoTempName;
                    mTakePhotoTempName = null;
                    if (TextUtils.isEmpty(imgPath) || !(new File(imgPath)).exists())
                        // image error
                        mUiHandler.sendEmptyMessage(9030103);
                    else {
                        if (mImgProcessDialog != null)
                            mImgProcessDialog.dismiss();
                        // Any earlier progress dialog is dismissed before a new one is shown;
                        // processHandlerMsg dismisses this one when the next handled message
                        // arrives.
                        mImgProcessDialog = new ProgressDialog(this);
                        mImgProcessDialog.setMessage(getResources().getString(R.string.STR_REGISTER_FREEPP_WAIT));
                        mImgProcessDialog.show();

                        // SD card missing or out of space
                        if (!SDCardUtil.getExternalStorageCard())
                            mUiHandler.sendEmptyMessage(9030002);
                        else if (!SDCardUtil.diskSpaceAvailable())
                            mUiHandler.sendEmptyMessage(9030003);
                        else {
                            // Resizing and saving run off the UI thread; every outcome is reported
                            // through mUiHandler, which runs on the UI thread that created it in
                            // initData.
                            ExecutorUtil.getLocalExecurot().execute(new Runnable() {

                                @Override
                                public void run() {
                                    Bitmap newImageMap = ImageUtil.resizeBitmap(imgPath,
                                            ScreenUtil.getInstance().getWidth(),
                                            ScreenUtil.getInstance().getHeight());
                                    if (newImageMap == null) {
                                        // resize failed
                                        mUiHandler.sendEmptyMessage(9030102);
                                    } else {
                                        File imageFile = null;
                                        ConvMMSUtil.createDirectory(ConvMMSConstant.IMAGE_PATH);
                                        try {
                                            // The resized bitmap is written to the original
                                            // capture path; a failed save leaves imageFile null,
                                            // which leads to the 9030102 message below.
                                            imageFile = ImageUtil.saveBitmap(newImageMap, imgPath);
                                        } catch (IOException e) {
                                            Print.w(TAG, "Save resize image failed. info=" + e.getMessage());
                                        }
                                        // Recycled whether or not saving worked, since only the
                                        // saved file is used afterwards.
                                        newImageMap.recycle();
                                        String newImagePath = (imageFile != null) ?
                                                imageFile.getAbsolutePath() : null;
                                        if (TextUtils.isEmpty(newImagePath))
                                            mUiHandler.sendEmptyMessage(9030102);
                                        else {
                                            Message msg = new Message();
                                            msg.what = 9030101;
                                            msg.obj = newImagePath;
                                            mUiHandler.sendMessage(msg);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> result) {
        switch (type) {
            // async loader finished loading
            case 505:
                // Other types are ignored; the refresh redraws cells whose thumbnails arrived
                // after they were first bound.
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /******************************************** 私有方法 ************************************************/
    private void initData() {
        // The handler must exist before the executor task below posts to it; created here, it
        // binds to the UI thread's looper.
        mUiHandler = new UiHandler(this);
        mAllImgsPath = new ArrayList<String>();
        mAllThumbImgsPath = new ArrayList<String>();
        // The adapter holds the thumbnail list itself, so filling that list later and notifying is
        // enough to show the images.
        mAdapter = new BgImgAdapter(this, mAllThumbImgsPath, mDefaultImgPath);
        mGridView.setAdapter(mAdapter);

        ExecutorUtil.getLocalExecurot().execute(new Runnable() {

            @Override
            public void run() {
                String dir = ConvMMSUtil.getRecommendImgDirName();
                String thumbDir = ConvMMSUtil.getRecommendThumbImgDirName();
                final List<String> imgs = new ArrayList<String>();
                final List<String> thumbs = new ArrayList<String>();
                try {
                    // Names come from the thumbnail directory and are reused for the full-size
                    // directory, so both must hold the same file names.
                    String[] imgArr = Freepp.context.getResources().getAssets().list(thumbDir);
                    for (String str : imgArr) {
                        // Entries without a dot, such as subfolders, are skipped; a.png is kept
                        // and becomes dir/a.png and thumbDir/a.png.
                        if (str.indexOf(".") != -1) {
                            String fileName = String.format(Locale.US, "%s/%s", dir, str);
                            imgs.add(fileName);
                            String thumbFileName = String.format(Locale.US, "%s/%s", thumbDir, str);
                            thumbs.add(thumbFileName);
                        }
                    }
                } catch (IOException e) {
                    // On a listing error the lists keep what was added so far and are still
                    // posted, so the grid may show fewer or no images.
                    e.printStackTrace();
                }

                // default images listed
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The lists change only here on the UI thread, keeping them in step with
                        // the adapter.
                        mAllImgsPath.addAll(imgs);
                        mAllThumbImgsPath.addAll(thumbs);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void setMsgBgImg(String imgpath, boolean commendImg) {
        // Both saving paths end here; commendImg only chooses the analytics event name.
        MmsManager.getInstance().updateConvBgImg(mConvId, imgpath);
        if (commendImg) {
            AnalyticsUtil.onEvent(this, "BG_MMS_SYSTEMBACKGROUND");
        } else {
            AnalyticsUtil.onEvent(this, "BG_MMS_CUSTOMBACKGROUND");
        }

        Intent backIntent = new Intent();
        backIntent.putExtra(INTENT_RETURNKEY_SETIMG_OK, true);
        setResult(RESULT_OK, backIntent);
        finish();
    }

    private void showOperFunction(boolean isShow) {
        if (isShow) {
            mContentLayout.setVisibility(View.VISIBLE);
            mFooterLayout.setVisibility(View.GONE);
        } else {
            mContentLayout.setVisibility(View.GONE);
            mFooterLayout.setVisibility(View.VISIBLE);
        }
    }

    void processHandlerMsg(Message msg) {
        // A null message or a paused screen ends handling here, before the progress dialog is
        // touched.
        if (!mIsWinOpened || msg == null) return;

        // Every handled message ends the progress dialog shown while a photo is processed.
        if (mImgProcessDialog != null && mImgProcessDialog.isShowing())
            mImgProcessDialog.dismiss();

        switch (msg.what) {
            /**
             * 从相册选择图片 & 照相--合并处理
             */
            case 9030101: {
                // 图片处理完成--显示图片
                String bgName = (String) msg.obj;
                // The image is decoded to screen size; if that fails the screen stays on the
                // choice panel with no toast.
                Drawable bgRes = ConvMMSUtil.converImgToDrawable(bgName,
                        ScreenUtil.getInstance().getWidth(),
                        ScreenUtil.getInstance().getHeight());
                if (bgRes != null) {
                    showOperFunction(false);
                    mRootView.setBackgroundDrawable(bgRes);
                    // Stored only after a successful preview, so confirm saves exactly the image
                    // shown.
                    mBgFileName = bgName;
                }
            }
            break;
            case 9030170:
                mAdapter.notifyDataSetChanged();
                break;
            case 9030103:
                showOperFunction(true);
                MmsManager.getInstance().showToastMsg(this, getString(R.string.STR_SETMSGBG_IMG_ERROR));
                break;
            case 9030102:
                showOperFunction(true);
                MmsManager.getInstance().showToastMsg(this, getString(R.string.resize_image_failed));
                break;
            // Both storage failures share one toast and return to the choice panel.
            case 9030002:
            case 9030003:
                showOperFunction(true);
                MmsManager.getInstance().showToastMsg(this, getString(R.string.conv_send_mms_sd_error));
                break;
            default:
                break;
        }
    }

    private static class UiHandler extends Handler {
        /**
         * Weak so queued messages do not keep a finished activity alive; once it is collected,
         * messages are ignored.
         */
        private WeakReference<SetMsgListBgImgActivity> m_context;

        UiHandler(SetMsgListBgImgActivity context) {
            m_context = new WeakReference<SetMsgListBgImgActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SetMsgListBgImgActivity activity = m_context == null ? null : m_context.get();
            if (activity != null) {
                activity.processHandlerMsg(msg);
            }
        }
    }
}
