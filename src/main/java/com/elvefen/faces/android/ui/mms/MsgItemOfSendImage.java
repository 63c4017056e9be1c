/*
 * Binds one sent image message into a reusable chat row and handles taps on it. The constructor
 * looks up the child views once and sets up the touch, long-click, click and resend listeners.
 * setItemContent fills in the time, status and sender, then calls showImage. showImage sizes the
 * picture and loads it on a worker thread, and the path tag on mPic lets a finished load reach the
 * view only while the row still shows that path. The Context must be a MsgListActivity, since the
 * listeners cast it to one and the loader casts it to Activity for runOnUiThread.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MsgItemOfSendImage extends MsgOfBase implements MsgItem {

  private final String TAG = this.getClass().getSimpleName();

  private Context mContext;
  private MessageManager m_mmsManager;
  private View mRootView;
  private ImageView mPic;
  private ImageView mHeaderPhoto;
  private ImageView m_CoverPicSend;

  private View mContentBackground;
  private TextView mCreateTime;
  private TextView mSendStatus;
  private TextView mResendBnt;
  private TextView mName;
  private BaseMessage mMsgObj;
  private boolean mIsGroup = false;
  private boolean mIsService = false;
  /**
   * Stops a second open of the viewer while one is in progress. showFullSizeImage clears it on
   * each of its exits, and setItemContent clears it when the row is rebound.
   */
  private boolean mHasClick = false;
  private CheckBox mCheckBox;
  /**
   * True while the list is in multi-select mode. In that mode a tap toggles selection instead of
   * opening the image, and a long press is consumed.
   */
  private boolean mIsOpen = false;
  private List<BaseMessage> m_msgsList;
  private ArrayList<String> m_msgSerialNum;

  /**
   * Integer arithmetic multiplies first and then divides, so a 1080 px wide screen gives 540 and a
   * 1920 px tall screen gives 384. showImage scales images to max_width.
   */
  private int max_width = ScreenUtil.getInstance().getWidth() * 1/2;
  private int max_height = ScreenUtil.getInstance().getHeight() * 1/5;
  private int m_index;
  boolean hasThumb = true;

  public MsgItemOfSendImage(final Context c, View rootView) {
    mContext = c;
    mRootView = rootView;
    m_msgsList = new ArrayList<BaseMessage>();
    m_msgSerialNum = new ArrayList<String>();
    m_mmsManager = MessageManager.getInstance();
    mHeaderPhoto = (ImageView) rootView.findViewById(R.id.img_contactPhoto);
    mContentBackground = rootView.findViewById(R.id.layout_mms_content);
    m_CoverPicSend = (ImageView) rootView.findViewById(R.id.img_cover_send);
    mPic = (ImageView) rootView.findViewById(R.id.img_smallPic);
    mPic.setVisibility(View.VISIBLE);
    mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
    mSendStatus = (TextView) rootView.findViewById(R.id.txt_mmsStatus);
    mResendBnt = (TextView) rootView.findViewById(R.id.btn_resend);
    mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
    // While the picture is pressed, the cover overlay takes the picture's current size to act as a
    // pressed highlight. Returning false leaves the event unconsumed, so the click and long-click
    // listeners still run.
    mPic.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            ViewGroup.LayoutParams params =
                m_CoverPicSend.getLayoutParams();
            params.width = mPic.getWidth();
            params.height = mPic.getHeight();
            m_CoverPicSend.setLayoutParams(params);
            m_CoverPicSend.setVisibility(View.VISIBLE);
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_OUTSIDE:
            m_CoverPicSend.setVisibility(View.GONE);
            break;
        }
        return false;
      }
    });
    mName = (TextView) rootView.findViewById(R.id.txt_contactName);
    mName.setVisibility(View.VISIBLE);

    mPic.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (mIsOpen) {
          // Consuming the long press in selection mode keeps it from re-entering selection mode.
          return true;
        }
        // Enters selection mode with this message. Returning false leaves the long press
        // unconsumed.
        MsgListActivity mmsListActivity = (MsgListActivity) c;
        mmsListActivity.showCheckBox(mMsgObj);
        mmsListActivity.setLongClick(false);
        return false;
      }
    });

    mPic.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        MsgListActivity mmsListActivity = (MsgListActivity) c;
        // Taps are ignored while getPopWindowStatues reports false.
        if (!mmsListActivity.getPopWindowStatues()) {
          return;
        }
        if (mIsOpen) {
          mmsListActivity.setCheckedItem(mMsgObj);
          return;
        }
        // Only sender statuses 2 to 5 open the viewer, and any other status ignores the tap.
        switch (mMsgObj.getSenderStatus()) {
          case 2:
          case 3:
          case 4:
          case 5:
            // A thumbnail download status of 2 requests the thumbnail again before the viewer
            // opens.
            if (2 == mMsgObj
                .getThumbnailDownloadStatus()) {
              MessageManager.getInstance().retrieveThumbnail(mMsgObj);
            }
            if (!mHasClick) {
              mHasClick = true;
              // Finds this message's position among all image messages in the conversation by
              // serial number. For example, being third in the list gives m_index 2, and a message
              // that is not found falls back to 0.
              m_msgsList = m_mmsManager.getAllImageMessage(mMsgObj
                  .getConvId());
              m_msgSerialNum.clear();
              for (int i = 0; i < m_msgsList.size(); i++) {
                m_msgSerialNum.add(m_msgsList.get(i).getMsgSerialNum());
              }
              m_index = m_msgSerialNum
                  .indexOf(mMsgObj.getMsgSerialNum());
              if (m_index == -1) {
                m_index = 0;
              }
              showFullSizeImage();
            }
            break;
        }
      }
    });
    mResendBnt.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // Item 0 resends the message, but only when getPopWindowStatues is true. Item 1 deletes
        // the message and removes its local thumbnail file only when deleteMsg returns a positive
        // count.
        String items[] = new String[] {
            mContext.getResources().getString(R.string.STRID_050_009),
            mContext.getResources().getString(R.string.STRID_050_008) };
        DialogFactory.createSingleChoiceDialog(mContext, null, items,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                  case 0:
                    MsgListActivity mmsListActivity = (MsgListActivity) c;
                    if (!mmsListActivity.getPopWindowStatues()) {
                      return;
                    }
                    MessageManager.getInstance().reSendMms(mMsgObj);
                    break;
                  case 1:
                    long num =
                        MessageManager.getInstance().deleteMsg(
                            mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(),
                            mMsgObj.getMyProfileId());
                    if (num > 0) {
                      if ((mMsgObj != null)
                          && (mMsgObj.getThumbLocal() != null)) {

                        FileUtil.deleteFile(mMsgObj.getThumbLocal());
                      }
                    }
                    break;
                }
              }
            }).show();
      }
    });
  }

  /**
   * Needs a remote path or a local file path to continue. If a local path is set but the file is
   * missing, it shows one of two toasts depending on SDCardUtil.getExternalStorageCard and stops.
   * If only the remote path is set, it opens the viewer with that path.
   */
  private void showFullSizeImage() {
    if (TextUtils.isEmpty(mMsgObj.getFilePath())
        && TextUtils.isEmpty(mMsgObj.getFileLocal())) {
      mHasClick = false;
      return;
    }
    if (!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
      File file = new File(mMsgObj.getFileLocal());
      if (!file.exists()) {
        if (!SDCardUtil.getExternalStorageCard()) {
          Print.toast(mContext.getString(R.string.STRID_000_051));
        } else {
          Print.toast(mContext.getString(R.string.STRID_050_082));
        }
        mHasClick = false;
        return;
      }
    }
    // Passes the conversation id, the group flag, the remote path, the serial number and the list
    // index from the click handler to ViewImageActivity as extras.
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("conv_id", mMsgObj.getConvId());
    bundle.putBoolean("is_group", mIsGroup);
    bundle.putString("image_path", mMsgObj.getFilePath());
    bundle.putString("message_id", mMsgObj.getMsgSerialNum());
    bundle.putInt("message_id_index", m_index);
    intent.putExtras(bundle);
    Print.d(TAG, "[FullScreen]filePath:" + mMsgObj.getFilePath());
    Print.d(TAG, "[FullScreen]msgid:" + mMsgObj.getMsgSerialNum());
    intent.setClass(mContext, ViewImageActivity.class);
    mContext.startActivity(intent);
    mHasClick = false;
  }

  @Override
  public void setProgressValue(String serialNum, int value) {
  }

  @Override
  public View getItemView() {
    return mRootView;
  }

  @Override
  public void setItemContent(final BaseMessage msgObject, boolean isGroup) {
    mHasClick = false;
    mMsgObj = msgObject;
    mIsGroup = isGroup;
    msgObject.setGroup(mIsGroup);
    mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
    // Status 2 shows empty status text. Status 5 swaps the time and status for the resend button.
    if (msgObject.getSenderStatus() == 2) {
      mSendStatus.setText("");
    } else {
      mSendStatus.setText(getSendMsgStatus(msgObject.getSenderStatus(),
          msgObject.getReadCount(), this.mIsGroup));
    }
    if (5 == msgObject.getSenderStatus()) {
      mSendStatus.setVisibility(View.GONE);
      mCreateTime.setVisibility(View.GONE);
      mResendBnt.setVisibility(View.VISIBLE);
    }
    else {
      mSendStatus.setVisibility(View.VISIBLE);
      mCreateTime.setVisibility(View.VISIBLE);
      mResendBnt.setVisibility(View.GONE);
    }
    // Shows the name from the current local profile for this profile id, or the raw id when no
    // profile matches.
    MyProfile profile =
        NIMProfileManager.getInstance().getCurrentLocalProfiles()
            .get(mMsgObj.getMyProfileId());
    if (profile != null) {
      mName.setText(profile.getName());
    } else {
      mName.setText(mMsgObj.getMyProfileId());
    }
    loadDisplayHeaderImg(mHeaderPhoto, msgObject.getMyProfileId());
    showImage();
  }

  @Override
  public void setCheckItem(BaseMessage message, boolean isOpen,
      List<BaseMessage> checkList) {
    mIsOpen = isOpen;
    if (isOpen) {
      mResendBnt.setClickable(false);
      mCheckBox.setVisibility(View.VISIBLE);
      mContentBackground.setClickable(false);
      mContentBackground.setFocusable(false);
      mContentBackground.setLongClickable(false);

      if ((checkList != null) && (checkList.size() > 0)
          && checkList.contains(message)) {
        mCheckBox.setChecked(true);
      } else {
        mCheckBox.setChecked(false);
      }
    } else {
      mResendBnt.setClickable(true);
      mContentBackground.setClickable(true);
      mContentBackground.setLongClickable(true);
      m_CoverPicSend.setVisibility(View.GONE);
      mCheckBox.setVisibility(View.GONE);
    }
  }

  /**
   * Decoding with inJustDecodeBounds reads only the width and height into options without
   * allocating pixels. It uses the thumbnail file when one is set and the full local file
   * otherwise.
   */
  private void showImage() {
    if (mMsgObj == null) {
      return;
    }
    // Read only the image bounds to compute the display size
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    if (TextUtils.isEmpty(mMsgObj.getThumbLocal())) {
      BitmapFactory.decodeFile(mMsgObj.getFileLocal(), options);
    } else {
      BitmapFactory.decodeFile(mMsgObj.getThumbLocal(), options);
    }
    int originalWidth = options.outWidth;
    int originalHeight = options.outHeight;
    int Iwidth = max_width;
    int Iheight = max_height;
    // Each branch scales the longer side to max_width. With max_width 540, a 2000x1000 image
    // becomes 540x270, a 1000x2000 image becomes 270x540, and an 800x800 image becomes 540x540.
    if (originalWidth > originalHeight) {
      float scale = max_width / (1.0f * originalWidth);
      Iwidth = Math.round(originalWidth * scale);
      Iheight = Math.round(originalHeight * scale);
    } else if (originalWidth < originalHeight) {
      float scale = max_width / (1.0f * originalHeight);
      Iwidth = Math.round(originalWidth * scale);
      Iheight = Math.round(originalHeight * scale);
    } else if (originalWidth == originalHeight) {
      float scale = max_width / (1.0f * originalWidth);
      Iwidth = Math.round(originalWidth * scale);
      Iheight = Math.round(originalHeight * scale);
    }
    String finalPath = "";
    // Clearing the tag first stops a load still pending from this row's previous message from
    // being applied.
    mPic.setTag(null);
    // Path priority is the local full file, then the local thumbnail when its status is 2, and a
    // status of 3 shows the error drawable. Otherwise, if both remote paths exist, a thumbnail
    // download is requested. In those last two cases finalPath stays empty and nothing is loaded
    // here.
    if (!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
      finalPath = mMsgObj.getFileLocal();
    } else if (2 == mMsgObj
        .getThumbnailDownloadStatus() && mMsgObj.getThumbLocal() != null) {
      finalPath = mMsgObj.getThumbLocal();
    } else if (3 == mMsgObj
        .getThumbnailDownloadStatus()) {
      mPic.setImageResource(R.drawable.message_detail_ico_picture_error);
      mPic.setVisibility(View.VISIBLE);
    } else if (!TextUtils.isEmpty(mMsgObj.getThumbPath())
        && !TextUtils.isEmpty(mMsgObj.getFilePath())) {
      MessageManager.getInstance().retrieveThumbnail(mMsgObj);
    }
    if (!TextUtils.isEmpty(finalPath)) {
      // Zero bounds mean nothing can be scaled, so the load is skipped.
      if ((originalWidth == 0) || (originalHeight == 0)) {
        return;
      }
      final File file = new File(finalPath);
      if (file.exists()) {
        FileLog.log(TAG, "发送图片的路径path:    " + finalPath);
        FileLog.log(TAG, "发送图片的路径file:    " + file);
        FileLog.log(TAG, "发送图片的路径不为空");

        // The tag records which path this row expects, and the UI-thread callback checks it.
        mPic.setTag(finalPath);

        final int finalWidth = Iwidth;
        final int finalHeight = Iheight;
        final String taggedPath = finalPath;

        // Picasso's get() blocks, so it runs on a new thread and decodes at the computed size in
        // RGB_565. An IOException is only printed, and the view is left unchanged.
        new Thread(new Runnable() {
          public void run() {
            try {
              final Bitmap bitmap =
                  Picasso.with(mContext).load("file://" + file).config(Bitmap.Config.RGB_565).resize(finalWidth, finalHeight)
                      .error(R.drawable.message_detail_ico_picture)
                      .get();
              ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Applies the result only if the row still expects this path. The view may have
                  // been rebound to another message while the load ran.
                  if ((mPic.getTag() != null) && mPic.getTag().equals(taggedPath)) {
                    if (bitmap != null) {
                      // Masks the bitmap with the sent-bubble drawable so the picture takes the
                      // bubble's shape.
                      mPic.setImageBitmap(ImageUtil.maskBitmap(bitmap,
                          R.drawable.message_detail_bg_bubble_send_n));
                    } else {
                      setLoadingFailedImage();
                    }
                  }
                }
              });
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }).start();
      } else {
        FileLog.log(TAG, "发送图片的路径file:    " + file);
        setLoadingFailedImage();
      }
    }
  }

  /**
   * Replaces the cover's layout params with a fixed size centered in its parent and makes the
   * cover visible.
   */
  private void setCoverSize(int width, int height) {
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(width, height);
    params.gravity = Gravity.CENTER;
    m_CoverPicSend.setLayoutParams(params);
    m_CoverPicSend.setVisibility(View.VISIBLE);
  }

  private void setLoadingFailedImage() {
    // On a failed load the cover gets a fixed 360x276 px size, and the placeholder picture is
    // shown with 20 px of left padding.
    setCoverSize(360, 276);
    setErrorImage(R.drawable.message_detail_ico_picture);
  }

  private void setErrorImage(int resId) {
    mPic.setPadding(20, 0, 0, 0);
    mPic.setImageResource(resId);
  }
}
