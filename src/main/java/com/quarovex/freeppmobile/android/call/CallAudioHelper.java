/*
 * Plays the sounds and vibration of a call through one shared MediaPlayer and the system Vibrator:
 * incoming ring, outgoing ringback, hangup, hold music, keypad tone, screenshot sound and spoken
 * hints for failed calls. getInstance creates the single instance on first use. Every play method
 * resets the shared player and loads a new source, so starting one sound cuts off the one before.
 * mCurAudioType records the sound last set up; stopRingBack reads it so it stops only ringback,
 * while stopAudioPlayer stops whatever plays and cancels vibration. Ring choices come from
 * DaemonConfig keys.
 */
package com.quarovex.freeppmobile.android.call;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.IOException;

public class CallAudioHelper{
	
	public static final String TAG = CallAudioHelper.class.getSimpleName();
	
	public static final int EXCLUSIVE_TYPE	= 0;
	public static final int SYSTEM_TYPE		= 1;
	
	//震动动作的次数，（0：循环震动）
	public static final int VIBRATE_REPEATE_WHEN_INCOMING_CALL = 0;
	
	//来电振动模式：等待800毫秒，振动500毫秒
	private static final long[] VIBRATE_PATTERN_INCOMING_CALL = new long[]{800, 500};
	

	/**
	 * Set by getInstance on first use and returned on every later call.
	 */
	private static CallAudioHelper m_instance = null;
	
	//来电时，振动
	private Vibrator m_vibrator = null;
	/**
	 * Shared by every sound; startVoiceHints releases it and swaps in a new instance, so no caller
	 * should keep its own reference.
	 */
	private MediaPlayer m_mediaPlayer = null;
	/**
	 * Sound the shared player was last set up for, or null after stopAudioPlayer; volatile so a
	 * read on another thread sees the latest write. Only stopRingBack reads it.
	 */
	private volatile AudioType mCurAudioType = null;
	
	/**
	 * Reads Freepp.context, so that context must be set before the first getInstance call.
	 */
	private CallAudioHelper(){
		m_vibrator = (Vibrator)Freepp.context.getSystemService(Context.VIBRATOR_SERVICE);
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setScreenOnWhilePlaying(true);
	}
	
	public static CallAudioHelper getInstance(){
		if(null == m_instance){
			m_instance = new CallAudioHelper();
		}
		
		return m_instance;
	}
	
	/**
	 * repeat is the index in the pattern where looping restarts: 0 repeats the whole {800, 500}
	 * pattern until stopVibrate, -1 plays it once.
	 */
	private void startVibrate(long[] pattern, int repeat){
		m_vibrator.vibrate(pattern, repeat);
	}
	
	/**
	 * Plays the pattern once: an 800 ms pause and then 500 ms of vibration, about 1.3 s in all.
	 */
	public void startInCallVibrate(){
		if (null != m_vibrator) {
			m_vibrator.vibrate(VIBRATE_PATTERN_INCOMING_CALL, -1);
		}
	}
	
	/**
	 * Cancels both the looping and the one-shot vibration; stopAudioPlayer calls it.
	 */
	private void stopVibrate(){
		if(null != m_vibrator){
			m_vibrator.cancel();
		}
	}
	
