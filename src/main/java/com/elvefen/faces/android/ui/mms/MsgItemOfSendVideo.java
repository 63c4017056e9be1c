/*
 * Binds one outgoing video message to a reusable chat-row view and reacts to taps on it. The
 * constructor looks up the child views and wires the touch, long-click, click and resend handlers.
 * Those handlers read mMsgObj, so setItemContent must bind a message before any of them fires.
 * Numeric sender statuses on the message decide which widgets show: 1 shows the progress overlay,
 * 2 clears the status text, and 5 swaps the time and status for a resend button. The thumbnail's
 * size is read from disk and scaled to fit half the screen width, then decoded on a worker thread
 * and posted back to the UI thread.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MsgItemOfSendVideo extends MsgOfBase implements MsgItem {
    public static final String TAG = MsgItemOfSendAnyFile.class.getSimpleName();
    private Context mContext;
    private View mRootView;
    private View mContentBackground;
    private ImageView mHeaderPhoto;
    private CheckBox mCheckBox;
    private TextView mResendBnt;
    private TextView mSendStatus;
    private TextView mCreateTime;
    private TextView mName;
    private ImageView mFileIcon;
    private BaseMessage mMsgObj;
    private boolean mIsGroup = false;
    private boolean mIsService = false;
    /**
     * Multi-select mode flag. setCheckItem sets it, and both the long-click handler and
     * setItemContent read it to disable normal interaction.
     */
    private boolean mIsOpen = false;
    /**
     * Half the screen width, read once when the row is built. showImage scales the longer side of
     * every thumbnail to this length.
     */
    private int max_width = ScreenUtil.getInstance().getWidth() / 2;
    private int max_height = ScreenUtil.getInstance().getHeight() / 5;
    private View mDownloadLayout;
    private TextView mDownloadProgress;
    private ImageView mPic;
    private ImageView mAction;
    private LinearLayout mIconLinearLayout;
    private TextView mTvDuration;
    private boolean isDownload = false;

    public MsgItemOfSendVideo(Context context, View view) {
        mContext = context;
        mRootView = view;
        mContentBackground = (View) mRootView.findViewById(R.id.layout_mms_content);
        mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
        mFileIcon = (ImageView) mRootView.findViewById(R.id.img_mmsType);
        mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
        mSendStatus = (TextView) mRootView.findViewById(R.id.txt_mmsStatus);
        mResendBnt = (TextView) mRootView.findViewById(R.id.btn_resend);
        mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);
        mDownloadLayout = view.findViewById(R.id.ll_mms_download);
        mDownloadProgress = (TextView) view.findViewById(R.id.tv_download_percent);
        mPic=(ImageView) view.findViewById(R.id.img_smallPic);
        mAction = (ImageView)view.findViewById(R.id.iv_action);
        mIconLinearLayout = (LinearLayout)view.findViewById(R.id.fl_icon);
        // The bubble drawable is tinted with SRC_ATOP so the colour is painted only over the
        // bubble's own pixels. The icon overlay therefore keeps the bubble outline while being
        // darkened.
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.message_detail_bg_bubble_send_p);
        drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.trgb_11000000), PorterDuff.Mode.SRC_ATOP);
        // setBackground only exists from API 16, so older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            mIconLinearLayout.setBackground(drawable);
        } else {
            mIconLinearLayout.setBackgroundDrawable(drawable);
        }
        mIconLinearLayout.setVisibility(View.GONE);
        mTvDuration = (TextView) view.findViewById(R.id.tv_duration);
        mName = (TextView) view.findViewById(R.id.txt_contactName);
        mName.setVisibility(View.VISIBLE);

        // Every action returns false, so the event is never consumed and the click and long-click
        // listeners still receive it.
        mContentBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                return false;
            }
        });
        // In select mode it returns true and does nothing, which swallows the gesture. Otherwise
        // the context must be a MsgListActivity, because it is cast directly so the activity can
        // show checkboxes starting from this message.
        mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mIsOpen) {
                    return true;
                }
                MsgListActivity m = (MsgListActivity)mContext;
                m.showCheckBox(mMsgObj);
                m.setLongClick(false);
                return false;
            }
        });
        // A tap has three outcomes: cancel a pending upload, open a video that is already local,
        // or offer to download it.
        mContentBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // status 1: upload still pending, so a click cancels it
                if(1 == mMsgObj.getSenderStatus()){
                    cancelUpload();
                }else {
                    if (mMsgObj.getFileLocal() != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(mMsgObj.getFileLocal());
                        String ext = mMsgObj.getFileLocal().toLowerCase();
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                        mContext.startActivity(intent);
                    } else {
                        // A hidden progress overlay means no transfer is running, so a
                        // confirmation dialog is shown before the download starts.
                        if(mDownloadLayout.getVisibility() == View.GONE) {
                            DialogInterface.OnClickListener listener_ok = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = null;
                                    if (mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals("")) {
                                        url = mMsgObj.getFilePath();
                                    }

                                    if (null == url && mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals("")) {
                                        url = mMsgObj.getFilePath();
                                    }

                                    // Retrieval starts only when the message carries a non-empty
                                    // remote file path. The overlay is shown first so that
                                    // setProgressValue updates have somewhere visible to land.
                                    if (null != url) {
                                        mIconLinearLayout.setVisibility(View.GONE);
                                        mDownloadLayout.setVisibility(View.VISIBLE);
                                        MessageManager.getInstance().retrieveAttachment(mMsgObj);
                                    }
                                    dialog.dismiss();
                                }
                            };
                            DialogInterface.OnClickListener listener_cancel = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            };
                            Dialog dialog = DialogFactory.createAlertDialogWithOKAndCancel(mContext, "", mContext.getString(R.string.STRID_052_008),
                                    mContext.getString(R.string.STRID_000_001), mContext.getString(R.string.STRID_000_002), listener_ok, listener_cancel);

                            dialog.show();

                        }
                        else{
                            // A tap while the overlay is already showing only logs, so a download
                            // cannot be started twice from this row.
                            Print.d(TAG, "video downloading");
                        }

                    }
                }
            }
        });

        mResendBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Choice index 0 is resend and index 1 is delete; the switch below depends on this
                // order.
                String itemContent[] = {mContext.getResources().getString(R.string.STRID_050_009),
                mContext.getResources().getString(R.string.STRID_050_008)};
                DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        switch (arg1) {
                            case 0:
                                // Resending happens only when the hosting activity's
                                // getPopWindowStatues reports true.
                                if (((MsgListActivity) mContext).getPopWindowStatues()) {
                                    MessageManager.getInstance().reSendMms(mMsgObj);
                                }
                                break;
                            case 1:
                                long delete = MessageManager.getInstance().deleteMsg(mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(), mMsgObj.getMyProfileId());
                                // deleteMsg returns a count, and only a positive result also
                                // removes the locally cached thumbnail file.
                                if(delete > 0){
                                    if(mMsgObj.getThumbLocal() != null) FileUtil.deleteFile(mMsgObj.getThumbLocal());
                                }
                                break;
                        }
                    }
                };
                Dialog dialog = DialogFactory.createSingleChoiceDialog(mContext, null, itemContent, onItemClickListener);
                dialog.show();
            }
        });

    }

    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public void setItemContent(BaseMessage baseMessageObj, boolean isGroupChat) {
        // The message is kept for the click handlers. The group flag is also written back onto the
        // message object itself.
        mMsgObj = baseMessageObj;
        mIsGroup = isGroupChat;
        baseMessageObj.setGroup(isGroupChat);
        // The message duration is in seconds and is turned into a time string by DateUtil.
        mTvDuration.setText(DateUtil.convertSecondsToTime(mMsgObj.getDuration()));

        mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
        // Status 2 shows empty status text. Every other status gets a label built from the status,
        // the read count and whether the chat is a group.
        if(baseMessageObj.getSenderStatus() == 2){
            mSendStatus.setText("");
        }else {
            mSendStatus.setText(getSendMsgStatus(baseMessageObj.getSenderStatus(), baseMessageObj.getReadCount(), mIsGroup));
        }
        // status 5: sending failed, offer resend
        if(5 == baseMessageObj.getSenderStatus()){
            mSendStatus.setVisibility(View.GONE);
            mCreateTime.setVisibility(View.GONE);
            mResendBnt.setVisibility(View.VISIBLE);
        }else{
            mSendStatus.setVisibility(View.VISIBLE);
            mCreateTime.setVisibility(View.VISIBLE);
            mResendBnt.setVisibility(View.GONE);
        }
        // The sender name comes from the current local profiles, keyed by profile id. When no
        // profile matches, the raw id is shown instead.
        MyProfile curProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(mMsgObj.getMyProfileId());
        if(curProfile != null){
            mName.setText(curProfile.getName());
        }else {
            mName.setText(mMsgObj.getMyProfileId());
        }
        loadDisplayHeaderImg(mHeaderPhoto, baseMessageObj.getMyProfileId());

        if(!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
            String fileLength = String.valueOf(FileChooser.getFileSize(mMsgObj.getFileLocal()));
            String fileName = FileChooser.getFileName(mMsgObj.getFileLocal());
            String fileType = mMsgObj.getFileLocal();
        } else {
            String fileLength = String.valueOf(mMsgObj.getLength());
            String fileName;
            if(TextUtils.isEmpty(mMsgObj.getFileName())) {
            	fileName = mContext.getString(R.string.STRID_050_067);
            } else {
            	fileName = mMsgObj.getFileName();
            }
            
        }
        // Clickability is set again here because the row may be rebound while select mode is on.
        // Otherwise a reused row could become tappable during selection.
        if (mIsOpen) {
            mResendBnt.setClickable(false);
            mContentBackground.setClickable(false);
            mContentBackground.setFocusable(false);
            mContentBackground.setLongClickable(false);
        } else {
            mResendBnt.setClickable(true);
            mContentBackground.setClickable(true);
            mContentBackground.setLongClickable(true);
        }

        // Status 1 puts the progress overlay in place of the play/download icon. Any other status
        // resets the progress text to 0% so a reused row shows no stale percentage.
        if(1 == baseMessageObj.getSenderStatus()) {
            mDownloadLayout.setVisibility(View.VISIBLE);
            mIconLinearLayout.setVisibility(View.GONE);
        }else{
            mDownloadProgress.setText("0%");
            mDownloadLayout.setVisibility(View.GONE);
            mIconLinearLayout.setVisibility(View.VISIBLE);
        }

        // With no overlay, the icon shows play only when the local file really exists on disk. A
        // missing path, or a path whose file is gone, shows the download icon.
        if(mDownloadLayout.getVisibility() != View.VISIBLE) {
            mIconLinearLayout.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
                if (new File(mMsgObj.getFileLocal()).exists()) {
                    mAction.setImageResource(R.drawable.play_button);
                } else {
                    mAction.setImageResource(R.drawable.message_detail_ico_download);
                }
            } else {
                mAction.setImageResource(R.drawable.message_detail_ico_download);
            }
        }

        // showImage runs last because, for a thumbnail not yet downloaded, it can make the
        // progress overlay visible again after the branch above hid it.
        showImage(mPic);
    }

    @Override
    public void setProgressValue(String serialNum, int progress) {
        // Rows are recycled and progress is broadcast by serial number, so an update is applied
        // only when it matches the bound message. An unbound row or a missing serial number is
        // ignored.
        if (mMsgObj == null || mMsgObj.getMsgSerialNum() == null || !mMsgObj.getMsgSerialNum().equals(serialNum)) {
            return;
        }
        if (mDownloadLayout.getVisibility() != View.VISIBLE) {
            mDownloadLayout.setVisibility(View.VISIBLE);
        }
        mDownloadProgress.setText(progress + "%");
        // At 100 the text is reset to 0% and the overlay hidden, so the next transfer starts
        // clean. The play icon reappears only on the next setItemContent.
        if (100 == progress) {
            mDownloadProgress.setText("0%");
            mDownloadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setCheckItem(BaseMessage mMsgObj, boolean isOpen, List<BaseMessage> list) {
        mIsOpen = isOpen;
        if (isOpen) {
            mCheckBox.setVisibility(View.VISIBLE);
            mResendBnt.setClickable(false);
            mContentBackground.setClickable(false);
            mContentBackground.setFocusable(false);
            mContentBackground.setLongClickable(false);
            if (list != null && list.size() > 0 && list.contains(mMsgObj)) {
                mCheckBox.setChecked(true);
            } else {
                mCheckBox.setChecked(false);
            }
        } else {
            mResendBnt.setClickable(true);
            mContentBackground.setClickable(true);
            mContentBackground.setLongClickable(true);
            mCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Marking the message as status 5 before rebinding makes setItemContent hide the overlay and
     * show the resend button once the manager cancels the transfer.
     */
    private void cancelUpload() {
        mMsgObj.setSenderStatus(5);
        MessageManager.getInstance().cancelCommand(mMsgObj);
        setItemContent(mMsgObj, mIsGroup);
    }

    private void showImage(ImageView pic) {
        if (mMsgObj == null) {
            return;
        }
        
        int actrulWidth = 0;
        int actrulHeight = 0;

        // With inJustDecodeBounds set, only the image header is read into outWidth and outHeight,
        // and no pixel memory is allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mMsgObj.getThumbLocal(), options);

        actrulWidth = options.outWidth;
        actrulHeight = options.outHeight;
        
        int max_width2=max_width;
		int max_height2 = max_height;
        // The longer side is scaled to max_width and the other side keeps the aspect ratio. For
        // example, with max_width 540, a 640x480 thumbnail gives a scale of 0.84375 and a 540x405
        // target, while 480x640 gives 405x540 and 300x300 gives 540x540.
        if (actrulWidth > actrulHeight) {
        	float scale = max_width / (1.0f * actrulWidth);
        	max_width2 =  Math.round(actrulWidth*scale);
        	max_height2 =  Math.round(actrulHeight*scale);
        } else if (actrulWidth < actrulHeight) {
        	float scale = max_width / (1.0f * actrulHeight);
        	max_width2 =  Math.round(actrulWidth*scale);
        	max_height2 =  Math.round(actrulHeight*scale);
        } else if(actrulWidth == actrulHeight) {
        	float scale = max_width / (1.0f * actrulWidth);
        	max_width2 = max_height2 = Math.round(actrulWidth*scale);
        }

		// INVISIBLE rather than GONE keeps the view's layout space while the bitmap loads, or when
		// nothing is loaded.
		pic.setVisibility(View.INVISIBLE);

        int pictureStatus = mMsgObj.getThumbnailDownloadStatus();

        // status 2: thumbnail already downloaded
        if (2 == pictureStatus &&
				mMsgObj.getThumbLocal() != null) {

            // If no dimensions could be read, nothing is loaded and the picture stays invisible.
            if (actrulWidth == 0 || actrulHeight == 0) {
                return;
            }

            pic.setVisibility(View.VISIBLE);

            ImageSize targetSize = new ImageSize(max_width2, max_height2);
            if (mMsgObj.getThumbLocal() != null) {
                final int finalWidth = max_width2;
                final int finalHeight = max_height2;

                final String finalPath;
                finalPath = mMsgObj.getThumbLocal();
                // The path is stored as the view's tag and checked again on the UI thread. A row
                // rebound to another message before the load finishes then ignores the stale
                // bitmap.
                pic.setTag(finalPath);

                // Picasso's get() blocks the caller, so it runs on a separate thread. RGB_565 uses
                // two bytes per pixel instead of four, and the context must be an Activity for
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            final Bitmap bitmap = Picasso.with(mContext)
                                    .load("file://" + mMsgObj.getThumbLocal())
                                    .config(Bitmap.Config.RGB_565)
                                    .resize(finalWidth, finalHeight)
                                    .error(R.drawable.message_detail_ico_picture)
                                    .get();//同步

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pic.getTag() != null && pic.getTag().equals(finalPath)) {
                                        // The decoded bitmap is masked with the send-bubble
                                        // drawable so the thumbnail takes the bubble's shape.
                                        if (null != bitmap)
                                            pic.setImageBitmap(ImageUtil.maskBitmap(bitmap, R.drawable.message_detail_bg_bubble_send_n));
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A failed load is only printed, so the view keeps whatever image it
                            // already had.
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        } else {
            // When the thumbnail is not marked as downloaded and a remote thumbnail path exists,
            // the overlay is shown and the manager is asked to fetch it.
            String url = null;
            if (mMsgObj.getThumbPath() != null && !mMsgObj.getThumbPath().equals("")) {
                url = mMsgObj.getThumbPath();
            }

            if (null != url) {
                mDownloadLayout.setVisibility(View.VISIBLE);
                MessageManager.getInstance().retrieveThumbnail(mMsgObj);
            }
        }
    }

}
