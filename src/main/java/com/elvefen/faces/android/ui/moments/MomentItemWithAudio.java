/*
 * Wraps a MomentItem and adds the audio part of a moment row. Position, item view and content
 * binding are passed to the wrapped item, while this class picks the first attachment whose mime
 * starts with "audio" and drives the play and stop controls. Binding prefers a local file that
 * exists; otherwise it records the remote path and asks MomentsManager to download it. The
 * adapter's stored moment id marks the moment that is playing: startAudio sets it and stopAudio
 * clears it, and binding that moment points the shared MomentsAudioHelper singleton at this row's
 * views. A play click sets mPressPlayKey, and playAudio does nothing unless that flag is set.
 */
package com.elvefen.faces.android.ui.moments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.util.ArrayList;

public class MomentItemWithAudio extends MomentAttachment implements View.OnClickListener, MomentsAudioHelper.AudioCallback {
private String TAG = this.getClass().getSimpleName();
	
	private Context m_context;
	private int m_audioDuration;
	private String m_audioPath;
	private boolean m_isShow;
	private BaseMoment m_baseMoment;
	private Moment m_moment;
	private Attachment m_attachment;
	private MomentItem m_momentItem;
	private MomentAdapter m_adapter;
	
	private View			 m_audioView;
	private ColumnAudioPlayerView m_columnAudioPlayerView;
	private RelativeLayout   playerRelativeLayout;
	private TextView         timeTextView;
	private TextView		 startButton;
	private ImageView 		 stopButton;
	private final ImageView IvMomentBtnPlay;  //视频播放
	private final ImageView IvMomentBgPlay;   //视频播放的圆圈
	private final ImageView IvMomentBgStop;  //视频停止的圆圈
	private final RelativeLayout rlVideoStop; //视频停止的包着圆圈的大的一个布局
	/**
	 * Shown until an audio attachment is bound, then replaced by DateUtil.getStandardTime of the
	 * attachment's duration; stopAudio restores the row's time text to this value.
	 */
	private String m_duration = "00:00";
	
	private FrameLayout fmTime;
	
	private ProgressBar downloadAudioProgressBar;
	/**
	 * Request code passed to both permission-request paths in MomentPlayStart, so a result handler
	 * can tell this request apart from others.
	 */
	public static final int READ_PERMISSION_FROM_AUDIO = 0x21;
	
	public MomentItemWithAudio(Context context, MomentItem item, boolean isShow) {
		m_isShow = isShow;
		m_context = context;
		m_momentItem = item;
		m_audioView = item.getItemView().findViewById(R.id.audio_root);
		m_columnAudioPlayerView = (ColumnAudioPlayerView)item.getItemView().findViewById(R.id.custom_view_columnAudioPlayerView);
		playerRelativeLayout = (RelativeLayout)item.getItemView().findViewById(R.id.rl_player);
		timeTextView = (TextView) item.getItemView().findViewById(R.id.btn_time);
		startButton = (TextView) item.getItemView().findViewById(R.id.btn_player_start);
		stopButton = (ImageView) item.getItemView().findViewById(R.id.btn_player_stop);
		IvMomentBtnPlay = (ImageView) item.getItemView().findViewById(R.id.iv_moment_bg_play);
		IvMomentBgPlay = (ImageView) item.getItemView().findViewById(R.id.iv_meoment_btn_play);
		IvMomentBgStop = (ImageView) item.getItemView().findViewById(R.id.iv_moment_stop_bg);
		rlVideoStop = (RelativeLayout) item.getItemView().findViewById(R.id.rl_video_stop);
		//是否播放
		fmTime=(FrameLayout) item.getItemView().findViewById(R.id.fm_time);
		downloadAudioProgressBar    = (ProgressBar)item.getItemView().findViewById(R.id.pbar_download_audio);
		
		// Click listeners and theme tints are attached only when the audio part is shown, so a
		// hidden row never reacts to play or stop clicks.
		if (m_isShow){
			m_audioView.setVisibility(View.VISIBLE);
			setListener();
		}else{
			m_audioView.setVisibility(View.GONE);
		}
		
	}
	
