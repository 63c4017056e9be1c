/*
 * Plays every sound this class handles through one shared MediaPlayer, ToneGenerator and Vibrator,
 * all held by an eagerly created singleton: ringtone and notification previews, DTMF key tones,
 * and recorded voice messages. The play methods reset or rebuild the shared player and record what
 * is playing in mCurAudioType. The stop, pause, seek and resume methods check that type, so one
 * caller cannot stop another caller's kind of sound. Voice playback goes through setDataSource,
 * which rebuilds the player and sets mIsInitialized; callers must check that flag before calling
 * start(). When earpiece playback switches the audio mode to in-call, mIsNeedRestAudioMode records
 * it, and setAudioNormal restores the normal mode on completion, error or stop.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.BaseMsg;
import com.elvefen.faces.android.entity.ConvMMSConstant;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.jni.AdpPCMJni;

import java.io.File;
import java.io.IOException;

public class AudioHelper {

	public static final String TAG = AudioHelper.class.getSimpleName();
	/**
	 * The music stream is also the loudspeaker stream that setDataSource uses for voice messages
	 * when earpiece playback is off.
	 */
	public static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	public static final int DIAL_TONE_RELATIVE_VOLUME_60 = 60;
	public static final int DIAL_TONE_RELATIVE_VOLUME_80 = 80;
	public static final int DIAL_TONE_RELATIVE_VOLUME_100 = 100;
	public static final int DIAL_TONE_LENGTH_MS = 200;    
	/**
	 * Each pattern alternates off and on durations in milliseconds, starting with an off delay.
	 * For example, the click pattern waits 0 ms and then vibrates for 30 ms.
	 */
	public static final long[] VIBRATE_PATTERN_INCOMING_CALL = new long[] {800, 500, 800, 500};
	public static final long[] VIBRATE_PATTERN_NEW_MMS = new long[] {200, 200, 200, 200};
	public static final long[] VIBRATE_PATTERN_ON_CLICK = new long[] {0, 30};
	public static final int VIBRATE_REPEATE_NO = -1;
	/**
	 * Repeat index 2 makes the incoming-call pattern loop from its third entry (800 ms off, 500 ms
	 * on) until the vibrator is cancelled.
	 */
	public static final int VIBRATE_REPEATE_WHEN_INCOMING_CALL = 2;
	/**
	 * Both URIs are built when the class loads, from the package name, so the application context
	 * must already be set by then. getNotificationUri returns this entry when the bundled tone is
	 * chosen.
	 */
	public static final Uri[] EXCLUSIVE_NOTIFICATION_URI = new Uri[] {
		Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/2131099654")	
	};
	public static final Uri[] EXCLUSIVE_RINGTONE_URI = new Uri[] {
		Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/2131099658")	
	};


	/**
	 * Within this class only TYPE_SET_RINGTONE and TYPE_VOICE_MSG are ever assigned to
	 * mCurAudioType.
	 */
	enum AudioType {
		TYPE_NOTIFICATION,
		TYPE_RINGTONE,
		TYPE_RINGBACK,
		TYPE_HINT,
		TYPE_DTMF,
		TYPE_VOICE_MSG,		//语音播放
		TYPE_SET_RINGTONE,
		TYPE_HANGUP
	}

	/**the AudioHelper instance.*/
	private static AudioHelper m_instance = new AudioHelper();

	/*get the AudioHelper instance.*/
	public static AudioHelper getInstance(){
		// The instance is created when the class loads, so the constructor's service lookups run
		// at that moment.
		return m_instance;
	}
	/**
	 * Set to true only after setDataSource has prepared a player. A failed prepare or a
	 * media-server-died error sets it back to false.
	 */
	public boolean mIsInitialized = false;

	/**the class uses to vibrate.*/
	private Vibrator m_vibrator = null;

	/**the notification or ringtone  data player.*/
	private MediaPlayer m_mediaPlayer = null;

	/**the ToneGenerator is dtmf tone  manager*/
	private ToneGenerator m_toneGenerator = null;

	private OnStateChangedListener mOnStateChangedListener = null;

	/**
	 * Volatile because the play methods write it and the stop and seek checks read it. A null
	 * value means no tracked sound, and stopAudioPlayer sets it back to null.
	 */
	private volatile AudioType mCurAudioType = null;
	/**
	 * True only while this class itself has switched the mode to MODE_IN_CALL, so setAudioNormal
	 * never resets a mode that was set elsewhere.
	 */
	private boolean mIsNeedRestAudioMode = false;
	private AudioManager mAudioManager;

	/**
	 * The tone generator plays on the music stream at 80 percent of its maximum volume.
	 * setDataSource replaces the player created here.
	 */
	public AudioHelper() {
		m_vibrator = (Vibrator) Freepp.context.getSystemService(Context.VIBRATOR_SERVICE);
		m_toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, DIAL_TONE_RELATIVE_VOLUME_80);
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setScreenOnWhilePlaying(true);// 开启此开关后，play期间保持屏幕亮度
		mAudioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setStateChangedListener(OnStateChangedListener onStateChangedListener){
		mOnStateChangedListener = onStateChangedListener;
	}

	/**
	 * Returns 0 whenever the player is not playing, so a paused voice message also reports
	 * position 0.
	 */
	public int getCurrentPlayPosition() {
		if(null!=m_mediaPlayer && m_mediaPlayer.isPlaying()){
			return m_mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Like the position, the duration reads as 0 unless the player is playing at that moment.
	 */
	public long getDuration() {
		if(null!=m_mediaPlayer && m_mediaPlayer.isPlaying()){
			return m_mediaPlayer.getDuration();
		}
		return 0;
	}
	public boolean isInitialized() {
		return mIsInitialized;
	}

	//Audio media player error code list
	public static final int NO_ERROR = 0;	  	// no error
	public static final int SDCARD_ACCESS_ERROR = 1; // access the SDCard error
	public static final int INTERNAL_ERROR = 2; 	// internal error 
	/**
	 * An empty path leaves both the player and mIsInitialized untouched. Otherwise the old player
	 * is released and a new one is fully configured and prepared synchronously.
	 */
	private void setDataSource(String path) {
		if (!TextUtils.isEmpty(path)){
			try {
				m_mediaPlayer.reset();
				m_mediaPlayer.release();
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setScreenOnWhilePlaying(true);// 开启此开关后，play期间保持屏幕亮度
				// Content URIs need the context form of setDataSource. Any other string is treated
				// as a file path.
				if (path.startsWith("content://")) {
					m_mediaPlayer.setDataSource(Freepp.context, Uri.parse(path));
				} else {
					m_mediaPlayer.setDataSource(path);
				}
				// The stored flag picks the earpiece (voice-call stream) or the loudspeaker (music
				// stream). The stream type must be set before prepare() for it to take effect.
				boolean voicMode=Freepp.getConfig().getBoolean("key.play.voice.mms.in.earphone", false);
				if (voicMode){
					//关闭扬声器
					setVoiceCallMode();
				}else{
					//开启扬声器
					m_mediaPlayer.setAudioStreamType(DIAL_TONE_STREAM_TYPE);
				}
				m_mediaPlayer.prepare();
			} catch (IOException ex) {
				mIsInitialized = false;
				setError(SDCARD_ACCESS_ERROR); //get the SDCard error
				return;
			} catch (IllegalArgumentException ex) {
				setError(INTERNAL_ERROR); //get internal error
				mIsInitialized = false;
				return;
			}

			m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (null != mOnStateChangedListener)
						mOnStateChangedListener.OnCompletion();					
				}
			});

			// Every error first restores the audio mode. Server death swaps in a fresh, unprepared
			// player and returns true, which suppresses the completion callback. Other errors
			// return false, so MediaPlayer then calls the completion listener.
			m_mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					setAudioNormal();
					switch (what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						Print.e("MultiPlayer", "Error: MEDIA_ERROR_SERVER_DIED");
						mIsInitialized = false;
						m_mediaPlayer.release();
						m_mediaPlayer = new MediaPlayer();
						m_mediaPlayer.setWakeMode(Freepp.context,PowerManager.PARTIAL_WAKE_LOCK);
						return true;
					default:
						Print.e("MultiPlayer", "Error: " + what + "," + extra);
						break;
					}
					return false;
				}
			});
			// Reached only when prepare() has succeeded.
			mIsInitialized = true;	
		}
	}

	/*Notifycation the error.*/
	protected void setError(int error) {
		if (null != mOnStateChangedListener)
			mOnStateChangedListener.onError(error);
	}

	/**
	 * set the  vibrator.
	 * pattern - 
	 * VIBRATE_PATTERN_INCOMING_CALL ,VIBRATE_PATTERN_NEW_MMS or VIBRATE_PATTERN_ON_CLICK;
	 * repeat - 	
	 * index into the pattern to repeat from, or -1 for no repeat;
	 *  VIBRATE_REPEATE_NO, VIBRATE_REPEATE_WHEN_INCOMING_CALL
	 * @param pattern   
	 * @param repeat
	 */
	public void startVibrate(long[] pattern, int repeat) {
		// A repeat of -1 vibrates once; a repeat of 2 with the incoming-call pattern loops until
		// stopVibrate.
		m_vibrator.vibrate(pattern, repeat);
	}

	private void stopVibrate() {
		if (m_vibrator != null)
			m_vibrator.cancel();
	}

	// ring source types stored in the config: the bundled tone or a system tone
	public static final int EXCLUSIVE_TYPE = 0 ;
	/**
	 * These values are stored under the ".type" config keys. The play methods test only for
	 * SYSTEM_TYPE, so any other stored value selects the bundled tone.
	 */
	public static final int SYSTEM_TYPE = 1 ;

	/**set play new notification ring or the incoming ring. 
	 * type - 
	 * 0 plays the incoming ring
	 * 1 plays the new notification ring*/
	public void playSetRingtone(int type){
		// Only 0 (ringtone) and 1 (notification) do anything; other values are ignored.
		switch(type){
		case 0:
			playRingOnUiApplication(AudioType.TYPE_SET_RINGTONE);
			break;
		case 1:
			this.playNotificationOnUiApplication(AudioType.TYPE_SET_RINGTONE);
			break;
		default:break;
		}
	}

	/*For play the incoming ring when  ring with setting,launcher ring if the ring can't connect to sdcard.*/
	private void playRingOnUiApplication(AudioType audioType) {
		// reset() returns the player to the idle state, which setDataSource requires even when
		// setDataSource has just rebuilt this player.
		m_mediaPlayer.reset();

		final int REFER_TYPE = Freepp.getConfig().getInt("key.ringtone.type", EXCLUSIVE_TYPE);
		mCurAudioType = audioType;
		if (SYSTEM_TYPE == REFER_TYPE) {//系统来电铃声
			String notifiStr = Freepp.getConfig().getString("key.ringtone.uri", null);
			Uri notifiToneUri = null;
			if (null == notifiStr) {
				notifiToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				// A tone on external media is used only while storage is mounted, read-write or
				// read-only. Otherwise the default notification sound plays instead.
				if (notifiStr.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						notifiToneUri = Uri.parse(notifiStr);
					} else {
						notifiToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
				} else
					notifiToneUri = Uri.parse(notifiStr);
			}
			notifiToneUri.toString();
			try {
				m_mediaPlayer.setDataSource(Freepp.context, notifiToneUri);
				// The ringtone preview plays on the ring stream and loops until stopAudioPlayer or
				// stopSetRingtone stops it.
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				m_mediaPlayer.setLooping(true);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
			} catch (IOException ex) {
				Print.d(TAG, "play ringtone IOException:" + ex.toString());
			}			
		} else {//自带的 固定铃声
			// A raw resource is addressed by its descriptor, start offset and length. The
			// descriptor is closed once setDataSource has returned.
			AssetFileDescriptor afd = Freepp.context.getResources().openRawResourceFd(R.raw.ringtone_duke);
			try {
				m_mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(),
						afd.getLength());
				afd.close();
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				m_mediaPlayer.setLooping(true);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
			} catch (IOException ex) {
				Print.d(TAG, "play ringtone IOException:" + ex.toString());
			}
		}
	}
	/*For play the new notification ring when  ring with setting,launcher ring if the ring can not connect to sdcard.*/
	private void playNotificationOnUiApplication(AudioType audioType) {
		// Follows the same steps as playRingOnUiApplication but reads the notification keys, plays
		// only once, and, in the system branch, catches every exception rather than only
		// IOException.
		m_mediaPlayer.reset();

		final int REFER_TYPE = Freepp.getConfig().getInt("key.mms.notification.type", EXCLUSIVE_TYPE);
		mCurAudioType = audioType;
		if (SYSTEM_TYPE == REFER_TYPE) {//系统通知音
			String notifiStr = Freepp.getConfig().getString("key.mms.notification.uri", null);
			Uri notifiToneUri = null;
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
				} else
					notifiToneUri = Uri.parse(notifiStr);
			}
			notifiToneUri.toString();
			try {
				m_mediaPlayer.setDataSource(Freepp.context, notifiToneUri);
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				m_mediaPlayer.setLooping(false);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
			} catch (Exception ex) {
				Print.i(TAG, "--- play ringback Exception ---");
				ex.printStackTrace();
			} 
			return;
		} else {
			AssetFileDescriptor afd = Freepp.context.getResources().openRawResourceFd(R.raw.n_shuilian);
			try {
				m_mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(),
						afd.getLength());
				afd.close();
				Print.i("-Player- FreePP 专属铃声", "--Path:" + afd);
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				m_mediaPlayer.setLooping(false);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
			} catch (IOException ex) {
				Print.d(TAG, "play ringtone IOException:" + ex.toString());
			}		
		}
	}

	/** 
	 * toneType - The DTMF tone, one of the DTMF_ constants 
	 * such as ToneGenerator.TONE_DTMF_0
	 * */
	public void startTone(int toneType) {
		// Key tones sound only in the normal ringer mode; silent and vibrate modes play nothing.
		// Each tone lasts DIAL_TONE_LENGTH_MS (200 ms).
		AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			m_toneGenerator.startTone(toneType, DIAL_TONE_LENGTH_MS);
		}
	}

	/*Stop the play and vibrate.*/
	public void stopAudioPlayer() {
		// The type is cleared and the vibration cancelled even when nothing is playing. The serial
		// number is cleared only if a playing player stopped without an exception, so a paused
		// voice message keeps it.
		mCurAudioType = null;
		stopVibrate();
		if (null != m_mediaPlayer && m_mediaPlayer.isPlaying()) {
			try {
				m_mediaPlayer.stop();
				mPlayingMmsSerialNum = null;
			} catch (Exception ex) {
				Print.d(TAG, "--- stopRinging Exception:" + ex.toString());
			}
		}
		// Restores the audio mode whether or not a sound was stopped.
		setAudioNormal();
	}

	public void stopSetRingtone(){
		// Stops the player only if the ringtone preview is the tracked sound, so a voice message
		// keeps playing.
		if(AudioType.TYPE_SET_RINGTONE == mCurAudioType){
			stopAudioPlayer();
		}
	}

	public void stopVoiceMessage(){
		if(mCurAudioType == AudioType.TYPE_VOICE_MSG){
			stopAudioPlayer();
		}
	}

	/**
	 * Unlike setAudioNormal, this resets the mode unconditionally, also turns the speakerphone
	 * off, and leaves mIsNeedRestAudioMode unchanged.
	 */
	public void setModeToNormal(){
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setSpeakerphoneOn(false);
	}
	private void setAudioNormal() {
		if (mIsNeedRestAudioMode) {
			mIsNeedRestAudioMode = false;
			Print.w(TAG, "setAudioNormal");
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
	/**
	 * The voice-call stream is always applied. The mode is switched only if DeviceUtil reports
	 * that this stream is not supported and the mode is not already MODE_IN_CALL.
	 */
	private void setVoiceCallMode() {
		m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		if (!DeviceUtil.isSupportStreamVoiceCall() && AudioManager.MODE_IN_CALL != mAudioManager.getMode()) {
			mIsNeedRestAudioMode = true;
			Print.w(TAG, "SetAudioManager AudioManager.MODE_IN_CALL");
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

	/**
	 * This class calls only OnCompletion and onError; onStateChanged is never called here.
	 */
	public interface OnStateChangedListener{
		void OnCompletion();
		void onStateChanged(int visibility);
		void onError(int code);
	}
	
	public static Uri getNotificationUri() {
		return getNotificationUri(null);
	}

	/** The sound chosen for the given profile ("key.mms.notification.*_" + profileId); null: the shared keys. */
	public static Uri getNotificationUri(String profileId) {
		// For example, profileId "7" reads "key.mms.notification.type_7" and
		// "key.mms.notification.uri_7", while null reads the keys without a suffix.
		final String suffix = profileId == null ? "" : "_" + profileId;
		Uri notifiUri = null;
		// 1 is SYSTEM_TYPE. The default 0 picks the bundled notification tone.
		final int type = Freepp.getConfig().getInt("key.mms.notification.type" + suffix, 0);
		if (1 == type) {
			String notifiStr = Freepp.getConfig().getString("key.mms.notification.uri" + suffix, null);
			if (null == notifiStr) {				
				notifiUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				if (notifiStr.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						notifiUri =Uri.parse(notifiStr);
					} else {
						notifiUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
				} else {
					notifiUri = Uri.parse(notifiStr);
				}
			}
		} else {	
			// If reading the uri key throws, the entry is removed and rewritten as "0". The value
			// read is not used either way, and the bundled URI is returned.
			try {
				Freepp.getConfig().getString("key.mms.notification.uri" + suffix, "0");
			} catch (Exception e) {
				e.printStackTrace();
				Freepp.getConfig().remove("key.mms.notification.uri" + suffix);
				Freepp.getConfig().put("key.mms.notification.uri" + suffix, "0");
			}
			notifiUri = EXCLUSIVE_NOTIFICATION_URI[0];
		}
		return notifiUri;
	}

	private String mPlayingMmsSerialNum;

	public void playMsgOfVoice(BaseMsg msgObj) {
		// Returns silently if the file path, serial number or name is empty, or if the file does
		// not exist.
		if(TextUtils.isEmpty(msgObj.filePath) || TextUtils.isEmpty(msgObj.msgSerialNum) ||TextUtils.isEmpty(msgObj.fileName)
				||!(new File(msgObj.filePath)).exists()){
			Print.i(TAG, "file is null or file not exist.");
			return;
		}
		String filename = msgObj.fileName;
		// Takes the text after the last dot. For "a.b.wav" this gives "wav"; a name with no dot
		// gives index -1 + 1 = 0, so the whole name is used.
		String fileKind = filename.substring(filename.lastIndexOf(".")+1);
		String filePath = msgObj.filePath;
		if("wav".equalsIgnoreCase(fileKind)){
			// A WAV recording is converted once to a ".faa" file under AUDIO_PATH, named by the
			// message's serial number, and later plays reuse that file.
			String newFilepath = ConvMMSConstant.AUDIO_PATH + msgObj.msgSerialNum + ".faa";
			if (!(new File(newFilepath).exists())) {
				AdpPCMJni.adpPcm2Wav(msgObj.filePath, newFilepath);
			}else{
				Print.i(TAG, "convers OK! filepath="+newFilepath);
			}
			filePath = newFilepath;
		}
		// While any sound is playing, whatever its type, the call does nothing; it neither queues
		// the message nor stops the current sound.
		if(!isPlaying()){
			mCurAudioType = AudioType.TYPE_VOICE_MSG;
			mPlayingMmsSerialNum = msgObj.msgSerialNum;
			// A WAV message plays its converted ".faa" file.
			setDataSource(filePath);
			// The path here is non-empty, so mIsInitialized reflects this attempt. On failure the
			// serial number is cleared and the mode restored.
			if (!mIsInitialized) {
				mPlayingMmsSerialNum = null;
				setAudioNormal();
				return;
			}
			m_mediaPlayer.start();

			// This replaces the completion listener that setDataSource installed, so the state
			// listener's OnCompletion is not called for this playback.
			m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					Print.d(TAG, "setOnCompletionListener");
					// extra delay on the 5860A model before resetting the audio mode
					String device = SystemInfo.getDeviceModel();
					// For one device model, the callback thread sleeps 3 seconds before the audio
					// mode is restored.
					if("5860A".equalsIgnoreCase(device)){
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();					
						}
					}
					setAudioNormal();
					mPlayingMmsSerialNum = null;
				}
			});
		}
	}

	/**
	 * The same for a voice message of the chat rows (BaseMessage): it plays the message's file here
	 * (fetched or recorded), whose name also gives its kind.
	 */
	public void playMsgOfVoice(BaseMessage message) {
		// The local file path serves as both name and path, so the ".wav" check in the other
		// overload reads its extension from the path.
		BaseMsg msgObj = new BaseMsg();
		msgObj.msgSerialNum = message.getMsgSerialNum();
		msgObj.fileName = message.getFileLocal();
		msgObj.filePath = message.getFileLocal();
		playMsgOfVoice(msgObj);
	}

	/**
	 * Plays the recording of a scheduled mass message (GroupAssistantActivity); its row id stands
	 * for the serial number while it plays.
	 */
	public void playMsgOfVoice(String path, MassDaobean mass) {
		// Unlike the BaseMsg overload, this one does no WAV conversion; the file at path is played
		// as it is.
		if (TextUtils.isEmpty(path) || !(new File(path)).exists()) {
			Print.i(TAG, "file is null or file not exist.");
			return;
		}
		if (!isPlaying()) {
			mCurAudioType = AudioType.TYPE_VOICE_MSG;
			// The row id, as a string, stands in for the serial number while it plays, so
			// getPlayingMmsSerialNum can match the row.
			mPlayingMmsSerialNum = String.valueOf(mass.getId());
			setDataSource(path);
			if (!mIsInitialized) {
				mPlayingMmsSerialNum = null;
				setAudioNormal();
				return;
			}
			m_mediaPlayer.start();
			m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					setAudioNormal();
					mPlayingMmsSerialNum = null;
				}
			});
		}
	}

	/** Pauses the voice message playing now (the chat row's seek bar is being dragged). */
	public void setPause() {
		// Pausing keeps mCurAudioType set, which lets setSeek and setStart act on the paused
		// message.
		if (mCurAudioType == AudioType.TYPE_VOICE_MSG && m_mediaPlayer.isPlaying()) {
			m_mediaPlayer.pause();
		}
	}

	/** Moves the voice message to this position (ms). */
	public void setSeek(int position) {
		// Seeking also works while paused, as long as the current player was prepared.
		if (mCurAudioType == AudioType.TYPE_VOICE_MSG && mIsInitialized) {
			m_mediaPlayer.seekTo(position);
		}
	}

	/** Goes on with the paused voice message. */
	public void setStart() {
		if (mCurAudioType == AudioType.TYPE_VOICE_MSG && mIsInitialized && !m_mediaPlayer.isPlaying()) {
			m_mediaPlayer.start();
		}
	}

	/**
	 * Null when no voice message is tracked, or after one completes, fails to start or is stopped
	 * while playing.
	 */
	public String getPlayingMmsSerialNum(){
		return mPlayingMmsSerialNum;
	}

	/*是否开启扬声器.*/
	public boolean isSpeakerphoneOn() {
		// Reads the system speakerphone state, not the stream the player is using.
		AudioManager audioManager = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isSpeakerphoneOn();
	}

	public boolean isPlaying() {
		// Reports the shared player, so it is true for a ringtone preview as well as for a voice
		// message.
		return m_mediaPlayer.isPlaying();
	}

}