	/**
	 * 开始播放来电铃声和振动
	 *  提示方式（0 按 1 处理）：
	 *  1 铃声 + 震动
	 *  2 铃声
	 *  3 震动
	 *  
	 */
	public void startRingTone(){
		
		AudioManager am = (AudioManager)Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		
		// Values above 3 match none of the checks below, so they give neither ring nor vibration.
		int hintModel = DaemonConfig.getInstance().getInt("key.setting.ring.hint", 1);
		hintModel = hintModel == 0?1:hintModel;
		
		// The phone's ringer mode limits the setting: silent gives nothing, vibrate mode never
		// rings; e.g. hint 2 in vibrate mode gives no alert at all.
		switch ( am.getRingerMode() ) {
		case AudioManager.RINGER_MODE_SILENT: 
			//静音状态不需要处理
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if(1 == hintModel || 3 == hintModel){
				startVibrate(VIBRATE_PATTERN_INCOMING_CALL, VIBRATE_REPEATE_WHEN_INCOMING_CALL);
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			if(1 == hintModel|| 2 == hintModel){
				// playRing resets the player but leaves the vibrator alone, so the vibration
				// started next runs alongside the ring.
				playRing(AudioType.TYPE_RINGTONE);
			}
			if(1 == hintModel || 3 == hintModel){
				startVibrate(VIBRATE_PATTERN_INCOMING_CALL, VIBRATE_REPEATE_WHEN_INCOMING_CALL);
			}		
			break;
		default:
			break;
		}
	}

	/**
	 * Stops other music, then loads the user's ringtone when key.ringtone.type is 1 or the bundled
	 * ringtone otherwise, and loops it on the ring stream until stopAudioPlayer. Load failures are
	 * only logged, so the caller is not told that nothing rings.
	 */
	private void playRing(AudioType audioType){
		
		stopSystemMusicPlayer();
		stopMusicPlayer();
		
		m_mediaPlayer.reset();
		
		int ringtoneType = DaemonConfig.getInstance().getInt("key.ringtone.type", 0);
	
		// Set before loading, so the type is recorded even when loading fails below.
		mCurAudioType = audioType;
		
		if ( 1 == ringtoneType ) {
			Uri notifiToneUri = getRingtoneUri();
			
			try {
				m_mediaPlayer.setDataSource(Freepp.context, notifiToneUri);
				// The stream type is set before prepare, which MediaPlayer needs for it to take
				// effect.
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				m_mediaPlayer.setLooping(true);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
			} catch (IOException e) {
				Print.d(TAG ,"play ringtone IOException:"+e.toString());
			}
		} else {
			AssetFileDescriptor fileDescriptor = Freepp.context.getResources().openRawResourceFd(R.raw.ringtone_duke);
			try {
				m_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
				fileDescriptor.close();
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);				
				m_mediaPlayer.setLooping(true);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
			} catch (IOException e) {
				Print.d(TAG, "play ringtone IOException:"+e.toString());
			}			
		}
	}