	private void setListener(){
		stopButton.setOnClickListener(this);
		IvMomentBgPlay.setOnClickListener(this);
		if(fmTime!=null)fmTime.setOnClickListener(this);
		IvMomentBtnPlay.setColorFilter(ThemeUtils.getColorByIndex());
		IvMomentBgPlay.setColorFilter(ThemeUtils.getColorByIndex());
		stopButton.setColorFilter(ThemeUtils.getSubColorByIndex());
		IvMomentBgStop.setColorFilter(ThemeUtils.getSubColorByIndex());
	}
	
	@Override
	public String getDescription() {
		return super.getDescription() + "，type is audio";
	}

	@Override
	public int getPosition() {
		return m_momentItem.getPosition();
	}

	@Override
	public View getItemView() {
		return m_momentItem.getItemView();
	}
	/**
	 * Set to true only by a play click in onClick and cleared at the end of playAudio. If a
	 * permission request is made instead of playing, the flag stays true, so the next playAudio
	 * call still starts playback.
	 */
	private boolean mPressPlayKey = false;
	// item content
	@Override
	public void setItemContent(BaseMoment momentBaseMoment, MomentAdapter adapter) {
		m_momentItem.setItemContent(momentBaseMoment, adapter);
		Moment moment = (Moment) momentBaseMoment;
		m_moment = moment;
		m_baseMoment = momentBaseMoment;
		m_adapter = adapter;
		if (!m_isShow){
			return;
		}
		// A recycled row view may still show the previous moment's download spinner, so it is
		// hidden before rebinding.
		downloadAudioProgressBar.setVisibility(View.GONE);
		for (Attachment attachment : moment.getAttachList()) {
			if (!attachment.getMine().startsWith("audio"))
				continue;

			m_attachment = attachment;
			//if there is local path, then use local path to start play audio.
			if (!TextUtils.isEmpty(attachment.getPathLocal()) && new File(attachment.getPathLocal()).exists()){
				m_audioPath = attachment.getPathLocal();
			}
			//else use remote path to start play audio and at the same time begin to download audio.
			else{
				m_audioPath = attachment.getPath();
				// If storage is unavailable, the method returns after m_attachment is set but
				// before the duration text and the playing-state views are updated.
				if (!SDCardUtil.getExternalStorageCard() || !SDCardUtil.diskSpaceAvailable()) {
					Print.toast(m_context.getString(R.string.STRID_000_051));
					return;
				}
				MomentsManager.getInstance().downloadAttach(m_attachment);
			}

			m_audioDuration = attachment.getDuration();
			m_duration = DateUtil.getStandardTime(m_audioDuration);
			startButton.setText(m_duration);
			timeTextView.setText(m_duration);
			break;
		}
		// A moment without any audio attachment leaves the controls as they are.
		if (m_attachment == null){
			return;
		}
		
		// This row holds the moment the adapter marks as playing. The singleton helper is
		// re-pointed at this row's views so playback progress and time updates land in the row now
		// on screen.
		if (m_moment.getMomentId().equals(m_adapter.getMomentId())){
			MomentsAudioHelper.getInstance().setAudioCallback(this);
			MomentsAudioHelper.getInstance().setAudioPlayerView(m_columnAudioPlayerView);
			MomentsAudioHelper.getInstance().setTimeTextView(timeTextView);
			m_adapter.cacheCurrentPlayingView(this);
			downloadAudioProgressBar.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			rlVideoStop.setVisibility(View.GONE);
			playerRelativeLayout.setVisibility(View.VISIBLE);
			timeTextView.setText(MomentsAudioHelper.getInstance().getCurrentPlayTime());
		}
		else{
			// Every other row shows the idle state with the full duration.
			playerRelativeLayout.setVisibility(View.GONE);
			rlVideoStop.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.VISIBLE);
			timeTextView.setText(m_duration);
			ArrayList<Moment> temp = ((BaseMomentsActivity)m_context).m_clickDownloadingAudioMomentList;
		}
	}
	
	@Override
	public void playAudio() {
		if (!mPressPlayKey) {
			return;
		}
		m_momentItem.playAudio();
		for (Attachment attachment : m_moment.getAttachList()) {
			if (!attachment.getMine().startsWith("audio"))
				continue;
		
			m_attachment = attachment;
			//if there is local path, then use local path to start play audio.
			if (!TextUtils.isEmpty(attachment.getPathLocal()) && new File(attachment.getPathLocal()).exists()){
				m_audioPath = attachment.getPathLocal();
			}
			//else use remote path to start play audio.
			else{
				m_audioPath = attachment.getPath();
			}

			m_audioDuration = attachment.getDuration();
			m_duration = DateUtil.getStandardTime(m_audioDuration);
			startButton.setText(m_duration);
			timeTextView.setText(m_duration);
			break;
		}
		// Playback starts only if m_audioPath is an existing file. A remote path gives no playback
		// and no message.
		startAudio();
		mPressPlayKey = false;
	}
	
	/**
	 * Restores the idle views and clears the adapter's moment id, so no row shows the playing
	 * state when it is bound again.
	 */
	private void stopAudio() {
		rlVideoStop.setVisibility(View.VISIBLE);
		MomentsAudioHelper.getInstance().stopAudio();
		playerRelativeLayout.setVisibility(View.GONE);
		startButton.setVisibility(View.VISIBLE);
		timeTextView.setText(m_duration);
		m_adapter.setMomentId(null);
	}
	
	private void startAudio() {
		if (TextUtils.isEmpty(m_audioPath)){
			Print.w(TAG, "m_audioPath was null.");
			return;
		}
		downloadAudioProgressBar.setVisibility(View.GONE);
		File file = new File(m_audioPath);
		// Remote URLs and missing files fail this check, and the method then returns silently.
		if (file.exists() && file.isFile()) {
			// The previously playing row is reset before this moment claims the adapter's playing
			// id and cached view.
			m_adapter.resetAudioView();
			m_adapter.setMomentId(m_moment.getMomentId());
			m_adapter.cacheCurrentPlayingView(this);
			startButton.setVisibility(View.GONE);
			rlVideoStop.setVisibility(View.GONE);
			playerRelativeLayout.setVisibility(View.VISIBLE);
			timeTextView.setTag(m_moment.getMomentId());
			// Passing this as the callback means the helper's completion reaches
			// setOnCompletionListener below.
			MomentsAudioHelper.getInstance().startAudio(m_audioPath, m_audioDuration, timeTextView, m_columnAudioPlayerView, this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_player_stop:
			stopAudio();
			break;
		case R.id.iv_meoment_btn_play:	
		case R.id.fm_time:
			mPressPlayKey = true;
			MomentPlayStart();
			break;	
		}
	}
	
	private void MomentPlayStart(){
		// A local file is played or a permission is requested. A missing file instead starts a
		// download, which requires external storage and free space.
		File file = new File(m_audioPath);
		if (file.exists()) {
			if (!PermissionUtil.isPermissionGranted(m_context, Manifest.permission.RECORD_AUDIO)) {
				if(m_context instanceof FriendMomentActivity){
					// Activity.requestPermissions exists only from API 23. Below that, this branch
					// requests nothing and does not start playback. The request goes through the
					// activity returned by getParent().
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						((FriendMomentActivity) m_context).getParent().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, READ_PERMISSION_FROM_AUDIO);   
					}
				}else {
					ActivityCompat.requestPermissions((Activity) m_context, new String[]{Manifest.permission.RECORD_AUDIO}, READ_PERMISSION_FROM_AUDIO);
				}
			} else {
				startAudio();
			}
		} else {
			if (SDCardUtil
					.getExternalStorageCard()&&SDCardUtil
					.diskSpaceAvailable()){
				// The spinner's visibility serves as the in-progress marker, so repeated clicks
				// while it shows do not queue duplicate downloads.
				if(downloadAudioProgressBar.getVisibility()!=View.VISIBLE){
					Print.d(TAG, "start download audio attachment!");
					MomentsManager.getInstance().downloadAttach(m_attachment);
					downloadAudioProgressBar.setVisibility(View.VISIBLE);
				}
			}
			else{
				Print.toast(m_context.getString(R.string.STRID_000_051));
			}
		}
		
	}

	@Override
	public void setOnCompletionListener() {
		// Called by MomentsAudioHelper when playback ends, and resets the row just as the stop
		// button does.
		stopAudio();
	}

}
