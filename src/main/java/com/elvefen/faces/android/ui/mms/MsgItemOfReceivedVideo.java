/*
 * Binds one received-video row in a message list and drives its thumbnail and video downloads.
 * setItemContent fills the row from a BaseMessage and keys the play or download icon, new-message
 * dot and progress overlay off the message's numeric download-status codes. setProgressValue
 * updates the progress overlay. The click listener cancels a running download, reports an already
 * saved video, or asks before starting a download through MessageManager. setCheckItem switches
 * the row into or out of multi-select mode. The mIsOpen flag decides whether the bubble reacts to
 * clicks.
 */
package com.elvefen.faces.android.ui.mms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MsgItemOfReceivedVideo extends MsgOfBase implements MsgItem {

	public static final String TAG = "MsgItemOfReceivedVideo";
	private View mRootView;
	private Context mContext;
	private BaseMessage mMsgObj;
	private TextView mCreateTime;
	private ImageView mHeaderPhoto;
	private ImageView mNewMsgSign;
	private boolean mIsService = false;
	private boolean mIsOpen = false;
	private CheckBox mCheckBox;
	private TextView mNameTV;
	private ImageView mPic;
	private boolean mIsGroup = false;
	private View mDownloadLayout;
	private TextView mDownloadProgress;
	/**
	 * Size limits for the thumbnail, fixed when the row is created: half the screen width and a
	 * fifth of the screen height.
	 */
	private int max_width = ScreenUtil.getInstance().getWidth() / 2;
	private int max_height = ScreenUtil.getInstance().getHeight() /5;
	private boolean isDownload = false;
	private View mContentBackground;
	private LinearLayout mIconLinearLayout;
	private ImageView mAction;
	private TextView mTvDuration;

	public MsgItemOfReceivedVideo(Context context, View view) {
		mContext = context;
		mRootView = view;

		mContentBackground = (View) mRootView.findViewById(R.id.layout_mms_content);
		mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
		mNewMsgSign = (ImageView) mRootView.findViewById(R.id.img_newMsgTip);
		// Tints the new-message dot with the current theme colour so it matches the active theme.
		mNewMsgSign.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		mDownloadLayout = (View) mRootView.findViewById(R.id.ll_mms_download);
		mDownloadProgress = (TextView) mRootView.findViewById(R.id.tv_download_percent);
		mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
		mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mNameTV.setVisibility(View.VISIBLE);
		mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);
		mPic = (ImageView) mRootView.findViewById(R.id.img_smallPic);
		mAction = (ImageView) mRootView.findViewById(R.id.iv_action);
		mIconLinearLayout = (LinearLayout) mRootView.findViewById(R.id.fl_icon);
		// Builds the icon container's background from the received-bubble drawable, overlaid with
		// a translucent colour filter so the play or download icon sits on a shaded patch.
		Drawable mActionDrawable = ContextCompat.getDrawable(mContext, R.drawable.message_detail_bg_bubble_receive_p);
		mActionDrawable.setColorFilter(ContextCompat.getColor(mContext,R.color.trgb_11000000), PorterDuff.Mode.SRC_ATOP);

		// setBackground exists only from API 16, so older devices fall back to the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			mIconLinearLayout.setBackground(mActionDrawable);
		} else {
			mIconLinearLayout.setBackgroundDrawable(mActionDrawable);
		}

		// Stays hidden until setItemContent has checked the download state.
		mIconLinearLayout.setVisibility(View.GONE);
		mTvDuration = (TextView)mRootView.findViewById(R.id.tv_duration);

		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// In selection mode the long press is consumed here and does nothing else.
				if (mIsOpen) {
					return true;
				}
				// Assumes the context is a MsgListActivity; any other context fails this cast.
				MsgListActivity convMsgList = (MsgListActivity) mContext;
				convMsgList.showCheckBox(mMsgObj);
				convMsgList.setLongClick(false);
				return false;
			}
		});

		mContentBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 4: download in progress, cancel it
				if (4 == mMsgObj.getFileDownloadStatus()) {

					// Setting status 3 before re-binding makes setItemContent take its 0/1/3
					// branch, which shows the icon and hides the progress overlay again.
					mMsgObj.setFileDownloadStatus(3);
					MessageManager.getInstance().cancelCommand(mMsgObj);
					setItemContent(mMsgObj, mIsGroup);

				} else if (2 == mMsgObj.getFileDownloadStatus()
						&& mMsgObj.getFileLocal() != null) {

					// Status 2 with a local path set means the video is already on the device, so
					// only a short message is shown.
					Toast.makeText(mContext, R.string.STRID_000_058, Toast.LENGTH_SHORT).show();

				} else if (mDownloadLayout.getVisibility() == View.GONE || 3 == mMsgObj.getFileDownloadStatus()) {

					// A download needs confirmation, and only when no progress overlay is showing
					// or a previous download was cancelled.
					final AlertDialog alertDialog = DialogFactory.createAlertDialogWithOKAndCancel(context, "",
							context.getString(R.string.STRID_052_008), context.getString(R.string.STRID_000_001),
							context.getString(R.string.STRID_000_002), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									String temp = null;

									if (mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals(""))
										temp = mMsgObj.getFilePath();

									if (temp == null) {
										if (mMsgObj.getFilePath() != null && !mMsgObj.getFilePath().equals(""))
											temp = mMsgObj.getFilePath();
									}

									// Nothing starts if the message has no non-empty remote file
									// path; the dialog just closes.
									if (temp != null) {
										mIconLinearLayout.setVisibility(View.GONE);
										mDownloadLayout.setVisibility(View.VISIBLE);
										// Status 4 is set before the request so a later tap or
										// re-bind sees the download as running.
										mMsgObj.setFileDownloadStatus(4);
										MessageManager.getInstance().retrieveAttachment(mMsgObj);
									}
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									dialog.dismiss();
								}
							});
					if (alertDialog != null) {

						alertDialog.show();
					}
				}

			}
		});
	}

	@Override
	public View getItemView() {

		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage messageData, boolean isGroup) {
		// The row keeps this message so its click handlers and progress updates refer to whatever
		// is bound now.
		mMsgObj = messageData;
		mIsGroup = isGroup;
		messageData.setGroup(mIsGroup);
		mTvDuration.setText(DateUtil.convertSecondsToTime(mMsgObj.getDuration()));
		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		mNewMsgSign.setVisibility(View.GONE);
			// Status codes 0, 1 and 3 also show the new-message dot, 2 shows only the icon, and 4
			// shows the progress overlay. Any other value leaves the icon and overlay as the
			// recycled row had them.
			switch (mMsgObj.getFileDownloadStatus()) {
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
				mDownloadLayout.setVisibility(View.VISIBLE);
				break;
		}
			// Once the thumbnail is downloaded (status 2), the icon shows play if the local video
			// file still exists on disk and the download icon otherwise, for example after the
			// file was deleted.
			if (mDownloadLayout.getVisibility() != View.VISIBLE){
				if (mMsgObj.getThumbnailDownloadStatus() == 2) {
					mIconLinearLayout.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(mMsgObj.getFileLocal())) {
						File file = new File(mMsgObj.getFileLocal());
						if (file.exists()) {
							mAction.setImageResource(R.drawable.play_button);
						} else {
							mAction.setImageResource(R.drawable.message_detail_ico_download);
						}
					} else {
						mAction.setImageResource(R.drawable.message_detail_ico_download);
					}
				}
			}
		String myProfileID = messageData.getMyProfileId();
		String anotherProfileID = messageData.getAnotherProfileId();
		String profileID = messageData.getConvId();
		// Group rows show the member's name passed through DeviceManager.getRobotName. One-to-one
		// rows look up the profile, and if none is found the previous text stays in place.
		if (isGroup) {
			String name = ConvMsgUtil.getMemberName(myProfileID, anotherProfileID, profileID, isGroup, messageData);
			String robotName = DeviceManager.getInstance().getRobotName(anotherProfileID, name);

			mNameTV.setText(robotName);
			mNameTV.setVisibility(View.VISIBLE);
		} else {
			BaseProfile user = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(anotherProfileID);
			if (user != null) {
				String strDisplayName = user.getName();
				mNameTV.setText(strDisplayName);
				mNameTV.setVisibility(View.VISIBLE);
			}
		}

		loadSenderHeaderImg(mHeaderPhoto, messageData);

		// Reapplies the selection-mode click flags because a recycled row may be bound after
		// setCheckItem changed them.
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
	public void setProgressValue(String serialNum, int value) {
		// Progress events carry the serial number of their message, so updates for other messages
		// reaching this row are ignored.
		if (mMsgObj != null && mMsgObj.getMsgSerialNum() != null) {
			if (mMsgObj.getMsgSerialNum().equals(serialNum)) {
				if (mDownloadLayout.getVisibility() != View.VISIBLE)
					mDownloadLayout.setVisibility(View.VISIBLE);

				mDownloadProgress.setText(value + "%");

				// At 100 the overlay is hidden and its text reset to 0% for the next download.
				if (value == 100) {
					disableDownloadingLayout();
				}
			}
		}
	}

	@Override
	public void setCheckItem(BaseMessage mMsg, boolean isOpen, List<BaseMessage> listCheck) {
		mIsOpen = isOpen;
		if (mIsOpen) {

			mCheckBox.setVisibility(View.VISIBLE);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);

			// The box is checked only when this message is in the caller's selection list.
			if (listCheck != null && listCheck.size() > 0 && listCheck.contains(mMsg)) {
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

	/**
	 * Hides the progress overlay and resets its text so a reused row starts clean.
	 */
	private void disableDownloadingLayout() {
		mDownloadProgress.setText("0%");
		mDownloadLayout.setVisibility(View.GONE);
	}

	private void showImage(final ImageView imgView) {
		if (mMsgObj == null) {
			return;
		}
		// Local copies shadow the fields so the scaled size does not change the limits used for
		// later messages.
		int max_width = this.max_width;
		int max_height = this.max_height;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Reads only the image dimensions, without decoding pixels, to compute the display size.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mMsgObj.getThumbLocal(), opt);

		int width = opt.outWidth;
		int height = opt.outHeight;

		// Landscape and square thumbnails are scaled so their width equals max_width. With a
		// 1080-pixel screen, max_width is 540, so 400x200 becomes 540x270. Portrait ones scale so
		// their height equals max_width: 200x400 becomes 270x540.
		if (width > height) {
			float scale = (float) max_width / width;

			max_width = Math.round((float) width * scale);
			max_height = Math.round((float) height * scale);
		} else if (width < height) {
			float scale = (float) max_width / height;
			max_width = Math.round((float) width * scale);
			max_height = Math.round((float) height * scale);
		} else if (width == height) {
			float scale = (float) max_width / width;
			max_width = Math.round((float) width * scale);
			max_height = Math.round((float) height * scale);
		}

		// Hidden until a bitmap is ready, so a recycled row does not briefly show another
		// message's picture.
		mPic.setVisibility(View.INVISIBLE);

		if (2 == mMsgObj.getThumbnailDownloadStatus() && mMsgObj.getThumbLocal() != null) {
			if (width == 0 || height == 0) return;

			mPic.setVisibility(View.VISIBLE);
			final ImageSize mImageSize = new ImageSize(max_width, max_height);

			if (mMsgObj.getThumbLocal() != null) {

				final String finalPath = mMsgObj.getThumbLocal();
				// Tags the view with this path so the callback can tell whether the row was
				// rebound to another message meanwhile.
				mPic.setTag(finalPath);

				final int finalWidth = max_width;
				final int finalHeight = max_height;
				// Picasso's get() blocks, so it runs on a separate thread. The result is handed
				// back through runOnUiThread because views may only be changed on the UI thread.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final Bitmap bitmap = Picasso.with(mContext).load("file://" + mMsgObj.getThumbLocal())
									.config(Bitmap.Config.RGB_565)
									.resize(finalWidth, finalHeight)
									.error(R.drawable.message_detail_ico_picture).get();

							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Applies the bitmap only if the view still belongs to the
									// same thumbnail, masked to the received-bubble shape.
									if (mPic.getTag() != null && mPic.getTag().equals(finalPath) && bitmap != null)
										mPic.setImageBitmap(ImageUtil.maskBitmap(bitmap, R.drawable.message_detail_bg_bubble_receive_n));
								}
							});


						} catch (IOException e) {
							// A failed load leaves the thumbnail view empty.
							e.printStackTrace();
						}
					}
				});

				thread.start();
			}
		} else {

			String temp = null;

			if (mMsgObj.getThumbPath() != null && !mMsgObj.getThumbPath().equals(""))
				temp = mMsgObj.getThumbPath();

			// With no non-empty thumbnail path nothing is requested. Otherwise it shows the
			// progress overlay, marks the thumbnail download as running (4) and asks
			// MessageManager to fetch it.
			if (temp != null) {

				mDownloadLayout.setVisibility(View.VISIBLE);
				mMsgObj.setThumbnailDownloadStatus(4);
				MessageManager.getInstance().retrieveThumbnail(mMsgObj);

			}
		}
	}
}
