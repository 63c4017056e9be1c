/*
 * Fills one chat-list row for a received image message and reacts to taps on the thumbnail. The
 * constructor finds the views, tints the new-message marker and installs listeners on the picture
 * and its cover. A tap on a downloaded thumbnail either toggles selection or gathers the
 * conversation's image messages to open a full-size viewer at this image's position; a tap on any
 * other thumbnail asks MessageManager to fetch it. setItemContent shows time, sender name and the
 * new-message marker, then calls showImage. showImage sizes the thumbnail from its file bounds and
 * loads it on a worker thread, applying the result on the UI thread only if the view's tag still
 * matches. setCheckItem sets mIsOpen, which the listeners read to choose between selecting and
 * acting.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MsgItemOfReceivedImage extends MsgOfBase implements
        MsgItem {
    /**
     * Message from the latest setItemContent; the listeners, showImage and setProgressValue all
     * read it and return early or fail if it is still null.
     */
    private BaseMessage mMsgObj;

    private Context mContext;

    private View mRootView;

    /**
     * Stored at bind time so the viewer can be told whether the conversation is a group.
     */
    private boolean mIsGroup = false;

    private boolean mIsService = false;

    private View mContentBackground, mDownloadLayout;

    private boolean mIsOpen = false;

    private CheckBox mCheckBox;

    private ImageView mPic, mNewMsgSign;

    /**
     * Bounding size for thumbnails; e.g. a 1080px-wide screen gives 540px.
     */
    private int max_width = ScreenUtil.getInstance().getWidth() * 1 / 2; // 换成dp或根据实际布局修改

    private int max_height = (ScreenUtil.getInstance().
            getHeight())
            * 1 / 5;

    public static final String TAG = "MsgItemOfReceivedImage";

    private boolean isDownload = false;

    private TextView mDownloadProgress, mCreateTime, mNameTV;

    private ImageView mHeaderPhoto;

    private ImageView m_CoverPicReceived;

    /**
     * Rebuilt on each viewer-opening tap from all image messages in the conversation; its serial
     * numbers fill m_msgSerialNum, and m_index records this message's position among them.
     */
    private List<BaseMessage> m_msgsList;

    private ArrayList<String> m_msgSerialNum;

    private MessageManager m_mmsManager;

    private int m_index;

    public MsgItemOfReceivedImage(Context context, View rootView) {
        mContext = context;
        mRootView = rootView;

        m_msgsList = new ArrayList<BaseMessage>();
        m_msgSerialNum = new ArrayList<String>();
        m_mmsManager = MessageManager.getInstance();
        mContentBackground = rootView.findViewById(R.id.layout_mms_content);
        mPic = (ImageView) rootView.findViewById(R.id.img_smallPic);
        m_CoverPicReceived = (ImageView) rootView.findViewById(R.id.img_cover_received);

        mNewMsgSign = (ImageView) rootView.findViewById(R.id.img_newMsgTip);
        // The marker drawable is tinted with the current theme colour once, at construction.
        mNewMsgSign.getDrawable().setColorFilter(
                ThemeUtils.getColorByIndex(),
                PorterDuff.Mode.SRC_ATOP);

        mDownloadLayout = rootView.findViewById(R.id.ll_mms_download);
        mDownloadProgress = (TextView) rootView.findViewById(R.id.tv_download_percent);
        mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
        mNameTV = (TextView) rootView.findViewById(R.id.txt_contactName);
        mHeaderPhoto = (ImageView) rootView.findViewById(R.id.img_contactPhoto);
        mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
        m_CoverPicReceived.setVisibility(View.VISIBLE);
        // Always returns false, so touches still reach the click and long-click listeners.
        mPic.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return false;
            }
        });
        // In selection mode the long press is consumed and ignored; otherwise the host is asked to
        // show checkboxes for this message.
        mPic.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                if (mIsOpen) {
                    return true;
                } else {
                    MsgListActivity msgListActivity = (MsgListActivity) mContext;
                    msgListActivity.showCheckBox(mMsgObj);
                    msgListActivity.setLongClick(false);
                    return false;
                }

            }
        });
        // The cover repeats the picture's long-press rule, so pressing either view behaves the
        // same.
        m_CoverPicReceived.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                if (mIsOpen) {
                    return true;
                } else {
                    MsgListActivity msgListActivity = (MsgListActivity) mContext;
                    msgListActivity.showCheckBox(mMsgObj);
                    msgListActivity.setLongClick(false);
                    return false;
                }
            }
        });

        mPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Print.e("MING", "mid = " + mMsgObj.getMsgSerialNum() + " , status = "
                        + mMsgObj.getFileDownloadStatus());
                // Requires thumbnail status 2 and a local thumb path; any other state makes the
                // tap request the thumbnail instead of selecting or opening.
                if (2 == mMsgObj.getThumbnailDownloadStatus()
                        && mMsgObj.getThumbLocal() != null) {
                    MsgListActivity msgListActivity = (MsgListActivity) mContext;
                    if (msgListActivity.getPopWindowStatues()) {
                        if (mIsOpen) {
                            msgListActivity.setCheckedItem(mMsgObj);
                        } else {
                            // Positions are matched by serial number with equals; if this message
                            // is not found, the index falls back to 0, so the viewer starts at the
                            // first image.
                            m_msgsList = m_mmsManager.
                                    getAllImageMessage(mMsgObj.getConvId());
                            m_msgSerialNum.clear();
                            for (int i = 0; i < m_msgsList.size(); i++) {
                                m_msgSerialNum.add(m_msgsList.get(i).getMsgSerialNum());
                            }
                            m_index = m_msgSerialNum.indexOf(mMsgObj.getMsgSerialNum());
                            if (m_index == -1) {
                                m_index = 0;
                            }
                            showFullSizeImage();

                        }
                    }
                } else {

                    MessageManager.getInstance().retrieveThumbnail(mMsgObj);
                }

            }
        });

    }

    /**
     * 在这里做显示大图的处理
     */
    private void showFullSizeImage() {

        // Records the conversation id on a public field of the host before the viewer starts.
        MsgListActivity mListActivity = (MsgListActivity) mContext;
        mListActivity.m_rememberViewMsgInConvId = mMsgObj.getConvId();

        // The viewer receives conversation id, serial number, group flag, file path and list index
        // as extras.
        Intent intent = new Intent(mContext, ViewImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("conv_id", mMsgObj.getConvId());
        bundle.putString("message_id", mMsgObj.getMsgSerialNum());
        bundle.putBoolean("is_group", mIsGroup);
        bundle.putString("image_path", mMsgObj.getFilePath());
        bundle.putInt("message_id_index", m_index);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public void setItemContent(BaseMessage msgObj, boolean isGroup) {
        mMsgObj = msgObj;
        mIsGroup = isGroup;
        mMsgObj.setGroup(isGroup);

        mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
        loadSenderHeaderImg(mHeaderPhoto, msgObj);

        String myProfileId = mMsgObj.getMyProfileId();
        String fromProfileId = mMsgObj.getAnotherProfileId();
        String convId = mMsgObj.getConvId();
        String name;
        // 在群组中显示的是 好友的备注名称
        if (isGroup) {
            // In groups the member name may then be swapped by DeviceManager for a robot name tied
            // to the sender's profile id.
            name = ConvMsgUtil.getMemberName(myProfileId, fromProfileId, convId, isGroup, mMsgObj);
            name = DeviceManager.getInstance().getRobotName(fromProfileId, name);
            mNameTV.setText(name);
            mNameTV.setVisibility(View.VISIBLE);
        } else {
            // In one-to-one chats the name view is updated and made visible only when a stored
            // profile exists.
            BaseProfile baseProfile = NIMProfileManager.getInstance()
                    .getProfileDao().getBaseProfile(fromProfileId);
            if (baseProfile != null) {
                name = baseProfile.getName();
                mNameTV.setText(name);
                mNameTV.setVisibility(View.VISIBLE);
            }
        }

        // The progress layout is hidden on every bind, so setProgressValue updates text that is
        // not visible.
        mDownloadLayout.setVisibility(View.GONE);
        // 0: not downloaded, 1: downloading
        switch (mMsgObj.getFileDownloadStatus()) {
            case 0:
            case 1:
                mNewMsgSign.setVisibility(View.VISIBLE);
                break;
            default:
                mNewMsgSign.setVisibility(View.GONE);
                break;
        }

        showImage();
    }

    private void showImage() {
        if (mMsgObj == null) {
            return;
        }

        // Decoding with inJustDecodeBounds reads only the image dimensions, without allocating
        // pixels.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mMsgObj.getThumbLocal(), opts);

        int n_width = opts.outWidth;
        int n_height = opts.outHeight;

        int finalWidth = max_width;
        int finalHeight = max_height;
        // Landscape images are fitted to max_width wide, e.g. 800x600 with max_width 540 gives
        // rate 0.675 and 540x405. Portrait images get height max_width, e.g. 600x800 gives
        // 405x540. Square images get max_width on both sides.
        if (n_width > n_height) {
            finalWidth = max_width;
            float rate = (float) finalWidth / (float) n_width;
            finalHeight = Math.round((float) n_height * rate);
        } else if (n_width < n_height) {
            finalHeight = max_width;
            float rate = (float) finalHeight / (float) n_height;
            finalWidth = Math.round((float) n_width * rate);
        } else if (n_width == n_height) {
            finalWidth = max_width;
            float rate = (float) finalWidth / (float) n_width;
            finalHeight = Math.round(n_height * rate);
        }

        mPic.setVisibility(View.VISIBLE);
        // thumbnail status 2: downloaded, 3: download failed
        if ((2 == mMsgObj.getThumbnailDownloadStatus())
                && (mMsgObj.getThumbLocal() != null)) {
            // A zero dimension returns early, leaving whatever image the view already had.
            if (n_width == 0 || n_height == 0) {
                return;
            }
            setCoverSize(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            mPic.setPadding(0, 0, 0, 0);
            final File file = new File(mMsgObj.getThumbLocal());
            if (file.exists()) {
                final String finalPath = mMsgObj.getThumbLocal();
                // The path is stored as the view's tag so a late bitmap is applied only if the row
                // still shows the same thumbnail.
                mPic.setTag(finalPath);
                final int finalWidth1 = finalWidth;
                final int finalHeight1 = finalHeight;
                // Picasso's get() loads synchronously and may not run on the main thread, hence
                // the worker thread; RGB_565 uses two bytes per pixel instead of four.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Bitmap bitmap = Picasso.with(mContext)
                                    .load("file://" + file)
                                    .config(Bitmap.Config.RGB_565)
                                    .resize(finalWidth1, finalHeight1)
                                    .error(R.drawable.message_detail_ico_picture).get();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ((mPic.getTag() != null)
                                            && mPic.getTag().equals(finalPath)) {
                                        if (bitmap != null) {
                                            // The bitmap is clipped to the receive-bubble shape
                                            // before display.
                                            mPic.setImageBitmap(ImageUtil.maskBitmap(bitmap,
                                                    R.drawable.message_detail_bg_bubble_receive_n));
                                        } else {
                                            setLoadingFailedImage();
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A load failure is only printed; the view keeps its previous content.
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // A recorded path whose file no longer exists shows the failure placeholder.
                setLoadingFailedImage();
            }
        } else {
            // Clearing the tag makes any still-running load for an earlier path discard its
            // result.
            mPic.setTag(null);
            setCoverSize(360, 276);
            // Status 3 shows the placeholder. If both remote paths are present, the placeholder is
            // shown and the thumbnail is requested again. Otherwise the picture is left unchanged.
            if (3 == mMsgObj.getThumbnailDownloadStatus()) {
                setErrorImage(R.drawable.message_detail_ico_picture);
            } else if (!TextUtils.isEmpty(mMsgObj.getThumbPath())
                    && !TextUtils.isEmpty(mMsgObj.getFilePath())) {
                setErrorImage(R.drawable.message_detail_ico_picture);
                MessageManager.getInstance().retrieveThumbnail(mMsgObj);
            }
        }
    }

    @Override
    public void setProgressValue(String mid, int value) {

        // Progress applies only when the reported id equals this row's serial number, so updates
        // for other messages are ignored.
        if ((mMsgObj != null)
                && (mMsgObj.getMsgSerialNum() != null) && mMsgObj.getMsgSerialNum().equals(mid)) {
            mDownloadProgress.setText(value + "%");
        }

    }

    @Override
    public void setCheckItem(BaseMessage Obj, boolean isOpen,
            List<BaseMessage> checkedList) {
        // Selection mode disables click, focus and long-click on the bubble background; leaving it
        // restores click and long-click but not focus.
        mIsOpen = isOpen;
        if (isOpen) {
            mCheckBox.setVisibility(View.VISIBLE);
            mContentBackground.setClickable(false);
            mContentBackground.setFocusable(false);
            mContentBackground.setLongClickable(false);
            if (checkedList != null && checkedList.size() > 0) {
                if (checkedList.contains(Obj)) {
                    mCheckBox.setChecked(true);
                } else {
                    mCheckBox.setChecked(false);
                }
            } else {
                mCheckBox.setChecked(false);
            }
        } else {
            mContentBackground.setClickable(true);
            mContentBackground.setLongClickable(true);
            mCheckBox.setVisibility(View.GONE);
        }
    }

    private void setCoverSize(int width, int height) {
        // Fresh centred parameters on each call; sizes are in pixels or WRAP_CONTENT, and the
        // cover is made visible too.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(width, height);
        l.gravity = Gravity.CENTER;
        m_CoverPicReceived.setLayoutParams(l);
        m_CoverPicReceived.setVisibility(View.VISIBLE);
    }

    private void setLoadingFailedImage() {
        // A fixed 360x276 cover plus the generic picture placeholder.
        setCoverSize(360, 276);
        setErrorImage(R.drawable.message_detail_ico_picture);
    }

    private void setErrorImage(int resId) {
        // The placeholder gets 20px of left padding, which showImage resets to 0 before showing a
        // real thumbnail.
        mPic.setPadding(20, 0, 0, 0);
        mPic.setImageResource(resId);
    }
}
