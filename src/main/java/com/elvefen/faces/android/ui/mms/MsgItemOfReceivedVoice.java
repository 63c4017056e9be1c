/*
 * Binds one received voice message to a recycled list row and drives its playback through the
 * shared AudioHelper instance. A tap on the bubble either asks MessageManager for the attachment
 * or toggles playback, depending on the message's download status. While the helper reports this
 * message's serial number as playing, a Handler-posted runnable shows the remaining seconds every
 * 200 ms. initData is the single reset path: it stops the animation, cancels the loop and shows
 * the stored duration. setItemContent must run before any click, since the listeners and initData
 * read mMsgObj.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The adapter class for <code>MsgListActivity</code> to show different message view.<br>
 * Using this adapter to show received voice message object.
 */
public class MsgItemOfReceivedVoice extends MsgOfBase implements MsgItem {

	public static final String TAG = MsgItemOfReceivedVoice.class.getSimpleName();
	private Context mContext;
	private View mRootView;
	private TextView mNameTV;
	private ImageView mHeaderPhoto;
	private TextView mCreateTime;
	private ImageView mNewMsgSign;
	private View mAudioContentView;
	private ImageView mPlayImg;
	private TextView mAlarm;
	private TextView mAudioLengthTV;
	private View mDownloadLayout;
	private TextView mDownloadProgress;
	private BaseMessage mMsgObj;
	private boolean mIsService = false;
	/**
	 * Set when playback starts or when setItemContent finds the helper already on this message,
	 * and cleared only by initData; a tap uses it to decide between stopping and starting.
	 */
	private boolean mIsPlaying = false;
	private AnimationDrawable mAnimationDrawable;
	private int mDefaultWidth;
	private int mWithAlarmWidth;
	private CheckBox mCheckBox;
	private boolean mIsOpen = false;
	private AudioHelper mAudioHelper;

