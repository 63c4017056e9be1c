/*
 * Binds one sent voice message to a conversation row and drives its playback through the shared
 * AudioHelper instance. A click on the audio bar calls playOrCloseAudioFile, which starts playback
 * and posts mPlayProgressRunner on mUpdatePlayTime. The runner shows the seconds left once a
 * second until the clip ends or another message takes over. initData stops the animation and the
 * countdown and shows the full duration again. The listeners and initData all read mMsgObj, so
 * setItemContent must run before the row can be clicked. updatePlayStatus lets the list push play
 * or stop events into each row.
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
import com.quarovex.freeppmobile.android.entity.BaseMsg;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgItemOfSendVoice implements MsgItem
{
	public static final String TAG = MsgItemOfSendVoice.class.getSimpleName();	
	private Context mContext;
	private View mRootView;
	private BaseMsg mMsgObj;
	private TextView mCreateTime;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private View mAudioContentView;//audio information layout
	private TextView mAlarm;//Reminder-time label
	private TextView mAudioLengthTV;//time label
	private ImageView mPlayImg;
	private View mDownloadLayout;
	private TextView mDownloadProgress;
	
	private CheckBox mCheckBox;
	
	/**
	 * True while this row shows its playing state; it is cleared only in initData.
	 */
	private boolean mIsPlaying = false;//record the audio file is playing
	private boolean mIsGroup=false;//record the audio file is place in a group

	/**
	 * Both widths are fixed at construction from the screen width and chosen per message in
	 * setItemContent.
	 */
	private int mDefaultWidth;//default minimum width of the audio part of the layout
	private int mWithAlarmWidth;//the minimum width of the audio part of the layout included a reminder
	private AnimationDrawable mAnimationDrawable;
	private boolean mIsService = false;
	private boolean mIsOpen = false;
	
	public MsgItemOfSendVoice(Context c, View rootView){
		this.mContext = c;
		this.mAudioHelper = AudioHelper.getInstance();
		this.mRootView = rootView;
		this.initComp();
	}
	
	private AudioHelper mAudioHelper;
	private void initComp() {
		this.mCreateTime = (TextView)mRootView.findViewById(R.id.txt_receiveTime);
		this.mSendStatus = (TextView)mRootView.findViewById(R.id.txt_mmsStatus);
		this.mResendBnt = (TextView)mRootView.findViewById(R.id.btn_resend);
		this.mAudioContentView = mRootView.findViewById(R.id.audio_content);
		this.mAlarm = (TextView)mRootView.findViewById(R.id.alarm);
		this.mAudioLengthTV = (TextView)mRootView.findViewById(R.id.txt_voice_length);
		this.mPlayImg = (ImageView)mRootView.findViewById(R.id.img_play);
		this.mDownloadLayout = mRootView.findViewById(R.id.layout_mms_content_download);
		this.mDownloadProgress = (TextView)mRootView.findViewById(R.id.txt_download_percent);
		this.mCheckBox = (CheckBox)mRootView.findViewById(R.id.check_box);
		
		// Use the sent-message background and playing animation for the audio bar
		this.mAudioContentView.setBackgroundResource(R.drawable.bg_mms_send);
		this.mPlayImg.setImageResource(R.anim.mms_playing_sended_audio);
		// The cast relies on the R.anim resource inflating to an AnimationDrawable; start and stop
		// then animate the play icon.
		mAnimationDrawable = (AnimationDrawable) this.mPlayImg.getDrawable();
		
		
		DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
		// Math.ceil rounds up, so on a 1081-pixel-wide screen the default width is 541 (540.5
		// rounded up), and the alarm width is 649 (648.6 rounded up).
		this.mDefaultWidth = (int) Math.ceil(outMetrics.widthPixels * 0.5f);//minimum width
		this.mWithAlarmWidth = (int) Math.ceil(outMetrics.widthPixels * 0.6f);
		
		this.mAudioContentView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v){
				MsgListActivity contextMenu = (MsgListActivity) mContext;
				if (ConvMMSUtil.isEnableBatch()){
					contextMenu.showCheckBox(mMsgObj);
					contextMenu.setLongCilck(true);
				} else {
					contextMenu.showContextMenu(mMsgObj);
				}
				return false;
			}
		});

		this.mAudioContentView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// A click does nothing while status is 1.
				switch (mMsgObj.status)
				{
				case 1:
					break;
					
				default:
					// When no local file is recorded, storage must be mounted and have free space
					// before retrieveAttachment is asked to fetch it; otherwise a toast is shown
					// and the click ends.
					if(TextUtils.isEmpty(mMsgObj.filePath)){
						if(!SDCardUtil.getExternalStorageCard()||!SDCardUtil.diskSpaceAvailable()){
							MmsManager.getInstance().showToastMsg(mContext,
									mContext.getString(R.string.conv_send_mms_sd_error));
							return;
						}
						MmsManager.getInstance().retrieveAttachment(mMsgObj);
					}
					// The serial is recorded on MsgListActivity before playback is toggled.
					MsgListActivity.lastVoiceSerialNum = mMsgObj.msgSerialNum;
					playOrCloseAudioFile(mMsgObj.msgSerialNum);
					break;
				}
			}
		});
		
		
		this.mResendBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resend goes ahead only when the recorded file still exists. Otherwise the toast
				// tells whether external storage is missing or only the file is gone.
				if(TextUtils.isEmpty(mMsgObj.filePath)||!new File(mMsgObj.filePath).exists()){
					if(!SDCardUtil.getExternalStorageCard()){
						MmsManager.getInstance().showToastMsg(mContext,
								mContext.getString(R.string.conv_send_mms_sd_error));
					}else{
						MmsManager.getInstance().showToastMsg(mContext,
								mContext.getString(R.string.STRING_MMS_FILEMANAGER_INFO));
					}
				}else{
					v.setVisibility(View.GONE);
					MmsManager.getInstance().reSendMms(mMsgObj.msgSerialNum, mIsGroup, mIsService);
				}
			}
		});
	}
	
	/**
     * Play Or Close An Audio File
     * @param serialNum   current voice serial number
     */
	private void playOrCloseAudioFile(String serialNum){

    	// The call is ignored when no message is bound, no file path is set, or the serial is not
    	// the bound message's.
    	if(mMsgObj == null || TextUtils.isEmpty(mMsgObj.filePath) ||!mMsgObj.msgSerialNum.equals(serialNum)){
    		return;
    	}
    	
    	if(!new File(mMsgObj.filePath).exists()){
    		if(!SDCardUtil.getExternalStorageCard()){
				MmsManager.getInstance().showToastMsg(mContext,
						mContext.getString(R.string.conv_send_mms_sd_error));
			}else{
				MmsManager.getInstance().showToastMsg(mContext,
						mContext.getString(R.string.STRING_MMS_FILEMANAGER_INFO));
			}
    		return;
    	}
    	
    	
    	// While playing, a second call only stops the audio, and only if AudioHelper still reports
    	// this serial as playing. It then returns in every case, so the call acts as a toggle.
    	if(mIsPlaying){
    		// stop this message voice if it is the one playing
    		if(this.mAudioHelper.getPlayingMmsSerialNum()!=null && this.mAudioHelper.getPlayingMmsSerialNum().equals(mMsgObj.msgSerialNum))
    		{
    			this.mAudioHelper.stopVoiceMessage();
    			this.initData();
    		}
    		return;
    	}
    	
    	// no playback during an app call or a system call
    	if (UiOtherOperator.isFreePPTalk() || CallUtil.isInSystemCall()) {
    		return;
    	}
    	
    	//close other playing message voice
    	if(!TextUtils.isEmpty(this.mAudioHelper.getPlayingMmsSerialNum())){
    		// Another message's audio is stopped through MmsManager, using this message's convId
    		// and the other message's serial, before this one starts.
    		MmsManager.getInstance().stopMsgVoice(mMsgObj.convId, mAudioHelper.getPlayingMmsSerialNum());
    	}
    	
    	this.mAudioHelper.playMsgOfVoice(mMsgObj);
    	this.mAnimationDrawable.start();
    	this.mIsPlaying = true;
    		
		// update play duration
    	this.mUpdatePlayTime.post(mPlayProgressRunner);
    }
	
	
	/**
	 * 
	 * Update Play Status
	 * 
	 * @param msgSerialNum   this message voice msgSerialNum
	 * @param isPlay  start or stop true/false
	 */
	public void updatePlayStatus(String msgSerialNum, boolean isPlay){
		// A play or stop event for another serial resets this row, so only the named message can
		// show as playing.
		if (mMsgObj!=null&&mMsgObj.msgSerialNum!=null && mMsgObj.msgSerialNum.equals(msgSerialNum)){
			if (isPlay){
				playOrCloseAudioFile(msgSerialNum);
			} else {
				initData();
			}
		} else {
			initData();
		}		
	}

	/**
	 * Restores the idle look: animation back to frame 0, pending countdown steps removed, flag
	 * cleared. It needs a bound mMsgObj.
	 */
	private void initData(){
		this.mAnimationDrawable.stop();
		this.mAnimationDrawable.selectDrawable(0);
		// the time duration
		this.mUpdatePlayTime.removeCallbacks(mPlayProgressRunner);
		// cancel the playing status
		this.mIsPlaying = false;
		// revert it to the whole voice duration, capped at 60 seconds
		long duration = 1000L*mMsgObj.duration >= 60000L?60L:mMsgObj.duration;
		mAudioLengthTV.setText(String.format(Locale.US,"%d\u201c",duration));
	}
	
	
	public View getItemView()
	{
		return this.mRootView;
	}

	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService)
	{
		this.mMsgObj = msgObj;
		mIsGroup = isGroup;		
		mIsService = isService;
		// set the create time 
		this.mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));	
		// The forward status defaults to 0. It stays 0 when forward is empty or when parsing
		// throws, including when the JSON array has no first element.
		int status = 0;
		if(!TextUtils.isEmpty(msgObj.forward)){
			JSONArray array;
			try {
				array = new JSONArray(msgObj.forward);
				JSONObject jsonObject = array.getJSONObject(0);
				status = jsonObject.getInt(ConvMMSUtil.FROWARD_STATUS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.mSendStatus.setText(ConvMMSUtil.getSendMsgStatus(msgObj.status,status));

		// The download layout is hidden unless status is 12. In that case it shows process as a
		// percentage, for example process 45 shows "45%". Statuses 8, 13, 14, 15 and 17 reset
		// process to 0.
		this.mDownloadLayout.setVisibility(View.GONE);
		switch (mMsgObj.status){
		case 8:
		case 14:
			mMsgObj.process = 0;
			break;
		case 12:
			this.mDownloadLayout.setVisibility(View.VISIBLE);
			mDownloadProgress.setText(new StringBuilder().append(mMsgObj.process).append("%").toString());
			break;
		case 13:
		case 15:
			mMsgObj.process = 0;
			break;
		case 17:
			mMsgObj.process = 0;
			break;
		}
		
		if(5 == msgObj.status){	
			this.mSendStatus.setVisibility(View.GONE);
			this.mCreateTime.setVisibility(View.GONE);
			this.mResendBnt.setVisibility(View.VISIBLE);				
		}else{
			this.mSendStatus.setVisibility(View.VISIBLE);
			this.mCreateTime.setVisibility(View.VISIBLE);
			this.mResendBnt.setVisibility(View.GONE);
		}
		
		//Display Reminder-time 
		if (mMsgObj.alarm > 0){
			this.mAudioContentView.setMinimumWidth(this.mWithAlarmWidth);
			this.mAlarm.setVisibility(View.VISIBLE);
			SimpleDateFormat r=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			this.mAlarm.setText(r.format(new Date(mMsgObj.alarm*1000L)));
		} else {
			this.mAudioContentView.setMinimumWidth(this.mDefaultWidth);
			// INVISIBLE rather than GONE keeps the label's space in the layout.
			this.mAlarm.setVisibility(View.INVISIBLE);
			this.mAlarm.setText(null);
		}
		
		// If AudioHelper is already playing this message, the playing state, animation and
		// countdown are restored; any other row is reset through initData.
		String playingFile = this.mAudioHelper.getPlayingMmsSerialNum();
		if (!TextUtils.isEmpty(playingFile) && playingFile.equals(mMsgObj.msgSerialNum)){
			mIsPlaying = true;
			mAnimationDrawable.start();
			this.mUpdatePlayTime.post(mPlayProgressRunner);
		} else {
			this.initData();
		}
		
		this.setClickable();
	}
	
	private void setClickable() {
		// Selection mode turns off click, focus and long click on the audio bar. Leaving it
		// restores click and long click only.
		if (mIsOpen){
			this.mResendBnt.setClickable(false);
			mAudioContentView.setClickable(false);
			mAudioContentView.setFocusable(false);
			mAudioContentView.setLongClickable(false);
		} else {
			this.mResendBnt.setClickable(true);
			mAudioContentView.setClickable(true);
			mAudioContentView.setLongClickable(true);
		}
	}
	
	 /**
	  * The Handler is tied to the Looper of the thread that builds the item, so the countdown runs
	  * on that thread.
	  */
	 private Handler mUpdatePlayTime = new Handler();
	 private Runnable mPlayProgressRunner = new Runnable(){
		 public void run() {
			// The countdown stops and the row resets as soon as AudioHelper reports a different
			// serial or none.
			if (mMsgObj.msgSerialNum.equals(mAudioHelper.getPlayingMmsSerialNum())){
				int duraction = (int) mAudioHelper.getDuration();
			   	int hasPlayingTime = mAudioHelper.getCurrentPlayPosition();
		        // The label shows whole seconds left, for example duration 30000 and position
		        // 12500 give 17500 / 1000 = 17. It is rescheduled every 1000 ms until the position
		        // reaches the duration, then playback is stopped and the row reset.
		        if(hasPlayingTime<duraction){
		        	mAudioLengthTV.setText(String.format(Locale.US, "%d\u201c",
		        	(duraction-hasPlayingTime)/1000));
					mUpdatePlayTime.postDelayed(mPlayProgressRunner, 1000L);
		        }else{
		        	mAudioHelper.stopVoiceMessage();
		        	initData();
		        }
			} else {
				initData();
			}
		 }
	 };

	@Override
	public void setProgressValue(String msgSerialNum) {
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		// In selection mode the box is checked only when checkList is non-empty and contains
		// baseMsg.
		mIsOpen = isOpen;
		if (isOpen){
			mCheckBox.setVisibility(View.VISIBLE);
			this.mResendBnt.setClickable(false);
			mAudioContentView.setClickable(false);
			mAudioContentView.setFocusable(false);
			mAudioContentView.setLongClickable(false);

			if (checkList!=null&&checkList.size()>0&&checkList.contains(baseMsg)){
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			this.mResendBnt.setClickable(true);
			mAudioContentView.setClickable(true);
			mAudioContentView.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
}
