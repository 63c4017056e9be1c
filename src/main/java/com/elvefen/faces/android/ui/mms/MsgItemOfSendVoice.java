/*
 * Binds a sent voice message to one chat row: the constructor looks up the child views, tints the
 * bubble and wires the long-click, play and resend handlers, and setItemContent fills them for a
 * given message. Playback goes through the shared AudioHelper singleton, which reports the serial
 * number it is playing. The row keeps its own mIsPlaying flag and posts mPlayProgressRunner on
 * mUpdatePlayTime to count down the remaining seconds. initData stops that loop and shows the
 * static length again. setItemContent must run before any click, because every handler reads
 * mMsgObj, and on each call it rebuilds the playing state from AudioHelper.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MsgItemOfSendVoice extends MsgOfBase implements MsgItem {
	public static final String TAG = "MsgItemOfSendVoice";

	private BaseMessage mMsgObj;
	private Context mContext;
	private AudioHelper mAudioHelper;
	private View mRootView;
	private ImageView mHeaderPhoto;
	private TextView mCreateTime;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private View mAudioContentView;
	private TextView mAlarm;
	private TextView mAudioLengthTV;
	private ImageView mPlayImg;
	private AnimationDrawable mAnimationDrawable;
	/**
	 * True from the moment this row starts playback until initData clears it; setItemContent also
	 * sets it when AudioHelper is already playing this message.
	 */
	private boolean mIsPlaying;
	private boolean mIsOpen;
	private CheckBox mCheckBox;
	private boolean mIsGroup = false;
	private boolean mIsService = false;
	private TextView mName;
	/**
	 * Half of the screen width, rounded up; on a 1080 px wide screen this is 540.
	 */
	private int mDefaultWidth;
	/**
	 * 60% of the screen width, rounded up; on a 1080 px wide screen this is 648.
	 */
	private int mWithAlarmWidth;
	private View mDownloadLayout;
	private TextView mDownloadProgress;

	public MsgItemOfSendVoice(Context context, View rootView) {

		mIsGroup = false;
		mIsService = false;
		mIsPlaying = false;
		mIsOpen = false;
		mContext = context;
		mAudioHelper = AudioHelper.getInstance();

		// init all resources
		mRootView = rootView;
		mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
		mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
		mSendStatus = (TextView) mRootView.findViewById(R.id.txt_mmsStatus);
		mResendBnt = (TextView) mRootView.findViewById(R.id.btn_resend);
		mAudioContentView = mRootView.findViewById(R.id.audio_content);
		mAlarm = (TextView) mRootView.findViewById(R.id.alarm);
		mAudioLengthTV = (TextView) mRootView.findViewById(R.id.txt_voice_length);
		mPlayImg = (ImageView) mRootView.findViewById(R.id.img_play);
		// Update content background color for theme dynamically
		mAudioContentView.setBackgroundResource(R.drawable.message_detail_bg_bubble_send);
		// SRC_ATOP keeps the bubble's shape and paints the theme colour only over its opaque
		// pixels.
		mAudioContentView.getBackground().setColorFilter(ThemeUtils.getSubColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		mPlayImg.setImageResource(R.anim.mms_playing_sended_audio);
		// The play icon's animation; it is started when playback begins, and initData stops it and
		// shows frame 0.
		mAnimationDrawable = (AnimationDrawable) mPlayImg.getDrawable();
		mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);
		mName = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mName.setVisibility(View.VISIBLE);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		mDefaultWidth = (int) Math.ceil(dm.widthPixels * 0.5f);
		mWithAlarmWidth = (int) Math.ceil(dm.widthPixels * 0.6f);

		mDownloadLayout = mRootView.findViewById(R.id.ll_mms_download);
		mDownloadProgress = (TextView) mRootView.findViewById(R.id.tv_download_percent);

		mAudioContentView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Assumes the row's context is a MsgListActivity. Returning false leaves the long
				// press unconsumed.
				MsgListActivity activity = (MsgListActivity) mContext;
				activity.showCheckBox(mMsgObj);
				activity.setLongClick(false);
				return false;
			}
		});

		mAudioContentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored unless getPopWindowStatues returns true.
				if (!((MsgListActivity) mContext).getPopWindowStatues()) {
					return;
				}
				// Only sender statuses 2 to 5 can play; any other status ignores the click.
				switch (mMsgObj.getSenderStatus()) {
				case 2:
				case 3:
				case 4:
				case 5:
					playOrCloseAudioFile(mMsgObj.getMsgSerialNum());
					break;
				default:
					break;
				}
			}
		});

		mResendBnt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index 0 is the resend choice and index 1 is the delete choice, matching the
				// cases in the dialog listener below.
				String[] items = new String[2];
				items[0] = mContext.getResources().getString(R.string.STRID_050_009);
				items[1] = mContext.getResources().getString(R.string.STRID_050_008);

				DialogFactory.createSingleChoiceDialog(mContext, null, items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							if (!((MsgListActivity) mContext).getPopWindowStatues()) {
								return;
							}
							MessageManager.getInstance().reSendMms(mMsgObj);
							break;
						case 1:
							// The local thumbnail file is removed only when deleteMsg returns a
							// count above zero.
							if (MessageManager.getInstance().deleteMsg(mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(), mMsgObj.getMyProfileId()) > 0) {
								if (mMsgObj.getThumbLocal() != null) {
									FileUtil.deleteFile(mMsgObj.getThumbLocal());
								}
							}
							break;
						default:
							break;
						}
					}
				}).show();
			}
		});
	}

	/**
	 * Play Voice Status.
	 * 
	 * @param serialNum
	 *            Voice Message Serial Number
	 */
	private void playOrCloseAudioFile(String serialNum) {
		// Drops calls whose serial number no longer matches the message this row shows.
		if (mMsgObj == null || !mMsgObj.getMsgSerialNum().equals(serialNum)) {
			return;
		}

		// Check VoiceFile is Complete.
		if (TextUtils.isEmpty(mMsgObj.getFileLocal()) || !new File(mMsgObj.getFileLocal()).exists()) {
			if (!SDCardUtil.getExternalStorageCard()) {
				Print.toast(mContext.getString(R.string.STRID_000_051));
				return;
			}

			MessageManager.getInstance().retrieveAttachment(mMsgObj);
			return;
		}

		// While playing, a click stops playback only if AudioHelper is still playing this same
		// message; if AudioHelper reports no serial number, nothing changes.
		if (mIsPlaying) {

			if (mAudioHelper.getPlayingMmsSerialNum() == null) {
				return;
			}
			// Stop Voice Message.
			if (mAudioHelper.getPlayingMmsSerialNum().equals(mMsgObj.getMsgSerialNum())) {
				mAudioHelper.stopVoiceMessage();
				initData();
			}
		} else {
			// Any other message that is playing is stopped through MessageManager first, so only
			// one voice plays at a time.
			if (!TextUtils.isEmpty(mAudioHelper.getPlayingMmsSerialNum())) {

				MessageManager.getInstance().stopMsgVoice(mMsgObj.getConvId(), mAudioHelper.getPlayingMmsSerialNum(), mMsgObj.getMyProfileId());
			}
			// Play Voice Message
			mAudioHelper.playMsgOfVoice(mMsgObj);
			mAnimationDrawable.start();
			mIsPlaying = true;
			// Starts the countdown loop that refreshes the remaining seconds.
			mUpdatePlayTime.post(mPlayProgressRunner);
		}
	}

	/**
	 * A mismatched or missing serial number resets this row. A match with play true goes through
	 * playOrCloseAudioFile, which toggles, so a row that is already playing stops.
	 */
	public void updatePlayStatus(String serialNum, boolean play) {
		if (mMsgObj == null || mMsgObj.getMsgSerialNum() == null || !mMsgObj.getMsgSerialNum().equals(serialNum)) {
			initData();
			return;
		}

		if (play) {
			playOrCloseAudioFile(serialNum);
		} else {
			initData();
		}
	}

	public int getCurrentPosition() {
		return mAudioHelper.getCurrentPlayPosition();
	}

	public boolean getIsPlaying() {
		return mIsPlaying;
	}

	public void setPause() {
		mAudioHelper.setPause();
	}

	public void setSeek(int position) {
		mAudioHelper.setSeek(position);
	}

	public void setStart() {
		mAudioHelper.setStart();
	}

	public void setStop() {
		// Asks MessageManager to stop whatever serial number AudioHelper is currently playing, not
		// necessarily this row's message.
		MessageManager.getInstance().stopMsgVoice(mMsgObj.getConvId(), mAudioHelper.getPlayingMmsSerialNum(), mMsgObj.getMyProfileId());
	}

	/**
	 * Resets the row to idle: it stops the animation, shows its first frame, cancels any pending
	 * countdown and shows the length capped at 60 seconds. For example, a duration of 75 gives
	 * 75000 ms, which is at least 60000, so 60 is shown; a duration of 42 shows 42.
	 */
	private void initData() {
		mAnimationDrawable.stop();
		mAnimationDrawable.selectDrawable(0);
		mUpdatePlayTime.removeCallbacks(mPlayProgressRunner);
		mIsPlaying = false;
		long duration = 0;
		long durationMS = mMsgObj.duration * 1000L;
		if (durationMS >= 60 * 1000) {
			duration = 60;
		} else {
			duration = mMsgObj.duration;
		}
		mAudioLengthTV.setText(String.format(Locale.US, "%d", duration));
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	/**
	 * A Handler created without a Looper is bound to the thread that builds this row.
	 */
	private Handler mUpdatePlayTime = new Handler();
	private Runnable mPlayProgressRunner = new Runnable() {
		@Override
		public void run() {
			// Each run shows the remaining whole seconds and runs again 200 ms later. For example,
			// a duration of 15000 ms at position 3400 shows (15000 - 3400) / 1000 = 11. When the
			// position reaches the duration, it stops playback and resets; if another message has
			// taken over, it only resets.
			if (mMsgObj.getMsgSerialNum().equals(mAudioHelper.getPlayingMmsSerialNum())) {
				int duration = (int) mAudioHelper.getDuration();
				int currentPosition = mAudioHelper.getCurrentPlayPosition();
				if (currentPosition < duration) {
					mAudioLengthTV.setText(String.format(Locale.US, "%d", ((duration - currentPosition) / 1000)));
					mUpdatePlayTime.postDelayed(mPlayProgressRunner, 200);
				} else {
					mAudioHelper.stopVoiceMessage();
					initData();
				}
			} else {
				initData();
			}
		}
	};

	@Override
	public void setItemContent(BaseMessage message, boolean isGroup) {
		mMsgObj = message;
		mIsGroup = isGroup;
		mMsgObj.setGroup(isGroup);
		loadDisplayHeaderImg(mHeaderPhoto, message.getMyProfileId());

		// Time to Show
		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));

		// Status to Show
		mSendStatus.setText(getSendMsgStatus(message.getSenderStatus(), message.getReadCount(), mIsGroup));

		// Status 2 shows an empty status text; every other status shows the text from
		// getSendMsgStatus.
		if (message.getSenderStatus() == 2) {
			mSendStatus.setText("");
		} else {
			mSendStatus.setText(getSendMsgStatus(message.getSenderStatus(), message.getReadCount(), mIsGroup));
		}

		// Status 5 replaces the status and time with the resend button.
		if (5 == mMsgObj.getSenderStatus()) {
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		} else {
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
		}

		// The sender's name comes from the local profile map keyed by profile id; if there is no
		// profile, the raw id is shown.
		MyProfile profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(mMsgObj.getMyProfileId());
		if (profile != null) {
			mName.setText(profile.getName());
		} else {
			mName.setText(mMsgObj.getMyProfileId());
		}
		// Width and alarm are reset on every bind, since the view may have shown another message
		// before.
		mAudioContentView.setMinimumWidth(mDefaultWidth);
		mAlarm.setVisibility(View.INVISIBLE);
		mAlarm.setText(null);
		String playingSerialNunm = mAudioHelper.getPlayingMmsSerialNum();
		// Restores the playing look when AudioHelper is playing this message, so rebinding does
		// not lose an ongoing countdown; otherwise the row is reset.
		if (!TextUtils.isEmpty(playingSerialNunm) && playingSerialNunm.equals(mMsgObj.getMsgSerialNum())) {
			mIsPlaying = true;
			mAnimationDrawable.start();
			mUpdatePlayTime.post(mPlayProgressRunner);
		} else {
			initData();
		}
		mDownloadLayout.setVisibility(View.GONE);
	}

	@Override
	public void setProgressValue(String mmsSerialNum, int value) {
		// do nothing
	}

	@Override
	public void setCheckItem(BaseMessage message, boolean isOpenCheckBox, List<BaseMessage> selectedMsgList) {
		// In selection mode the bubble and resend button stop taking clicks, and the checkbox
		// shows whether the message is in the selected list. Leaving the mode makes both clickable
		// again and hides the checkbox.
		mIsOpen = isOpenCheckBox;
		if (isOpenCheckBox) {
			mCheckBox.setVisibility(View.VISIBLE);
			mResendBnt.setClickable(false);
			mAudioContentView.setClickable(false);
			mAudioContentView.setFocusable(false);
			mAudioContentView.setLongClickable(false);

			if (selectedMsgList != null && selectedMsgList.size() > 0 && selectedMsgList.contains(message)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			mResendBnt.setClickable(true);
			mAudioContentView.setClickable(true);
			mAudioContentView.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
}
