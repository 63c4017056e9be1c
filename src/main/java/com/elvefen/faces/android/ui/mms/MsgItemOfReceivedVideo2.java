/*
 * Binds one received video message to a reusable chat-list row and handles taps on it. The
 * constructor looks up the row's views once and installs tap and long-press handlers. Those
 * handlers read mMsgObj and mIsOpen, so setItemContent must bind a message before the first tap,
 * and setCheckItem switches the row in or out of selection mode. setItemContent picks icon and
 * progress visibility from the message's download statuses, fills in the sender name and photo,
 * then calls showImage. showImage sizes the thumbnail view and loads the picture with Picasso from
 * the local file or the remote path.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.moments.MomentVideoPlayerActivity;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class MsgItemOfReceivedVideo2 extends MsgOfBase implements MsgItem {
    public static final String TAG = "MsgItemOfReceivedVideo2";
    private BaseMessage mMsgObj;
    private View mRootView;
    private CheckBox mCheckBox;
    private ImageView mHeaderPhoto;
    private TextView mNameTV;
    private Context mContext;
    private ImageView mNewMsgSign;
    private View mDownloadLayout;
    private TextView mDownloadProgress;
    private TextView mCreateTime;
    private View mContentBackground;
    private ImageView mPic;
    private ImageView mAction;
    private LinearLayout mIconLinearLayout;
    private TextView mTvDuration;

    private boolean mIsService = false;
    private boolean mIsOpen = false;
    private boolean mIsGroup = false;

    /**
     * Computed once per instance from the screen size, so a 1080-pixel-wide screen gives 540. The
     * thumbnail's longer side is scaled to this width.
     */
    private int max_width = ScreenUtil.getInstance().getWidth() / 2;
    private int max_height = ScreenUtil.getInstance().getHeight() / 5;

    /**
     * Row state lives in the view fields; the message itself is swapped on each setItemContent
     * call, so every handler reads whichever message was bound last.
     */
    private boolean isDownload = false;

    public MsgItemOfReceivedVideo2(Context context, View itemView) {
        mContext = context;
        mRootView = itemView;
        mContentBackground = mRootView.findViewById(R.id.layout_mms_content);

        mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
        mNewMsgSign = (ImageView) mRootView.findViewById(R.id.img_newMsgTip);
        mNewMsgSign.getDrawable().setColorFilter(
            ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);

        mDownloadLayout = mRootView.findViewById(R.id.ll_mms_download);
        mDownloadProgress = (TextView) mRootView.findViewById(R.id.tv_download_percent);
        mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);

        mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
        mNameTV.setVisibility(View.VISIBLE);

        mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);

        mPic = (ImageView) mRootView.findViewById(R.id.img_smallPic);

        mAction = (ImageView) mRootView.findViewById(R.id.iv_action);
        mIconLinearLayout = (LinearLayout) mRootView.findViewById(R.id.fl_icon);
        mIconLinearLayout.setVisibility(View.GONE);

        mTvDuration = (TextView) mRootView.findViewById(R.id.tv_duration);

        mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if (mIsOpen) {
                    return true;
                } else {
                    // The cast requires the row to be created with a MsgListActivity as its
                    // context; any other context throws ClassCastException on long press.
                    MsgListActivity activity = (MsgListActivity) mContext;
                    activity.showCheckBox(mMsgObj);
                    activity.setLongClick(false);
                    // Returning false leaves the long press unconsumed, while returning true in
                    // selection mode swallows it.
                    return false;
                }

            }

        });
        mContentBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String filePath = mMsgObj.getFilePath();
                String thumbPath = mMsgObj.getThumbPath();

                // 2 = downloaded, 4 = downloading
                if (2 == mMsgObj.getFileDownloadStatus()
                    && mMsgObj.getFileLocal() != null) {
                    filePath = mMsgObj.getFileLocal();
                } else if (4 != mMsgObj.getFileDownloadStatus()) {
                    downlaodVideo();
                }

                if (mMsgObj.getThumbLocal() != null)
                    thumbPath = mMsgObj.getThumbPath();

                Intent intent = new Intent(mContext, MomentVideoPlayerActivity.class);
                intent.putExtra("video_filePath", filePath);
                intent.putExtra("videoFirstFramePhoto", thumbPath);
                intent.putExtra("MsgSerialNum", mMsgObj.getMsgSerialNum());
                mContext.startActivity(intent);

            }
        });
    }

    /**
     * Both checks test the same non-empty path, so a download starts only when the message has a
     * remote file path.
     */
    private void downlaodVideo() {
        String filePath = null;
        if (mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals(""))
            filePath = mMsgObj.getFilePath();
        if (filePath == null
            && mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals("")) {
            filePath = mMsgObj.getFilePath();
        }
        if (filePath != null) {
            mIconLinearLayout.setVisibility(View.GONE);
            // Marking the status as 4 before requesting the attachment means a second tap sees
            // "downloading" in onClick and does not start another retrieval.
            mMsgObj
                .setFileDownloadStatus(4);
            MessageManager.getInstance().retrieveAttachment(mMsgObj);
        }
    }

    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public void setItemContent(BaseMessage mmsMessageBean, boolean isGroup) {
        // Rows are reused, so each bind must reset every view it touches; views not reset here
        // keep the previous message's state.
        mMsgObj = mmsMessageBean;
        mIsGroup = isGroup;
        mMsgObj.setGroup(isGroup);
        mTvDuration.setText(DateUtil
            .convertSecondsToTime(mMsgObj.getDuration()));
        mCreateTime
            .setText(getMsgShowTime(
                mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
        mNewMsgSign.setVisibility(View.GONE);

        // A status outside 0 to 4 matches no case and leaves the icon layout as the last bound
        // message had it.
        switch (mMsgObj
            .getFileDownloadStatus()) {
        case 0:
        case 1:
        case 3:
            mNewMsgSign.setVisibility(View.VISIBLE);
            mIconLinearLayout.setVisibility(View.VISIBLE);
            disableDownloadingLayout();
            break;
        case 2:
            mIconLinearLayout.setVisibility(View.VISIBLE);
            disableDownloadingLayout();
            break;
        case 4:
            mIconLinearLayout.setVisibility(View.GONE);
            break;
        }
        // This block runs after the switch and can make the icon layout visible again when the
        // status is 4. That happens whenever the thumbnail status is 2 and the download layout is
        // hidden.
        if (mDownloadLayout.getVisibility() != View.VISIBLE) {

            if (mMsgObj
                .getThumbnailDownloadStatus() == 2) {
                mIconLinearLayout.setVisibility(View.VISIBLE);
                // Every branch sets the same play button, so the file check does not change what
                // is shown.
                if (!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
                    File file1 = new File(mMsgObj.getFileLocal());
                    if (file1.exists()) {
                        mAction.setImageResource(R.drawable.play_button);
                    } else {
                        mAction.setImageResource(R.drawable.play_button);
                    }
                } else {
                    mAction.setImageResource(R.drawable.play_button);
                }
            }
        }
        String myServerId = mMsgObj.getMyProfileId();
        String serverId = mMsgObj.getAnotherProfileId();
        String convId = mMsgObj.getConvId();
        // In a group, the member name is resolved from the conversation and passed through
        // DeviceManager.getRobotName before it is shown.
        if (isGroup) {
            String name = ConvMsgUtil.getMemberName(
                myServerId, serverId, convId, isGroup,
                mMsgObj);
            String deviceName = DeviceManager.getInstance()
                    .getRobotName(serverId, name);
            mNameTV.setText(deviceName);
            mNameTV.setVisibility(View.VISIBLE);
        } else {

            BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileDao()
                    .getBaseProfile(serverId);
            // If no profile is found, the name view keeps the text from the previously bound
            // message.
            if (baseProfile != null) {
                String name = baseProfile.getName();
                mNameTV.setText(name);
                mNameTV.setVisibility(View.VISIBLE);
            }
        }

        loadSenderHeaderImg(mHeaderPhoto, mMsgObj);

        // The clickable and long-clickable flags are reapplied on every bind because a recycled
        // row may have been left in the other mode.
        if (mIsOpen) {
            mContentBackground.setClickable(false);
            mContentBackground.setFocusable(false);
            mContentBackground.setLongClickable(false);
        } else {
            mContentBackground.setClickable(true);
            mContentBackground.setLongClickable(true);
        }
        showImage(mPic);
    }

    @Override
    public void setProgressValue(String serial, int percent) {
        // The serial check stops progress from another message's download from showing on a reused
        // row.
        if (mMsgObj != null && mMsgObj.getMsgSerialNum() != null
            && mMsgObj.getMsgSerialNum().equals(serial)) {
            mDownloadProgress.setText(percent + "" + "%");
            // At 100 percent the layout is hidden and its text is reset, so the next download
            // shown in this row starts at "0%".
            if (percent == 100) {
                disableDownloadingLayout();
            }
        }
    }

    @Override
    public void setCheckItem(BaseMessage mmsBean, boolean isOpen,
            List<BaseMessage> mSelectArray) {
        mIsOpen = isOpen;
        // In selection mode the content area stops taking taps, so the checkbox state comes only
        // from mSelectArray. The contains test depends on how BaseMessage defines equality.
        if (isOpen == true) {
            mCheckBox.setVisibility(View.VISIBLE);
            mContentBackground.setClickable(false);
            mContentBackground.setFocusable(false);
            mContentBackground.setLongClickable(false);
            if (mSelectArray != null && mSelectArray.size() > 0
                    && mSelectArray.contains(mmsBean)) {
                mCheckBox.setChecked(true);
            } else {
                mCheckBox.setChecked(false);
            }
        } else {
            mContentBackground.setClickable(true);
            mContentBackground.setLongClickable(true);
            mCheckBox.setVisibility(View.GONE);
        }
    }

    private void disableDownloadingLayout() {
        // Resetting the text to "0%" keeps a later download from briefly showing a stale
        // percentage.
        mDownloadProgress.setText("0%");
        mDownloadLayout.setVisibility(View.GONE);
    }

    private void showImage(final ImageView pic) {
        if (mMsgObj == null) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image bounds are read; no pixels are decoded, so this stays cheap on the UI
        // thread.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mMsgObj.getThumbLocal(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        int show_width = max_width;
        int show_height = max_height;

        // The longer side becomes max_width and the other side keeps the aspect ratio. With
        // max_width 540, a 320x240 image gives ratio 1.6875 and shows at 540x405. A 240x320 image
        // shows at 405x540, and a square one at 540x540.
        if (width > height) {
            float ratio = (float) (max_width) / (1.0f * width);
            show_width = Math.round(width * ratio);
            show_height = Math.round(height * ratio);
        } else if (width < height) {
            float ratio = (float) (max_width) / (1.0f * height);
            show_width = Math.round(width * ratio);
            show_height = Math.round(height * ratio);
        } else if (width == height) {
            float ratio = (float) (max_width) / (1.0f * width);
            show_width = Math.round(width * ratio);
            show_height = Math.round(height * ratio);
        }
        // A status of 2 with a local path loads the downloaded thumbnail from disk. Otherwise the
        // remote path is used and a thumbnail retrieval is started.
        if (2 == mMsgObj
            .getThumbnailDownloadStatus()
                && mMsgObj.getThumbLocal() != null) {
            // If either bound is zero, the view is neither resized nor loaded.
            if (width != 0 && height != 0) {
                pic.setVisibility(View.VISIBLE);
                ImageSize imageSize = new ImageSize(show_width, show_height);
                if (mMsgObj.getThumbLocal() != null) {
                    // The view is resized before Picasso loads, so the row has its final size
                    // while the placeholder shows.
                    ViewGroup.LayoutParams lp = pic.getLayoutParams();
                    lp.height = show_height;
                    lp.width = show_width;
                    pic.setLayoutParams(lp);

                    Picasso.with(mContext).load("file://" + mMsgObj.getThumbLocal())
                            .config(Bitmap.Config.RGB_565)
                            .resize(show_width, show_height)
                            .placeholder(R.drawable.message_detail_ico_picture)
                            .error(R.drawable.message_detail_ico_picture)
                            .into(pic);

                }
            }
        } else {
            String thumbPath = null;
            // An empty string is treated the same as null, so nothing is loaded and no retrieval
            // is requested.
            if (mMsgObj.getThumbPath() != null
                    && !mMsgObj.getThumbPath().equals(""))
                thumbPath = mMsgObj.getThumbPath();
            if (thumbPath != null) {
                Picasso.with(mContext).load(thumbPath)
                        .config(Bitmap.Config.RGB_565)
                        .priority(Picasso.Priority.HIGH)
                        .placeholder(R.drawable.message_detail_ico_picture)
                        .error(R.drawable.message_detail_ico_picture)
                        .transform(new Transformation() {
                            @Override
                            public Bitmap transform(Bitmap source) {
                                int width = source.getWidth();
                                int height = source.getHeight();
                                int show_width = max_width;
                                int show_height = max_height;
                                if (width > height) {
                                    float ratio = (float) (max_width) / (1.0f * width);
                                    show_width = Math.round(width * ratio);
                                    show_height = Math.round(height * ratio);
                                } else if (width < height) {
                                    float ratio = (float) (max_width) / (1.0f * height);
                                    show_width = Math.round(width * ratio);
                                    show_height = Math.round(height * ratio);
                                } else if (width == height) {
                                    float ratio = (float) (max_width) / (1.0f * width);
                                    show_width = Math.round(width * ratio);
                                    show_height = Math.round(height * ratio);
                                }
                                final int finalWidth = show_width;
                                final int finalHeight = show_height;
                                // resize the view on the UI thread to fit the loaded thumbnail
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams params = mPic
                                                .getLayoutParams();
                                        // Layout params are set only when the size changes, which
                                        // avoids a layout pass when the view already matches.
                                        if (params.width == finalWidth
                                                && params.height == finalHeight) {
                                        } else {
                                            params.width = finalWidth;
                                            params.height = finalHeight;
                                            mPic.setLayoutParams(params);
                                        }
                                    }
                                });
                                // The source bitmap is returned unchanged; the transform exists
                                // only to learn the decoded size and resize the view.
                                return source;

                            }

                            @Override
                            public String key() {
                                // Picasso uses this key in its memory-cache key for transformed
                                // results. Because it is constant, every load using this transform
                                // shares the same transformation key.
                                return "transformation" + " videos";
                            }
                        })
                        .into(pic);

                // The thumbnail is marked with status 4 before retrieval is requested. Once
                // retrieval reaches status 2, a later bind takes the local-file branch.
                mMsgObj
                    .setThumbnailDownloadStatus(4);
                MessageManager.getInstance().retrieveThumbnail(mMsgObj);

            }
        }
    }
}
