/*
 * Binds a received voice message to a reused list row and drives its playback display. The
 * constructor looks up the row's views once and installs click and long-click listeners. Those
 * listeners read whatever BaseMsg setItemContent last stored in mMsgObj, so a row must be bound
 * before it is tapped. A tap either requests the attachment download or, for a downloaded message,
 * toggles playback through the shared AudioHelper. While this row's message plays, a Handler
 * re-posts mPlayProgressRunner every second to show the remaining seconds, and initData returns
 * the row to idle. setCheckItem switches the row into or out of multi-select, which turns off the
 * bubble's clicks.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.call.CallUtil;
import com.quarovex.freeppmobile.android.entity.BaseConv;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.SpecialService;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.UiOtherOperator;
import com.quarovex.freeppmobile.android.utility.AudioHelper;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MsgItemOfReceivedVoice implements MsgItem {

	public static final String TAG = MsgItemOfReceivedVoice.class.getSimpleName();
	private Context mContext;
	private AudioHelper mAudioHelper;//播放语音，需要该对象
	private BaseMsg mMsgObj;//传递的参数数据是语音

	private View mRootView;
	private boolean mIsService = false;//判断是否是特服
	private TextView mNameTV,mCreateTime,mAlarm; //receiveTime,txt_contactName,alarm
	private ImageView mHeaderPhoto,mNewMsgSign,mPlayImg; //头像，tag，播放的图片，img_contactPhoto,img_newMsgTip,img_play
	private View mAudioContentView,mDownloadLayout; //音频内容，下载layout ,voice layout 展示长按
	private TextView mDownloadProgress,mAudioLengthTV; //下载进度，音频时长
	private CheckBox mCheckBox; //选择框按钮

	private AnimationDrawable mAnimationDrawable; //语音播放状态的动画
	/**
	 * Local playback flag: playOrCloseAudioFile uses it to choose between stopping and starting,
	 * and initData clears it.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Set by setCheckItem; setItemContent reads it so that a rebound row keeps its clicks off
	 * while multi-select is on.
	 */
	private boolean mIsOpen = false;
	private int mDefaultWidth; //默认宽度 最大宽度自动适应
	private int mWithAlarmWidth; //带闹钟的宽度

	public MsgItemOfReceivedVoice(Context context,View rootView) {
		mContext = context;
		mAudioHelper = AudioHelper.getInstance();
		mRootView = rootView;
		// Findviews
		mNameTV = (TextView) rootView.findViewById(R.id.txt_contactName);
		mHeaderPhoto = (ImageView) rootView.findViewById(R.id.img_contactPhoto);
		mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
		mNewMsgSign = (ImageView) rootView.findViewById(R.id.img_newMsgTip);
		mAudioContentView = rootView.findViewById(R.id.audio_content);
		mPlayImg = (ImageView) rootView.findViewById(R.id.img_play);
		mAlarm = (TextView) rootView.findViewById(R.id.alarm);
		mAudioLengthTV = (TextView) rootView.findViewById(R.id.txt_voice_length);
		mDownloadLayout = rootView.findViewById(R.id.layout_mms_content_download);
		mDownloadProgress = (TextView) rootView.findViewById(R.id.txt_download_percent);
		mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
		mAudioContentView.setBackgroundResource(R.drawable.bg_mms_receive);
		mPlayImg.setImageResource(R.anim.mms_playing_received_audio);
		// Keeping this reference lets later code start, stop and rewind the play icon's frames
		// without looking the drawable up again.
		mAnimationDrawable = (AnimationDrawable) mPlayImg.getDrawable();

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();		
		//默认最小宽度是屏幕的一半，带闹钟时是屏幕的0.6
		mDefaultWidth = (int) Math.ceil(dm.widthPixels * 0.5f);
		// On a 1080-pixel-wide screen these give 540 and 648 pixels; ceil rounds a fractional
		// result up, so 1081 * 0.5 = 540.5 becomes 541. setItemContent applies one of them as the
		// bubble's minimum width, depending on whether an alarm is set.
		mWithAlarmWidth = (int) Math.ceil(dm.widthPixels * 0.6f);
		mAudioContentView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// The cast requires the Context passed to the constructor to be a MsgListActivity;
				// any other Context throws ClassCastException on long press.
				MsgListActivity activity = (MsgListActivity) mContext;
				if (ConvMMSUtil.isEnableBatch()) {
					activity.showCheckBox(mMsgObj);
					activity.setLongCilck(true);
				}else{
					activity.showContextMenu(mMsgObj);					
				}
				// Returning true consumes the long press, so the click listener below does not
				// also fire.
				return true;
			}
		});

		// 单击播放语音
		mAudioContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The new-message marker is hidden first; the download branch shows it again.
				mNewMsgSign.setVisibility(View.GONE);
				switch (mMsgObj.status) {
				case 8: // 待接收
				case 14:// 正在下载
					//下载之前检测sd卡可用，不可用，则不下载
					mNewMsgSign.setVisibility(View.VISIBLE);//彩信开始下载，则显示提示view
					// The download is only requested when external storage is present and has
					// space; otherwise only a toast appears and the status is left unchanged.
					if (SDCardUtil.getExternalStorageCard() && SDCardUtil.diskSpaceAvailable()) {
						// Recording the serial number lets setItemContent mark this message read
						// automatically when the row is rebound with status 17 after the download.
						MsgListActivity.lastVoiceSerialNum = mMsgObj.msgSerialNum;
						MmsManager.getInstance().retrieveAttachment(mMsgObj);
					} else {
						MmsManager.getInstance().showToastMsg(mContext,mContext.getString(R.string.conv_send_mms_sd_error));
					}
					break;
				case 17:// 已接收
					// Status 17 is changed to 13 both in memory and through MmsManager before
					// playing, so a second tap takes the 13 branch and does not send the receipt
					// again.
					mMsgObj.status = 13;// 已接收变为已读
					MmsManager.getInstance().changeMsgStatus(mMsgObj.msgSerialNum,mMsgObj.status);// 更新数据库
					BaseConv convObj = MmsManager.getInstance().queryConv(mMsgObj.convId);
					boolean needSendMrd = false;
					// A read receipt is sent only for conversations of type 1. For a service
					// conversation it is sent only when its SpecialService has a positive receipt
					// value; for other type 1 conversations it is always sent. A null conversation
					// sends nothing.
					if (convObj != null && convObj.convType == 1) {
						if (convObj.isService) {
							SpecialService ss = MmsManager.getInstance().getSpecialServiceInfo(mMsgObj.convId);
							if (ss != null && ss.receipt.intValue() > 0) {
								needSendMrd = true;
							}else{
								needSendMrd = false;
							}
						}else{
							needSendMrd = true;
						}
					}
					if (needSendMrd) {
						MmsManager.getInstance().sendMRDMsg(mMsgObj.convId,mMsgObj.msgSerialNum);
					}
					// 标记为已读后继续播放
				case 13:// 已读
				case 15: //接收失败
					// Reached from statuses 13 and 15 and, because case 17 has no break, also
					// right after a received message is marked read, so that message plays on the
					// same tap.
					MsgListActivity.lastVoiceSerialNum = mMsgObj.msgSerialNum;
					playOrCloseAudioFile(mMsgObj.msgSerialNum);
					break;
				default:
					break;
				}
			}
		});
	}
	
	//点击语音条播放语音文件
	private void playOrCloseAudioFile(final String msgSerialNum){
		// Guards against a stale call, because the row may have been rebound to a different
		// message since the serial number was captured.
		if (mMsgObj == null || !mMsgObj.msgSerialNum.equals(msgSerialNum)) {
			return;
		}
		// Playback needs a local file. When the path is empty or the file is missing, the toast
		// tells unavailable storage apart from a missing file, and nothing plays.
		if (TextUtils.isEmpty(mMsgObj.filePath) || !(new File(mMsgObj.filePath).exists())) {
			//判断sd卡是否可用
			if (!SDCardUtil.getExternalStorageCard()) {
				MmsManager.getInstance().showToastMsg(mContext,mContext.getString(R.string.conv_send_mms_sd_error));
			}else{
				MmsManager.getInstance().showToastMsg(mContext,mContext.getString(R.string.STRING_MMS_FILEMANAGER_INFO));
			}
			return;
		}
		// Stops only when AudioHelper is still playing this message. If another message is playing
		// instead, mIsPlaying stays true and the tap does nothing.
		if (mIsPlaying) {// 关闭
			// 判断当前播放音频是否是这条消息
			//下面的判断都是为了判断这条消息是否是正在播放，是的话就停止播放
			if (mAudioHelper.getPlayingMmsSerialNum() != null
					&& mAudioHelper.getPlayingMmsSerialNum().equals(mMsgObj.msgSerialNum)) {								
					mAudioHelper.stopVoiceMessage();
					initData();	
			} 
		} else {// 播放
			// UI有通话界面，不允许播放
			if (!UiOtherOperator.isFreePPTalk() && !CallUtil.isInSystemCall()) {
				//停止上一次播放的音频文件的动画提示
				if(!TextUtils.isEmpty(mAudioHelper.getPlayingMmsSerialNum())) {
					// Passes this row's conversation id together with the other message's serial
					// number, so the row that was playing can drop its animation before this one
					// starts.
					MmsManager.getInstance().stopMsgVoice(mMsgObj.convId,mAudioHelper.getPlayingMmsSerialNum());
				}
				//播放这次点击的音频文件
				mAudioHelper.playMsgOfVoice(mMsgObj);
				// While a call is active, neither the animation nor the progress ticks start, and
				// the tap is ignored.
				mAnimationDrawable.start();
				mIsPlaying = true;
				// post runs the first tick at once; after that the runner reschedules itself every
				// second.
				mUpdatePlayTime.post(mPlayProgressRunner);
			} 
		}
	}
	/**
	 * 刷新图片和播放状态
	 * @param msgSerialNum
	 * @param isPlay
	 */
	public void updatePlayStatus(final String msgSerialNum ,boolean isPlay){//只有这个item 加载时，刷新播放状态
		// Any mismatch, including a null message or a null serial number, resets the row to its
		// idle look.
		if (mMsgObj == null || mMsgObj.msgSerialNum == null || !mMsgObj.msgSerialNum.equals(msgSerialNum)) {
			//非本条数据，initdata
			initData();
		}else{
			if (isPlay) {
				// With isPlay true this toggles playback: it starts when the row is idle, or stops
				// if this row is already playing.
				playOrCloseAudioFile(msgSerialNum);
			}else{
				//数据发生变化，所以initData
				initData();
			}
		}
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the item, so the
	 * runner's view updates run on that thread.
	 */
	private Handler mUpdatePlayTime = new Handler();
	
	private Runnable mPlayProgressRunner = new Runnable() {
		public void run() {
			//determine if the playing speech is the item
			if (mMsgObj.msgSerialNum.equals(mAudioHelper.getPlayingMmsSerialNum())) {
				// update playTime
				int duraction = (int) mAudioHelper.getDuration();
				// The division by 1000 below and the one-second repost treat both values as
				// milliseconds.
				int hasPlayingTime = mAudioHelper.getCurrentPlayPosition();
				
				if (hasPlayingTime < duraction) {
					//设置文本
					mAudioLengthTV.setText(String.format(Locale.US, "%d“",(duraction - hasPlayingTime) / 1000));
					// Example: a duration of 12500 and a position of 3000 show 9, the integer
					// result of 9500 / 1000; the runner then runs again one second later.
					mUpdatePlayTime.postDelayed(mPlayProgressRunner, 1000L);
				} else {
					// Once the position reaches the duration, playback is stopped and the row
					// reset, which also removes any pending ticks.
					mAudioHelper.stopVoiceMessage();
					initData();
				}
			} else {
				// Either another message took over the player or nothing is playing, so this row
				// goes back to idle and stops ticking.
				initData();
			}
		}
	};
	/**
	 * adapter.notifyDataSetChanged将导致所有item地方调用
	 */
	private void initData(){
			// Can be called repeatedly. It stops the animation, shows frame 0, removes pending
			// ticks and rewrites the length label from mMsgObj, so mMsgObj must already be set.
			mAnimationDrawable.stop();
			// 停在播放前状态
			mAnimationDrawable.selectDrawable(0);
			mUpdatePlayTime.removeCallbacks(mPlayProgressRunner);
			mIsPlaying = false;
			//mMsgObj.duration  单位是秒
			long showDuration = mMsgObj.duration * 1000L >= 60 * 1000L?60:mMsgObj.duration;
			// The shown length is capped at 60. A 75-second message gives 75000 >= 60000 and shows
			// 60, while a 42-second one shows 42.
			mAudioLengthTV.setText(String.format(Locale.US, "%d“",showDuration)); 
	}
	
	@Override
	public View getItemView() {

		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj, boolean isGroup,boolean isService) {
		mMsgObj = msgObj;
		mIsService = isService;
		mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime,mMsgObj.msgTime));

		// Sender name and avatar come from MsgListActivity's static per-conversation tables,
		// looked up by sender number, plus its special-service object.
		Contact tempContact = MsgListActivity.m_convContacts.get(msgObj.senderNumber);
		VcardUiEntity tempVcard = MsgListActivity.m_convVcards.get(msgObj.senderNumber);
		mNameTV.setText(ConvMMSUtil.getMmsShowName(msgObj.senderNumber,tempContact, tempVcard, MsgListActivity.m_convSpecialObj,mIsService));
		ConvMMSUtil.getMmsShowHeaderImg(mHeaderPhoto, msgObj.senderNumber,tempContact, tempVcard, MsgListActivity.m_convSpecialObj,mIsService);
		// Both markers are hidden first, because the reused view may still show the previous
		// message's state.
		mNewMsgSign.setVisibility(View.GONE);
		mDownloadLayout.setVisibility(View.GONE);
		
		switch (mMsgObj.status) {
		case 8:// 待接收
		case 14:// 正在下载
			// This resets the stored progress on the message object itself, not just the view.
			mMsgObj.process = 0;
			mNewMsgSign.setVisibility(View.VISIBLE);// 正在下载
			break;

		case 12:// 正在传送
			mDownloadLayout.setVisibility(View.VISIBLE);
			// setProgressValue later refreshes this same label for the matching message.
			mDownloadProgress.setText(mMsgObj.process+"%");
			break;

		case 13:// 已读
		case 15:// 接收失败 多图下载失败
			mMsgObj.process = 0;
			break;
		case 17:// 已接收
			mMsgObj.process = 0;
			mNewMsgSign.setVisibility(View.VISIBLE);
			// Only the message last tapped for download, recorded in lastVoiceSerialNum, is marked
			// read here. It follows the same receipt rules as the tap handler, and any other
			// status 17 row keeps its marker.
			if(!TextUtils.isEmpty(MsgListActivity.lastVoiceSerialNum) && MsgListActivity.lastVoiceSerialNum.equals(mMsgObj.msgSerialNum)){
				mNewMsgSign.setVisibility(View.GONE);
				mMsgObj.status = 13;// 已接收变为已读
				MmsManager.getInstance().changeMsgStatus(mMsgObj.msgSerialNum,mMsgObj.status);// 更新数据库
				BaseConv convObj1 = MmsManager.getInstance().queryConv(mMsgObj.convId);
				boolean needSendMrd1 = false;
				if (convObj1 != null && convObj1.convType == 1) {
					if (convObj1.isService) {
						SpecialService ss = MmsManager.getInstance().getSpecialServiceInfo(mMsgObj.convId);
						if (ss != null && ss.receipt.intValue() > 0) {
							needSendMrd1 = true;
						}else{
							needSendMrd1 = false;
						}
					}else{
						needSendMrd1 = true;
					}
				}
				if (needSendMrd1) {
					MmsManager.getInstance().sendMRDMsg(mMsgObj.convId,mMsgObj.msgSerialNum);
				}
			}
			break;
		default:
			break;
		}
		
		// alarm holds seconds. It is multiplied by 1000 for Date and formatted in the default time
		// zone; a value of 0 or less hides the label.
		if (mMsgObj.alarm > 0) {
			mAudioContentView.setMinimumWidth(mWithAlarmWidth);
			mAlarm.setVisibility(View.VISIBLE);
			mAlarm.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(mMsgObj.alarm * 1000L)));
		} else {
			mAudioContentView.setMinimumWidth(mDefaultWidth);
			// INVISIBLE rather than GONE keeps the label's space in the layout.
			mAlarm.setVisibility(View.INVISIBLE);
			mAlarm.setText(null);
		}
		//此方式是因为adpater.notifayDataSetChanged(),导致所有的item都会调用该方法
		String playingFile = mAudioHelper.getPlayingMmsSerialNum();
		// A row bound to the message AudioHelper is currently playing resumes its animation and
		// ticker instead of resetting, so playback display survives a rebind.
		if (!TextUtils.isEmpty(playingFile) && playingFile.equals(mMsgObj.msgSerialNum)) {
			mIsPlaying = true;
			mAnimationDrawable.start();
			mUpdatePlayTime.post(mPlayProgressRunner);	
		} else {
			initData();
		}

		// Reapplies the multi-select click lock from mIsOpen, because this rebind may come after
		// setCheckItem.
		if(mIsOpen) {
			mAudioContentView.setClickable(false);
			mAudioContentView.setFocusable(false);
			mAudioContentView.setLongClickable(false);
		}else{
			mAudioContentView.setClickable(true);
			mAudioContentView.setLongClickable(true);
		}
	}
	@Override
	public void setProgressValue(String msgSerialNum) {
		// Only the row bound to that serial number updates its label; the percentage is read from
		// mMsgObj.process.
		if (mMsgObj == null || mMsgObj.msgSerialNum == null || !mMsgObj.msgSerialNum.equals(msgSerialNum)) {
			return;
		}
		mDownloadProgress.setText(mMsgObj.process+"%");
	}
	/** 多选之后，item已经复用，如果之前的状态是未处理，那么状态会是未处理。
	 * 此时部分已处理的item必须更新状态来刷新上次的未处理状态
	 * */
	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		mIsOpen = isOpen;
		if (isOpen) {//多选，
			mCheckBox.setVisibility(View.VISIBLE);
			mAudioContentView.setClickable(false);
			mAudioContentView.setFocusable(false);
			mAudioContentView.setLongClickable(false);
			// The box is ticked only when checkList contains baseMsg, as decided by the list's
			// contains; a null or empty list leaves it unticked.
			if (checkList != null && checkList.size()>0 && checkList.contains(baseMsg)) {
				mCheckBox.setChecked(true);
			}else {
				mCheckBox.setChecked(false);
			}
		}else {
			// Leaving multi-select restores clicks and long clicks and hides the box.
			mAudioContentView.setClickable(true);
			mAudioContentView.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
}