	/**
	 * Constructs an object for message view setting.
	 * 
	 * @param ctx
	 *            the context of activity.
	 * @param rootView
	 *            the receive item root view.
	 */
	public MsgItemOfReceivedVoice(Context ctx, View rootView) {
		mContext = ctx;
		mAudioHelper = AudioHelper.getInstance();
		mRootView = rootView;
		mNameTV = (TextView) rootView.findViewById(R.id.txt_contactName);
		mHeaderPhoto = (ImageView) rootView.findViewById(R.id.img_contactPhoto);
		mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
		mNewMsgSign = (ImageView) rootView.findViewById(R.id.img_newMsgTip);
		Drawable signDrawable = mNewMsgSign.getDrawable();
		signDrawable = mNewMsgSign.getDrawable();
		// Tints the new-message sign with the theme colour; SRC_ATOP keeps the icon's own
		// transparent areas.
		signDrawable.setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		mAudioContentView = rootView.findViewById(R.id.audio_content);
		mPlayImg = (ImageView) rootView.findViewById(R.id.img_play);
		mAlarm = (TextView) rootView.findViewById(R.id.alarm);
		mAlarm.setVisibility(View.INVISIBLE);
		mAudioLengthTV = (TextView) rootView.findViewById(R.id.txt_voice_length);
		mDownloadLayout = rootView.findViewById(R.id.ll_mms_download);
		mDownloadProgress = (TextView) rootView.findViewById(R.id.tv_download_percent);
		mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
		mAudioContentView.setBackgroundDrawable(getReceiveMsgBg(mContext));
		mPlayImg.setImageResource(R.anim.mms_playing_received_audio);
		// The play image is an animation resource, so the cast expects getDrawable to return an
		// AnimationDrawable; start, stop and selectDrawable(0) later drive this same object.
		mAnimationDrawable = (AnimationDrawable) mPlayImg.getDrawable();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Both widths are rounded up from a fraction of the screen width, e.g. 540 and 648 pixels
		// on a 1080-pixel-wide screen.
		mDefaultWidth = (int) Math.ceil(metrics.widthPixels * 0.5F);
		mWithAlarmWidth = (int) Math.ceil(metrics.widthPixels * 0.6F);
		// Returning true consumes the long press, so it only hands the message to the activity for
		// checkbox selection and no tap follows.
		mAudioContentView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Requires the context passed to the constructor to be a MsgListActivity, or the
				// cast throws.
				MsgListActivity ctx = (MsgListActivity) mContext;
				ctx.showCheckBox(mMsgObj);
				ctx.setLongClick(false);
				return true;
			}
		});
		mAudioContentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored whenever the activity's getPopWindowStatues returns false.
				if(!((MsgListActivity) mContext).getPopWindowStatues()){
					return;
				}
				
				mNewMsgSign.setVisibility(View.GONE);
				// Statuses 0, 1 and 3 request the attachment, 2 updates the status and toggles
				// playback, and any other value does nothing.
				switch (mMsgObj.getFileDownloadStatus()) {
				case 0:
				case 1:
				case 3:
					if (SDCardUtil.getExternalStorageCard()&&SDCardUtil.diskSpaceAvailable()) {
						// The download layout is shown at once, before any progress arrives
						// through setProgressValue.
						mDownloadLayout.setVisibility(View.VISIBLE);
						// Receive attachment request
						MessageManager.getInstance().retrieveAttachment(mMsgObj);
					} else {
						Print.toast(mContext.getString(R.string.STRID_000_051));
					}
					break;
				case 2:
					MessageManager.getInstance().changeStatusAndSendMRD(mMsgObj,true);
					playOrCloseAudioFile(mMsgObj.getMsgSerialNum());
					break;
				}
			}
		});
	}

	private void playOrCloseAudioFile(String serialNum) {
		// Acts only when the serial number matches the bound message.
		if (mMsgObj != null && mMsgObj.getMsgSerialNum().equals(serialNum)) {
			// With no local path or no file on disk nothing plays; the toast depends on whether
			// external storage is available.
			if (TextUtils.isEmpty(mMsgObj.getFileLocal()) || 
					new File(mMsgObj.getFileLocal()).exists() == false) {
				if (SDCardUtil.getExternalStorageCard()) {
					Print.toast(mContext.getString(R.string.STRID_050_082));
				} else {
					Print.toast(mContext.getString(R.string.STRID_000_051));
				}
				return;
			}
			if (mIsPlaying) {
				// If the helper reports no playing message, this returns with mIsPlaying left as
				// it was.
				if (mAudioHelper.getPlayingMmsSerialNum() == null) {
					return;
				}
				if (mAudioHelper.getPlayingMmsSerialNum().equals(mMsgObj.getMsgSerialNum())) {
					mAudioHelper.stopVoiceMessage();
					initData();
				}
			} else {
				// Another message is still playing, so it is stopped through MessageManager using
				// this message's conversation and profile ids with the other message's serial
				// number.
				if (!TextUtils.isEmpty(mAudioHelper.getPlayingMmsSerialNum())) {
					// stop Previous audio file
					MessageManager.getInstance().stopMsgVoice(mMsgObj.getConvId(), mAudioHelper.getPlayingMmsSerialNum(), mMsgObj.getMyProfileId());
				}
				// play audio file
				mAudioHelper.playMsgOfVoice(mMsgObj);
				mAnimationDrawable.start();
				mIsPlaying = true;
				// Runs the first countdown step at once; the runner then re-posts itself.
				mUpdatePlayTime.post(mPlayProgressRunner);
			}
		}
	}

	/**
	 * Any serial number other than this row's resets the row. With play true the call goes through
	 * playOrCloseAudioFile, which toggles, so an already-playing row is stopped.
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

	/**
	 * Pause, seek and start act on whatever the shared helper is playing, not only on this row's
	 * message.
	 */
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
		// Stops the serial number the helper reports, using this row's conversation and profile
		// ids; mMsgObj must already be bound.
		MessageManager.getInstance().stopMsgVoice(mMsgObj.getConvId(), mAudioHelper.getPlayingMmsSerialNum(), mMsgObj.getMyProfileId());
	}

	/**
	 * new Handler() binds to the Looper of the thread constructing the row, which must be the one
	 * that owns these views.
	 */
	private Handler mUpdatePlayTime = new Handler();
	private Runnable mPlayProgressRunner = new Runnable() {
		@Override
		public void run() {
			// Each step first checks that the helper is still on this message; if not, the row
			// resets and the loop ends.
			if (mMsgObj.getMsgSerialNum().equals(mAudioHelper.getPlayingMmsSerialNum())) {
				int totalTime = (int) mAudioHelper.getDuration();
				int currPosition = mAudioHelper.getCurrentPlayPosition();
				if (currPosition < totalTime) {
					// Shows whole seconds remaining, e.g. duration 15000 and position 3200 give
					// (15000 - 3200) / 1000 = 11.
					mAudioLengthTV.setText(String.format(Locale.US, "%d", (totalTime - currPosition) / 1000));
					mUpdatePlayTime.postDelayed(mPlayProgressRunner, 200);
				} else {
					// At or past the end, playback is stopped and the row reset instead of
					// re-posting.
					mAudioHelper.stopVoiceMessage();
					initData();
				}
			} else {
				initData();
			}
		}
	};

	private void initData() {
		mAnimationDrawable.stop();
		// Frame 0 is selected after stopping so the icon rests on its first frame, not wherever
		// the animation halted.
		mAnimationDrawable.selectDrawable(0);
		// Removing the pending runner stops stale countdown updates from a previous play or a
		// previous message on this recycled row.
		mUpdatePlayTime.removeCallbacks(mPlayProgressRunner);
		mIsPlaying = false;

		if (mMsgObj.getDuration() * 1000L < 60000L) {
			mMsgObj.getDuration();
		}
		// getDuration is shown as a plain integer with no division, unlike the runner's
		// millisecond values.
		mAudioLengthTV.setText(String.format(Locale.US, "%d", mMsgObj.getDuration()));
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage msgObj, boolean isGroup) {
		mMsgObj = msgObj;
		mMsgObj.setGroup(isGroup);
		// Rows are recycled, so every view state is set again here from msgObj.
		String showTime = getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime());
		mCreateTime.setText(showTime);
		loadSenderHeaderImg(mHeaderPhoto, msgObj);
		String myProfileId = msgObj.getMyProfileId();
		String anotherProfileId = msgObj.getAnotherProfileId();
		String convId = mMsgObj.getConvId();
		if (isGroup) {
			String name = ConvMsgUtil.getMemberName(myProfileId, anotherProfileId, convId, isGroup, mMsgObj);
			// In groups the member name from ConvMsgUtil may be replaced by DeviceManager's robot
			// name for the same profile id.
			name = DeviceManager.getInstance().getRobotName(anotherProfileId, name);
			mNameTV.setText(name);
			mNameTV.setVisibility(View.VISIBLE);
		} else {
			BaseProfile friend = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(anotherProfileId);
			if (friend != null) {
				String name = friend.getName();
				mNameTV.setText(name);
				mNameTV.setVisibility(View.VISIBLE);
			}
		}
		// Both indicators are reset first so a recycled row does not keep the previous message's
		// state.
		mNewMsgSign.setVisibility(View.GONE);
		mDownloadLayout.setVisibility(View.GONE);
		// Statuses 0, 1 and 3 show the new-message sign, 4 shows the download layout, and 2 or any
		// other value leaves both hidden.
		switch (mMsgObj.getFileDownloadStatus()) {
		case 0:
		case 1:
		case 3:
			mNewMsgSign.setVisibility(View.VISIBLE);
			break;
		case 4:
			mNewMsgSign.setVisibility(View.GONE);
			mDownloadLayout.setVisibility(View.VISIBLE);
			break;
		}
		String palying = mAudioHelper.getPlayingMmsSerialNum();
		// When the player is already on this message, the animation resumes and the countdown loop
		// is posted again.
		if (!TextUtils.isEmpty(palying) && palying.equals(mMsgObj.getMsgSerialNum())) {
			mIsPlaying = true;
			mAnimationDrawable.start();
			// Removing before posting keeps one countdown loop per row when the same message is
			// bound again.
			mUpdatePlayTime.removeCallbacks(mPlayProgressRunner);
			mUpdatePlayTime.post(mPlayProgressRunner);
		} else {
			// Otherwise the row resets, which also cancels a loop left from a message previously
			// bound to this row.
			initData();
		}
	}

	@Override
	public void setProgressValue(String serialNum, int progress) {
		// Progress for other messages is ignored, since each row receives every download update.
		if (mMsgObj == null || 
				mMsgObj.getMsgSerialNum() == null || 
				!mMsgObj.getMsgSerialNum().equals(serialNum))
			return;
		// At 100 the text is reset to "0%" for the next download and the time view returns;
		// otherwise, e.g. 42 shows "42%" and hides the time.
		if (progress == 100) {
			mDownloadProgress.setText("0%");
			mDownloadLayout.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.VISIBLE);
		} else {
			mDownloadLayout.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.GONE);
			mDownloadProgress.setText(progress + "%");
		}

	}

	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen,
			List<BaseMessage> checkList) {
		mIsOpen = isOpen;
		// In selection mode the bubble stops reacting to taps and long presses; the box is checked
		// exactly when checkList contains msgObj.
		if (isOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mAudioContentView.setClickable(false);
			mAudioContentView.setFocusable(false);
			mAudioContentView.setLongClickable(false);
			if (checkList != null && checkList.size() > 0) {
				if (checkList.contains(msgObj)) {
					mCheckBox.setChecked(true);
				}else {
					mCheckBox.setChecked(false);
				}
			} else {
				mCheckBox.setChecked(false);
			}
			
		} else {
			// Leaving selection mode restores tap and long-press handling on the bubble and hides
			// the box.
			mAudioContentView.setClickable(true);
			mAudioContentView.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}

	}
}