	/**
	 * One-shot hangup sound on the voice-call stream, loaded by android.resource URI; unlike
	 * playRing it does not stop other music first. Clearing the completion listener keeps a
	 * listener left by startVoiceHints from firing.
	 */
	public void playHandup() {

		mCurAudioType = AudioType.TYPE_HANGUP;
		m_mediaPlayer.reset();
		m_mediaPlayer.setOnCompletionListener(null);
		try {
			m_mediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.call_hangup));
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			m_mediaPlayer.setLooping(false);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
		} catch (Exception e) {
			Print.w(TAG, "--- play ringback Exception ---", e);
		}
	}
	
	
	/**
	 * Loops the dialing ringback on the voice-call stream until stopRingBack or stopAudioPlayer;
	 * the type is set first so stopRingBack recognises it.
	 */
	public void startRingback() {

		mCurAudioType = AudioType.TYPE_RINGBACK;
		stopSystemMusicPlayer();
		stopMusicPlayer();
		
		AssetFileDescriptor fileDescriptor = Freepp.context.getResources().openRawResourceFd(R.raw.ringback_dialing);
		m_mediaPlayer.reset();
		m_mediaPlayer.setOnCompletionListener(null);
		try {
			m_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			m_mediaPlayer.setLooping(true);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
			fileDescriptor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless ringback was the last sound set up, so after a ring, hint or hangup
	 * sound that sound keeps playing.
	 */
	public void stopRingBack(){
		if(AudioType.TYPE_RINGBACK == mCurAudioType){
			stopAudioPlayer();
		}
	}
	
	/**
	 * Plays the spoken clip for a reject reason once and reports onPlayFinished(type) when it
	 * completes or fails, and at once for null, NORMAL or any unmapped reason, so a caller can
	 * rely on the callback alone. E.g. IN_SYS_CALL and IN_FREEPP_CALL share the on-talking clip.
	 */
	public void startVoiceHints(final RejectReason type, final HintFinishedListener listener){
		if(type == null){
			if (null != listener) {
				listener.onPlayFinished(type);
			}
			return;
		}
		
		int hintId = -1;
		
		switch (type) {
		case NO_ANSWER:
			hintId = R.raw.voice_callee_no_anwser;
			break;
		case REJECT:
			hintId = R.raw.voice_callee_busy;
			break;
		case IN_SYS_CALL:
		case IN_FREEPP_CALL:
			hintId = R.raw.voice_callee_on_talking;
			break;
		case NETWORK:
			hintId = R.raw.voice_no_network;
			break;
		case OFFLINE:
			hintId = R.raw.voice_callee_off_line;
			break;
		case UNFREEPP:
			hintId = R.raw.voice_unfreepp;
			break;
		case CANNOT_CONNECT:
			hintId = R.raw.voice_callee_cannot_connect;
			break;
		case NORMAL:
		default:
			if (null != listener) {
					listener.onPlayFinished(type);
			}
			return;
		}
		AssetFileDescriptor fileDescriptor = Freepp.context.getResources().openRawResourceFd(hintId);
		
		// Releasing and recreating gives a player with no listeners left from earlier sounds; the
		// old instance must not be used again.
		m_mediaPlayer.reset();
		m_mediaPlayer.release();
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setScreenOnWhilePlaying(true);
		mCurAudioType = AudioType.TYPE_HINT;
		
		//防止出现异常或者视频中断只是，提示音被终断并且不会回调
		m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (null != listener) {
					listener.onPlayFinished(type);
				}
			}
		});
			
			
		m_mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (null != listener) {
					listener.onPlayFinished(type);
				}
				return false;
			}
		});
		
		try {
			m_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			m_mediaPlayer.setLooping(false);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
			fileDescriptor.close();
		} catch (Exception e) {
			// Load or start errors are logged to file and still reported to the listener as
			// finished.
			FileLog.log_e(TAG, "startVoiceHints type = " + type, e);
			e.printStackTrace();
			if (null != listener) {
				listener.onPlayFinished(type);
			}
		}
	}
	
	/**
	 * Stops the player only while it plays and does not reset it, which is why each play method
	 * resets before loading; a stop failure is logged and ignored.
	 */
	public void stopAudioPlayer(){
		mCurAudioType = null;
		stopVibrate();
		if(m_mediaPlayer != null && m_mediaPlayer.isPlaying()){
			try {
				m_mediaPlayer.stop();
			} catch (Exception e) {
				Print.d(TAG, "--- stopRinging Exception:" + e.toString());
			}
		}
	}
	
	/**
	 * Broadcasts a stop command on the music service command action; only receivers of that action
	 * react.
	 */
	private void stopSystemMusicPlayer(){
		Intent musicServier = new Intent("com.android.music.musicservicecommand");
		musicServier.putExtra("command", "stop");
		Freepp.context.sendBroadcast(musicServier);
	}
	
	/**
	 * Requests transient audio focus for the voice-call stream with no focus listener, so apps
	 * holding focus are told to pause; nothing in this class abandons that focus.
	 */
	private void stopMusicPlayer(){
		AudioManager am = (AudioManager)Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}
	
	/**
	 * One-shot keypad tone on the DTMF stream; any exception is dropped without logging.
	 */
	public void playDtmfTone() {

		m_mediaPlayer.reset();
		mCurAudioType = AudioType.TYPE_DTMF;
		m_mediaPlayer.setOnCompletionListener(null);
		try {
			m_mediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.dialpad_tone));
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_DTMF);
			m_mediaPlayer.setLooping(false);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
		} catch (Exception e) {
		}
	}
		
	/**
	 * Returns null unless key.ringtone.type is 1. With no stored URI it falls back to the default
	 * notification sound; a stored URI under the external audio media store is used only while
	 * external storage is mounted, read-only included, else the same fallback; any other stored
	 * URI is parsed as is.
	 */
	private Uri getRingtoneUri(){
		DaemonConfig config = DaemonConfig.getInstance();
		Uri notifiToneUri = null;
		int ringtoneType = config.getInt("key.ringtone.type", 0);
		if(1 == ringtoneType){
			String notifiStr = config.getString("key.ringtone.uri", null);
			if (null == notifiStr) {
				notifiToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				if (notifiStr.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						notifiToneUri = Uri.parse(notifiStr);
					} else {
						notifiToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				else {
					notifiToneUri = Uri.parse(notifiStr);
				}
				
			}
		}
		return notifiToneUri;
	}
	
	/**
	 * Tags for the sound on the shared player; only stopRingBack acts on the value.
	 */
	enum AudioType
	{
		TYPE_NOTIFICATION,
		TYPE_RINGTONE,
		TYPE_RINGBACK,
		TYPE_HINT,
		TYPE_DTMF,	
		TYPE_SET_RINGTONE,
		TYPE_HANGUP
	}


	/**
	 * 保持通话
	 */
	public void playHolding() {
		
		// Loops hold music on the voice-call stream until stopped or reset; mCurAudioType is not
		// updated, so it keeps the previous sound's value.
		m_mediaPlayer.reset();
		m_mediaPlayer.setOnCompletionListener(null);
		try {
			m_mediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.backmusic_channel));
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			m_mediaPlayer.setLooping(true);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
		} catch (Exception e) {
			Print.w(TAG, "--- play ringback Exception ---", e);
		}
	}

	/**
	 * Plays the screenshot sound on the voice-call stream through the shared player, cutting off
	 * any loaded sound; mCurAudioType is left unchanged.
	 */
	public void playScreenShot() {

		m_mediaPlayer.reset();
		m_mediaPlayer.setOnCompletionListener(null);
		try {
			m_mediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.screenshot));
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
		} catch (Exception e) {
			Print.w(TAG, "--- play ringback Exception ---", e);
		}
	}

}
