/*
 * Shows one list row for a mass message whose content is audio, with row state held in MassDaobean
 * mData. initView finds the views of a layout shared by every content kind, hides the text,
 * sticker and image sections, shows the audio section and sets the check mark. refreshView then
 * fills in the duration, the status time and the recipients. A tap on the audio bubble starts or
 * stops playback through the AudioHelper singleton, and a Handler loop counts down the remaining
 * seconds until initData resets the row. GroupAssistantActivity.holder records the row that is
 * playing, so starting a new row first resets the old one.
 */
package com.elvefen.faces.android.ui.mms.mass.holder;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.mass.GroupAssistantActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.mms.mass.MassReceiptAdapterRecycleView;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AudioHolder extends ReyBaseHolder<MassDaobean>
		implements View.OnClickListener {

	/**
	 * Tag for the Print.e log lines written during playback.
	 */
	private String TAG = AudioHolder.class.getSimpleName();

	TextView mTvtemplatePeopleName;

	ImageView mIvtemplateSendImage;

	TextView mTvtemplateSendText;

	ImageView mIvTime;

	TextView mTvtemplateNextSend, mTvtemplateNextSendIv;

	ImageView mIvtemplateSendSticket, mIvtemplateSendAudio;

	TextView mTvtemplatePeople, mTvtemplateNextSendSticket;

	ImageView mIvbg;

	private View mViewText, mViewAudio, mViewSticket, mViewImage;

	private TextView mTvTextTime, mTvSticketTime, mTvImageTime;

	private ImageView mIvImageTime, mIvTicketTime, mIvAudioTime;

	RelativeLayout mRlAudio;
	private ImageView mIvAudioBg;

	TextView mTvAudioTime, mTvtemplateNextSendAudio;

	private TextView mTvAudioTimeTime;

	private ImageView mIvAudioNextBg;

	private AnimationDrawable mAnimationDrawable;

	private AudioHelper mAudioHelper;

	/**
	 * Set true when playback starts and false by initData; it decides whether a tap on the audio
	 * bubble stops or starts playback.
	 */
	private boolean mIsPlaying = false;

	/**
	 * Names and ids of the recipients, kept in step so one index refers to one recipient. Both
	 * name() and startActivity() clear and rebuild them.
	 */
	private List<String> mReciveContactNames = new ArrayList<String>();
	private List<String> mReciveFriendIDList = new ArrayList<String>();

	private AnimationDrawable animation;

	RelativeLayout mRLtemplateMsg;
	private ImageView mIvMassCheck;

	public AudioHolder(View itemView) {
		super(itemView);
	}

	/**
	 * 1 while the check image shows the checked state, 0 while it shows the unchecked state; the
	 * check listener in click() flips it.
	 */
	int flagItem = 0;

	/**
	 * Uses views that initView looks up, so initView must have run on this holder first, and mData
	 * must be set.
	 */
	@Override
	public void refreshView(int position) {
		// Tints both audio bubbles with the current theme color.
		mIvAudioBg.setColorFilter(ThemeUtils.getColorByIndex());
		mIvAudioNextBg.setColorFilter(ThemeUtils.getColorByIndex());

		String masstime = mData.getMasstime();
		mTvAudioTime.setText("" + masstime);

		// getState() must not be null. A "Submitted" row shows the clock icon and the scheduled
		// time; any other state shows the sent time.
		if (mData.getState().equals("Submitted")) {
			mIvAudioTime.setVisibility(View.VISIBLE);
			String scheduleTime = mData.getScheduleTime();
			mTvAudioTimeTime.setText(mActivity.getString(R.string.STRID_081_062) + " " + scheduleTime);

		} else {
			mIvAudioTime.setVisibility(View.GONE);
			String time = mData.getTime();
			mTvAudioTimeTime.setText(mActivity.getString(R.string.STRID_000_076) + " " + time);
		}

		// onClick has no case for the check image, so a tap on it does nothing unless click()
		// replaces this listener.
		mTvtemplateNextSendAudio.setOnClickListener(this);
		mRlAudio.setOnClickListener(this);
		mIvMassCheck.setOnClickListener(this);
		name();
	}

	@Override
	public void initView(int position, int checkStatus, List<String> checkItemList) {
		mTvtemplatePeople = (TextView) convertView.findViewById(R.id.tv_template_people);
		mTvtemplatePeopleName = (TextView) convertView.findViewById(R.id.tv_template_people_name);
		mIvMassCheck = (ImageView) convertView.findViewById(R.id.iv_mass_check);

		mTvTextTime = (TextView) convertView.findViewById(R.id.tv_text_time);
		mIvbg = (ImageView) convertView.findViewById(R.id.iv_text_bg);
		mTvtemplateSendText = (TextView) convertView.findViewById(R.id.tv_template_send_text);
		mTvtemplateNextSend = (TextView) convertView.findViewById(R.id.tv_template_next_send);
		// Same id as mIvbg; this local is only used to hide the text background.
		ImageView ivText = (ImageView) convertView.findViewById(R.id.iv_text_bg);
		mViewText = (View) convertView.findViewById(R.id.view_text);
		mTvTextTime = (TextView) convertView.findViewById(R.id.tv_text_time);
		mIvTime = (ImageView) convertView.findViewById(R.id.iv_time);

		// ///image

		mIvtemplateSendImage = (ImageView) convertView.findViewById(R.id.iv_template_send_image);
		mTvtemplateNextSendIv = (TextView) convertView.findViewById(R.id.tv_template_next_send_iv);
		ImageView ivImage = (ImageView) convertView.findViewById(R.id.iv_image_bg);
		mViewImage = (View) convertView.findViewById(R.id.view_image);
		mTvImageTime = (TextView) convertView.findViewById(R.id.tv_image_time);
		mIvImageTime = (ImageView) convertView.findViewById(R.id.iv_image_time);

		// ///sticker
		mIvtemplateSendSticket = (ImageView) convertView.findViewById(R.id.iv_template_send_sticket);

		mTvtemplateNextSendSticket = (TextView) convertView.findViewById(R.id.tv_template_next_send_sticket);
		ImageView ivSticket = (ImageView) convertView.findViewById(R.id.iv_sticket_bg);
		mViewSticket = (View) convertView.findViewById(R.id.view_sticket);
		mTvSticketTime = (TextView) convertView.findViewById(R.id.tv_sticket_time);
		mIvTicketTime = (ImageView) convertView.findViewById(R.id.iv_sticket_time);

		// ///audio
		mRlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio);

		mIvAudioBg = (ImageView) convertView.findViewById(R.id.iv_audio_bg);
		mTvAudioTime = (TextView) convertView.findViewById(R.id.tv_audio_time);
		mTvtemplateNextSendAudio = (TextView) convertView.findViewById(R.id.tv_template_next_send_audio);
		mIvAudioNextBg = (ImageView) convertView.findViewById(R.id.iv_audio_next_bg);
		mViewAudio = (View) convertView.findViewById(R.id.view_audio);
		mTvAudioTimeTime = (TextView) convertView.findViewById(R.id.tv_audio_time_time);
		mIvAudioTime = (ImageView) convertView.findViewById(R.id.iv_audio_time);

		// /以上图片隐藏/

		mTvtemplateSendText.setVisibility(View.GONE);
		mTvtemplateNextSend.setVisibility(View.GONE);
		ivText.setVisibility(View.GONE);
		mViewText.setVisibility(View.GONE);
		mTvTextTime.setVisibility(View.GONE);
		mIvTime.setVisibility(View.GONE);

		// 贴纸
		mIvtemplateSendSticket.setVisibility(View.GONE);
		mTvtemplateNextSendSticket.setVisibility(View.GONE);
		ivSticket.setVisibility(View.GONE);
		mViewSticket.setVisibility(View.GONE);
		mTvSticketTime.setVisibility(View.GONE);
		mIvTicketTime.setVisibility(View.GONE);

		// 图片
		mIvtemplateSendImage.setVisibility(View.GONE);
		mTvtemplateNextSendIv.setVisibility(View.GONE);
		ivImage.setVisibility(View.GONE);
		mViewImage.setVisibility(View.GONE);
		mTvImageTime.setVisibility(View.GONE);
		mIvImageTime.setVisibility(View.GONE);

		mRlAudio.setVisibility(View.VISIBLE);
		mTvtemplateNextSendAudio.setVisibility(View.VISIBLE);
		mIvAudioNextBg.setVisibility(View.VISIBLE);
		mViewAudio.setVisibility(View.VISIBLE);
		mTvAudioTimeTime.setVisibility(View.VISIBLE);

		mIvtemplateSendAudio = (ImageView) convertView.findViewById(R.id.iv_template_send_audio);
		// The animation-list resource makes getDrawable return the AnimationDrawable that playback
		// starts and initData rewinds.
		mIvtemplateSendAudio.setImageResource(R.anim.mms_playing_sended_audio);
		mAnimationDrawable = (AnimationDrawable) mIvtemplateSendAudio.getDrawable();
		mAudioHelper = AudioHelper.getInstance();

		// Row 0 never shows a check mark.
		if (position == 0) {
			mIvMassCheck.setVisibility(View.GONE);
			flagItem = 1;
		} else {
			mIvMassCheck.setVisibility(View.VISIBLE);
			flagItem = 0;
		}
		mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
		if (checkStatus == 1) {
			mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
			flagItem = 1;
		}
		// This if/else always sets both the image and flagItem. The final state therefore depends
		// only on whether the row's broadcast id is in checkItemList, and it replaces what the
		// position and checkStatus branches set.
		if (checkItemList.contains(mData.getBroadId())) {
			mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
			flagItem = 1;

		} else {
			mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
			flagItem = 0;
		}
	}

	/**
	 * With a null listener nothing is installed, and the check image keeps the listener that
	 * refreshView set.
	 */
	@Override
	public void click(final MassReceiptAdapterRecycleView.OnItemClickLitener mOnItemClickLitener, final int position) {
		if (mOnItemClickLitener != null) {
			mIvMassCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter's listener is told first; the image and flagItem are then
					// flipped here without reading any adapter state.
					mOnItemClickLitener.onItemClick(v, position);
					if (flagItem == 0) {
						mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
						flagItem = 1;
					} else {
						mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
						flagItem = 0;
					}
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_template_next_send_audio:
			startActivity();
			break;
		case R.id.rl_audio:
			playOrCloseAudioFileMass();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens MassActivity with this row's recipients. Ids of type 7 are looked up among the current
	 * groups and dropped if absent, so name_number, which counts every id, can exceed the names
	 * sent. For example, "a,b,g" with g an unknown group sends name_number "3" but only two names.
	 */
	private void startActivity() {
		String idsList = mData.getIdList();
		String[] idArrayList = idsList.split(",");
		List<String> alist = new ArrayList<>(Arrays.asList(idArrayList));
		mReciveContactNames.clear();
		mReciveFriendIDList.clear();
		for (int i = 0; i < alist.size(); i++) {
			String id = alist.get(i);
			if (Util.getIDType(id) == 7) {
				Group mCurrentGroup = (Group) GroupManager.getInstance().getCurrentGroups().get(id);
				if (mCurrentGroup != null) {
					String groupName = mCurrentGroup.getGroupName();
					mReciveContactNames.add(groupName);
					mReciveFriendIDList.add(id);
				}
			} else {
				String friendName = Util.getNameOrAlias(alist.get(i), Util.getCurrentProfileId());
				mReciveContactNames.add(friendName);
				mReciveFriendIDList.add(id);
			}
		}
		Intent intent = new Intent(Freepp.context, MassActivity.class);
		// String.split drops trailing empty strings, so an id list of only commas gives size 0 and
		// nothing starts; an empty string still gives one empty id.
		if (alist.size() != 0) {
			int name_number = alist.size();
			String joinNames = ConvMsgUtil.joinProfileIds(mReciveContactNames);
			String joinProfleIds = ConvMsgUtil.joinProfileIds(mReciveFriendIDList);
			intent.putExtra("selected_user_names", joinNames);
			intent.putExtra("selected_user_freeppids", joinProfleIds);
			intent.putExtra("name_number", name_number + "");
			intent.putExtra("mass_type", mData.getMasstype());
			mActivity.startActivity(intent);
		}
	}

	/**
	 * mActivity must be a GroupAssistantActivity, since the start branch casts it to reach its
	 * holder field.
	 */
	private void playOrCloseAudioFileMass() {

		Print.e(TAG, "mIsPlaying: " + mIsPlaying);
		if (mIsPlaying) {
			// If AudioHelper reports no serial number, the tap is ignored and mIsPlaying stays
			// true.
			if (mAudioHelper.getPlayingMmsSerialNum() == null)
				return;
			String id = mData.getBroadId();
			Print.e(TAG, "playOrCloseAudioFileMass: " + id);
			Print.e(TAG, "playOrCloseAudioFileMass: getPlayingMmsSerialNum               " + mAudioHelper.getPlayingMmsSerialNum());
			// stop listening operation
			if (mAudioHelper.getPlayingMmsSerialNum().equals(id)) {
				mAudioHelper.stopVoiceMessage();
				initData();
			}

		} else {// start listening
			// Resets the previous playing row's animation and countdown before this row takes over
			// as the activity's holder.
			if (((GroupAssistantActivity) mActivity).holder != null) {
				((GroupAssistantActivity) mActivity).holder.initData();
			}
			((GroupAssistantActivity) mActivity).holder = this;

			// Any audio still playing is stopped before this row's file starts.
			if (!TextUtils.isEmpty(mAudioHelper.getPlayingMmsSerialNum())) {
				Print.e(TAG, "保存的位置:   " + mAudioHelper.getPlayingMmsSerialNum());
				mAudioHelper.stopVoiceMessage();
				initData();
			}
			mAudioHelper.playMsgOfVoice(mData.getMasspath(), mData);
			mIsPlaying = true;
			mAnimationDrawable.start();
			// Runs the countdown at once; it then re-posts itself every 200 ms.
			mUpdatePlayTime.post(mPlayProgressRunner);
		}
	}

	/**
	 * Rewinds the animation to frame 0 and cancels any pending countdown. The label returns to the
	 * stored length in seconds, capped at 60: masstime "75" gives 75000 ≥ 60000 and shows 60,
	 * while "42" shows 42.
	 */
	public void initData() {
		mAnimationDrawable.stop();
		mAnimationDrawable.selectDrawable(0);
		mUpdatePlayTime.removeCallbacks(mPlayProgressRunner);
		mIsPlaying = false;
		// Integer.parseInt throws NumberFormatException if masstime is not a plain integer.
		long total_time = Integer.parseInt(mData.getMasstime());
		if (total_time * 1000 >= 60000) {
			total_time = 60;
		}
		mTvAudioTime.setText(String.format(Locale.US, "%d", total_time));
	}

	/**
	 * The no-argument Handler uses the Looper of the thread that builds the holder, so the
	 * countdown runs there.
	 */
	private Handler mUpdatePlayTime = new Handler();

	@SuppressWarnings("ResourceAsColor")
	private Runnable mPlayProgressRunner = new Runnable() {
		public void run() {
			// Shows whole seconds left, truncated. A duration of 30000 ms at position 12500 shows
			// 17. Once the position reaches the duration, playback stops and the row is reset.
			int mMax = (int) mAudioHelper.getDuration();
			int mCurrent = mAudioHelper.getCurrentPlayPosition();
			if (mCurrent < mMax) {
				mTvAudioTime.setText(String.format(Locale.US, "%d", (mMax - mCurrent) / 1000));
				mUpdatePlayTime.postDelayed(mPlayProgressRunner, 200);
			} else {
				mAudioHelper.stopVoiceMessage();
				initData();
			}
		}
	};

	/**
	 * The count line uses every id in the list, but groups missing from GroupManager add no name,
	 * so the joined names can be fewer than the count shown.
	 */
	private void name() {
		String idsList = mData.getIdList();
		String[] idArrayList = idsList.split(",");
		List<String> alist = new ArrayList<>(Arrays.asList(idArrayList));
		String peoples = String.format(Locale.US, mActivity.getString(R.string.STRID_001_016), alist.size());
		mTvtemplatePeople.setText(peoples);
		mReciveContactNames.clear();
		mReciveFriendIDList.clear();
		for (int i = 0; i < alist.size(); i++) {
			String id = alist.get(i);
			if (Util.getIDType(id) == 7) {
				Group mCurrentGroup = (Group) GroupManager.getInstance().getCurrentGroups().get(id);
				if (mCurrentGroup != null) {
					String groupName = mCurrentGroup.getGroupName();
					mReciveContactNames.add(groupName);
					mReciveFriendIDList.add(id);
				}
			} else {
				String friendName = Util.getNameOrAlias(alist.get(i), Util.getCurrentProfileId());
				mReciveContactNames.add(friendName);
				mReciveFriendIDList.add(id);
			}
		}
		String mJoinProfileIds = ConvMsgUtil.joinProfileIds(mReciveContactNames);
		mTvtemplatePeopleName.setText(mJoinProfileIds);
	}

}
