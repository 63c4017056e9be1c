/*
 * Binds one sent-video row of a message list to a BaseMessage and handles its taps. A click
 * cancels an upload in progress, or opens MomentVideoPlayerActivity and fetches the video if it is
 * not stored locally. A long press or setCheckItem switches the row into check-box edit mode, and
 * the resend button offers resend or delete. setItemContent must run before the listeners can be
 * used, since they all read mMsgObj. showImage sizes the thumbnail to at most half the screen
 * width, from the local file or from the remote URL through Picasso.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import com.elvefen.faces.android.ui.moments.MomentVideoPlayerActivity;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class MsgItemOfSendVideo2 extends MsgOfBase implements MsgItem {

	public static final String	TAG						= MsgItemOfSendAnyFile.class.getSimpleName();

	private BaseMessage			mMsgObj;
	private Context				mContext;
	private View				mRootView;
	private View				mContentBackground;
	private ImageView			mHeaderPhoto;
	private ImageView			mFileIcon;
	private TextView			mCreateTime;
	private TextView			mSendStatus;
	private TextView			mResendBnt;
	private CheckBox			mCheckBox;
	private View				mDownloadLayout;
	private TextView			mDownloadProgress;
	private ImageView			mPic;
	private ImageView			mAction;
	private LinearLayout		mIconLinearLayout;
	private TextView			mTvDuration;
	private TextView			mName;

	private boolean				mIsGroup				= false;
	private boolean				mIsService				= false;
	// edit mode
	private boolean				mIsOpen					= false;

	/**
	 * Longest side allowed for the thumbnail; on a 1080-pixel-wide screen this is 540.
	 */
	private int					max_width				= ScreenUtil.getInstance().getWidth() / 2;
	/**
	 * Only used as the starting height inside the Picasso transformation; each branch there
	 * overwrites it.
	 */
	private int					max_height				= ScreenUtil.getInstance().getHeight() / 5;
	private boolean				isDownload				= false;

	public MsgItemOfSendVideo2(Context context, View itemView) {
		this.mContext = context;
		this.mRootView = itemView;

		this.mContentBackground = itemView.findViewById(R.id.layout_mms_content);
		this.mHeaderPhoto = (ImageView) itemView.findViewById(R.id.img_contactPhoto);
		this.mFileIcon = (ImageView) itemView.findViewById(R.id.img_mmsType);
		this.mCreateTime = (TextView) itemView.findViewById(R.id.txt_receiveTime);
		this.mSendStatus = (TextView) itemView.findViewById(R.id.txt_mmsStatus);
		this.mResendBnt = (TextView) itemView.findViewById(R.id.btn_resend);
		this.mCheckBox = (CheckBox) itemView.findViewById(R.id.check_box);
		this.mDownloadLayout = itemView.findViewById(R.id.ll_mms_download);
		this.mDownloadProgress = (TextView) itemView.findViewById(R.id.tv_download_percent);
		this.mPic = (ImageView) itemView.findViewById(R.id.img_smallPic);
		this.mAction = (ImageView) itemView.findViewById(R.id.iv_action);
		this.mIconLinearLayout = (LinearLayout) itemView.findViewById(R.id.fl_icon);
		mIconLinearLayout.setVisibility(View.GONE);
		this.mTvDuration = (TextView) itemView.findViewById(R.id.tv_duration);
		this.mName = (TextView) itemView.findViewById(R.id.txt_contactName);
		mName.setVisibility(View.VISIBLE);

		mContentBackground.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					break;
				}
				return false;
			}
		});

		// In edit mode the long press is consumed and does nothing; otherwise the activity enters
		// selection mode starting with this message.
		mContentBackground.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mIsOpen) {
					return true;
				}
				// The cast requires the row to be created with a MsgListActivity as its context.
				MsgListActivity activity = (MsgListActivity) mContext;
				activity.showCheckBox(mMsgObj);
				activity.setLongClick(false);
				return false;
			}
		});

		mContentBackground.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Status 1 is the state in which the progress layout is shown, so a tap then
				// cancels the transfer instead of playing.
				if (1 == mMsgObj.getSenderStatus()) {
					cancelUpload();
				} else {
					// Prefers the local video path; without one, the remote path is passed to the
					// player while downloadVideo asks for the attachment in the background.
					String DownloadFilePath = mMsgObj.getFilePath();
					String ThumbFilePath = mMsgObj.getThumbPath();
					if (!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
						DownloadFilePath = mMsgObj.getFileLocal();
					} else {
						downloadVideo();
					}

					if (!TextUtils.isEmpty(mMsgObj.getThumbLocal())) {
						ThumbFilePath = mMsgObj.getThumbLocal();
					}

					Intent intent = new Intent(mContext, MomentVideoPlayerActivity.class);
					intent.putExtra("video_filePath", DownloadFilePath);
					intent.putExtra("videoFirstFramePhoto", ThumbFilePath);
					intent.putExtra("MsgSerialNum", mMsgObj.getMsgSerialNum());
					mContext.startActivity(intent);
				}
			}
		});

		mResendBnt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Item 0 is handled as resend and item 1 as delete, so the order of the two
				// strings must match the switch below.
				final String[] listItem = {mContext.getResources().getString(R.string.STRID_050_009), mContext.getResources().getString(R.string.STRID_050_008)};
				DialogFactory.createSingleChoiceDialog(mContext, null, listItem, new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							// Resend only goes ahead when the activity's popup-window status is
							// true.
							if (!((MsgListActivity) mContext).getPopWindowStatues())
								return;
							MessageManager.getInstance().reSendMms(mMsgObj);
							break;
						case 1:
							long index = MessageManager.getInstance().deleteMsg(mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(), mMsgObj.getMyProfileId());
							// The local thumbnail file is removed only when deleteMsg reports a
							// positive result.
							if (index > 0L) {
								if (mMsgObj.getThumbLocal() != null) {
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
	 * Requests the video attachment from MessageManager only when the message has a non-empty
	 * remote file path, and hides the icon row first.
	 */
	private void downloadVideo() {
		String fileUrl = null;
		if (mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals(""))
			fileUrl = mMsgObj.getFilePath();
		if (fileUrl == null && (mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals(""))) {
			fileUrl = mMsgObj.getFilePath();
		}
		if (fileUrl != null) {
			mIconLinearLayout.setVisibility(View.GONE);
			MessageManager.getInstance().retrieveAttachment(mMsgObj);
		}
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage objMsg, boolean isGroup) {
		this.mMsgObj = objMsg;
		this.mIsGroup = isGroup;
		objMsg.setGroup(isGroup);

		mTvDuration.setText(DateUtil.convertSecondsToTime(mMsgObj.getDuration()));

		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		// Status 2 shows no status text; status 5 replaces the time and status with the resend
		// button, which is the state cancelUpload sets.
		if (objMsg.getSenderStatus() == 2) {
			mSendStatus.setText("");
		} else {
			mSendStatus.setText(getSendMsgStatus(objMsg.getSenderStatus(), objMsg.getReadCount(), mIsGroup));
		}
		if (5 == objMsg.getSenderStatus()) {
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		} else {
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
		}

		// The sender name comes from the current local profiles looked up by the message's profile
		// id, falling back to the raw id when no profile is found.
		MyProfile profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(mMsgObj.getMyProfileId());
		if (profile != null)
			mName.setText(profile.getName());
		else
			mName.setText(mMsgObj.getMyProfileId());
		loadDisplayHeaderImg(mHeaderPhoto, objMsg.getMyProfileId());

		long fileSize = 0;
		String fileName = null;
		if (!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
			fileSize = FileChooser.getFileSize(mMsgObj.getFileLocal());
			fileName = FileChooser.getFileName(mMsgObj.getFileLocal());
			fileName = objMsg.getFileLocal();
		} else {
			fileSize = mMsgObj.getLength();
			fileName = TextUtils.isEmpty(mMsgObj.getFileName()) ? mContext.getString(R.string.STRID_050_067) : mMsgObj.getFileName();
		}

		// Re-applies the edit-mode flags from setCheckItem, because the earlier setup of a reused
		// row may have left them in the other state.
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

		// While status is 1 the progress layout replaces the icon row; any other status resets the
		// percentage so a reused row does not show stale progress.
		if (1 == mMsgObj.getSenderStatus()) {
			mDownloadLayout.setVisibility(View.VISIBLE);
			mIconLinearLayout.setVisibility(View.GONE);
		} else {
			mDownloadProgress.setText("0%");
			mDownloadLayout.setVisibility(View.GONE);
			mIconLinearLayout.setVisibility(View.VISIBLE);
		}
		if (mDownloadLayout.getVisibility() != View.VISIBLE) {
			mIconLinearLayout.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
				File f = new File(mMsgObj.getFileLocal());
				if (f.exists()) {
					mAction.setImageResource(R.drawable.play_button);
				} else {
					mAction.setImageResource(R.drawable.play_button);
				}
			} else {
				mAction.setImageResource(R.drawable.play_button);
			}
		}
		showImage(mPic);

	}

	@Override
	public void setProgressValue(String strCmdId, int progress) {
		if (null == mMsgObj || mMsgObj.getMsgSerialNum() == null) {
			return;
		}

		if (!mMsgObj.getMsgSerialNum().equals(strCmdId)) {
			return;
		}
		mDownloadProgress.setText(progress + "%");

		// At 100 the text is reset to 0% and the layout hidden, leaving a clean state for the next
		// transfer on this row.
		if (progress == 100) {
			mDownloadProgress.setText("0%");
			mDownloadLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void setCheckItem(BaseMessage objMsg, boolean isOpen, List<BaseMessage> objs) {
		this.mIsOpen = isOpen;

		if (isOpen) {
			mCheckBox.setVisibility(View.VISIBLE);

			mResendBnt.setClickable(false);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);

			if (objs != null && objs.size() > 0) {
				if (objs.contains(objMsg)) {
					mCheckBox.setChecked(true);
				} else {
					mCheckBox.setChecked(false);
				}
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
	 * The status is set to 5 before the command is cancelled, and the row is rebound so the resend
	 * button replaces the time and status.
	 */
	private void cancelUpload() {
		mMsgObj.setSenderStatus(5);
		MessageManager.getInstance().cancelCommand(mMsgObj);
		setItemContent(mMsgObj, mIsGroup);
	}

	/**
	 * Scales the image view so its longer side equals max_width; for example 200x100 with
	 * max_width 540 gives a ratio of 2.7 and a size of 540x270. Non-positive sizes are ignored.
	 */
	private void fitPicToSource(int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		float ratio = 1.0f * max_width / Math.max(w, h);
		int fw = Math.round(w * ratio);
		int fh = Math.round(h * ratio);
		ViewGroup.LayoutParams para = mPic.getLayoutParams();
		// Layout params are only replaced when the size changes, which avoids a layout pass on
		// every bind.
		if (para.width != fw || para.height != fh) {
			para.width = fw;
			para.height = fh;
			mPic.setLayoutParams(para);
		}
	}

	private void showImage(ImageView pic) {
		if (null == mMsgObj) {
			return;
		}
		BitmapFactory.Options option = new BitmapFactory.Options();
		// only read the thumbnail's bounds
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mMsgObj.getThumbLocal(), option);
		int width = option.outWidth;
		int height = option.outHeight;
		int originalWidth = width;
		int originalHeight = height;
		// All three branches scale the longer side to max_width; 1280x720 with max_width 540 gives
		// a ratio of 0.421875 and a size of 540x304, while 720x1280 gives 304x540.
		if (width > height) {
			float ratio = 1.0f * max_width / width;
			width = Math.round(width * ratio);
			height = Math.round(height * ratio);
		} else if (width < height) {
			float ratio = 1.0f * max_width / height;
			width = Math.round(width * ratio);
			height = Math.round(height * ratio);
		} else if (width == height) {
			float ratio = 1.0f * max_width / width;
			width = Math.round(width * ratio);
			height = Math.round(height * ratio);
		}

		// already receive img
		if (2 == mMsgObj.getThumbnailDownloadStatus() && mMsgObj.getThumbLocal() != null) {

			// A zero dimension means the local file gave no usable bounds, so the view is left as
			// it was.
			if (originalWidth == 0 || originalHeight == 0) {
				return;
			}
			pic.setVisibility(View.VISIBLE);
			ImageSize targetSize = new ImageSize(width, height);
			if (mMsgObj.getThumbLocal() != null) {
				ViewGroup.LayoutParams para = pic.getLayoutParams();
				para.height = height;
				para.width = width;
				pic.setLayoutParams(para);

				// Loads from a file URI at the computed size in RGB_565, which uses two bytes per
				// pixel, showing the picture icon while loading and on error.
				Picasso.with(mContext).load("file://" + mMsgObj.getThumbLocal()).config(Bitmap.Config.RGB_565).resize(width, height).placeholder(R.drawable.message_detail_ico_picture)
						.error(R.drawable.message_detail_ico_picture).into(pic);
			}

			// auto download
		} else {// download start
			// The remote branch runs only when the thumbnail path is non-empty; without it nothing
			// is loaded into the view.
			String shortImgUrl = null;
			if (mMsgObj.getThumbPath() != null && !mMsgObj.getThumbPath().equals(""))
				shortImgUrl = mMsgObj.getThumbPath();

			if (null != shortImgUrl) {

				Picasso.with(mContext).load(shortImgUrl).config(Bitmap.Config.RGB_565).priority(Picasso.Priority.HIGH).placeholder(R.drawable.message_detail_ico_picture)
						.error(R.drawable.message_detail_ico_picture).transform(new Transformation() {

							@Override
							public Bitmap transform(Bitmap source) {
								// Picasso calls transform off the main thread, so the size is
								// computed here from the decoded bitmap, the same way as above,
								// and the view resize is posted to the UI thread; the bitmap
								// itself is returned unchanged.
								int widthObj = source.getWidth();
								int heightObj = source.getHeight();
								int widthtem = max_width;
								int heightTem = max_height;

								if (widthObj > heightObj) {
									float ratio = 1.0f * max_width / widthObj;
									widthtem = Math.round(widthObj * ratio);
									heightTem = Math.round(heightObj * ratio);
								} else if (widthObj < heightObj) {
									float ratio = 1.0f * max_width / heightObj;
									widthtem = Math.round(widthObj * ratio);
									heightTem = Math.round(heightObj * ratio);
								} else if (widthObj == heightObj) {
									float ratio = 1.0f * max_width / widthObj;
									widthtem = Math.round(widthObj * ratio);
									heightTem = Math.round(widthObj * ratio);
								}

								final int finalWidth = widthtem;
								final int finalHeight = heightTem;
								((Activity) mContext).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										ViewGroup.LayoutParams para = mPic.getLayoutParams();
										if (para.width != finalWidth || para.height != finalHeight) {
											para.width = finalWidth;
											para.height = finalHeight;
											mPic.setLayoutParams(para);
										} else {
											return;
										}
									}
								});
								return source;
							}

							@Override
							public String key() {
								// Picasso adds this key to its cache key for the request; it is
								// the same for every message.
								return "transformation" + " videos";
							}
						}).into(mPic, new Callback() {

							@Override
							public void onSuccess() {
								// Once loaded, the view is fitted again to the drawable's
								// intrinsic size, so the final size follows what was actually
								// displayed.
								Drawable d = mPic.getDrawable();
								if (d != null) {
									fitPicToSource(d.getIntrinsicWidth(), d.getIntrinsicHeight());
								}
							}

							@Override
							public void onError() {
							}
						});
				// Also asks MessageManager to fetch the thumbnail for this message, separate from
				// the Picasso display load above.
				MessageManager.getInstance().retrieveThumbnail(mMsgObj);
			}
		}
	}
}
