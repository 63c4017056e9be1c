/*
 * Drives call-related sounds and vibration through one shared MediaPlayer and the system Vibrator,
 * both created once in the lazily built singleton. Every play method resets the player before
 * loading a new raw resource or URI, so a new sound replaces whatever was playing. The
 * incoming-ring path first combines per-callee config keys, the auto-reply profile and the device
 * ringer mode to choose between ringing, vibrating, both or neither. mCurAudioType records which
 * sound was last started, which lets stopRingBack stop only ringback, and stopAudioPlayer clears
 * it together with any vibration. Speakerphone and volume calls pass straight through to
 * AudioManager.
 */
package com.elvefen.faces.android.call;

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

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.io.IOException;

public class CallAudioHelper {

	public static final String TAG = CallAudioHelper.class.getSimpleName();

	public static final int EXCLUSIVE_TYPE = 0;
	public static final int SYSTEM_TYPE = 1;

	public static final int VIBRATE_REPEATE_WHEN_INCOMING_CALL = 0;

	/**
	 * 振铃方式不要改动，此数值由平台决定
	 */
	private static final long[] VIBRATE_PATTERN_INCOMING_CALL = new long[] { 800, 500 };

	/**
	 * Which sound the shared player was last asked to start; only TYPE_RINGTONE, TYPE_RINGBACK,
	 * TYPE_DTMF and TYPE_HANGUP are assigned in this class.
	 */
	enum AudioType {
		TYPE_NOTIFICATION, TYPE_RINGTONE, TYPE_RINGBACK, TYPE_HINT, TYPE_DTMF, TYPE_SET_RINGTONE, TYPE_HANGUP
	}

	private static CallAudioHelper mInstance = null;

	private Vibrator mVibrator = null;
	private MediaPlayer mMediaPlayer = null;

	/**
	 * Volatile so that a value written on one thread is seen by another thread calling
	 * stopRingBack or stopAudioPlayer; it is null at start and after stopAudioPlayer.
	 */
	private volatile AudioType mCurAudioType = null;

	/**
	 * Creates the instance on the first call and returns the same object afterwards, so every
	 * caller shares one player and one vibrator.
	 */
	public static CallAudioHelper getInstance() {
		if (mInstance == null) {
			mInstance = new CallAudioHelper();
		}

		return mInstance;
	}

	/**
	 * The MediaPlayer made here is never replaced; each play method calls reset() on it first, so
	 * it can take a new data source whatever state the last sound left it in.
	 */
	private CallAudioHelper() {
		mVibrator = (Vibrator) Freepp.context.getSystemService(Context.VIBRATOR_SERVICE);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setScreenOnWhilePlaying(true);
	}

	/**
	 * A repeat index of 0 loops the whole pattern until stopVibrate cancels it; -1 would play it
	 * only once.
	 */
	private void startVibrate(long[] pattern, int repeat_index) {
		mVibrator.vibrate(pattern, repeat_index);
	}

	/**
	 * Plays the pattern a single time, which in Vibrator's pattern format is an 800 ms pause
	 * followed by 500 ms of vibration, with no looping.
	 */
	public void startInCallVibrate() {
		if (mVibrator != null) {
			mVibrator.vibrate(VIBRATE_PATTERN_INCOMING_CALL, -1);// no repeat
		}
	}

	private void stopVibrate() {
		if (mVibrator != null) {
			mVibrator.cancel();
		}
	}

	/**
	 * Reads the callee's ring setting, defaulting to 1, and treats 0 as 1; the checks below show
	 * that 1 means ring and vibrate, 2 ring only and 3 vibrate only.
	 */
	public void startRingTone() {
		AudioManager audioMng = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);

		// 获取振铃设置
		int mRingVibrateType = Freepp.getConfig().getInt("key.setting.ring.hint_" + CurrentCall.getCalleeRawNumber(), 1);
		if (mRingVibrateType == 0) {
			mRingVibrateType = 1;
		}

		// 自动回复时，既不响铃也不振动
		AiBotProfile profile = AiBotProfileManager.getInstance().getAiBotProfile();
		// When auto-reply is on and covers this call type (type 2 with the video flag, type 1 with
		// the voip flag), the setting becomes 4, which matches none of the cases below, so the
		// call neither rings nor vibrates.
		if (profile != null && profile.isIsAutoReply()) {
			int callType = CurrentCall.getCallType();

			if (callType == 2 && profile.getReplyScene().isReceivevideo()) {
				mRingVibrateType = 4;
			} else if (callType == 1 && profile.getReplyScene().isReceivevoip()) {
				mRingVibrateType = 4;
			}
		}

		Print.d(TAG, "audio mode === " + audioMng.getRingerMode());

		// The device ringer mode overrides the setting: silent stops everything, vibrate mode can
		// only vibrate, and only normal mode may play the ringtone. Example: setting 2 in vibrate
		// mode gives neither sound nor vibration.
		switch (audioMng.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				/** 静音状态，关闭振铃／振动 **/
				stopVibrate();
				stopAudioPlayer();
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				/** 振动免打扰，根据设置进行振动 **/
				if (1 == mRingVibrateType || 3 == mRingVibrateType) {
					// A repeat index of 0 keeps the 800/500 ms pattern cycling for as long as the
					// call rings.
					startVibrate(VIBRATE_PATTERN_INCOMING_CALL, 0);
				}
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				/** 不打扰，根据设置进行振铃／振动 **/

				// 播放铃音
				if (1 == mRingVibrateType || 2 == mRingVibrateType) {
					playRing(AudioType.TYPE_RINGTONE);
				}

				// 开启震动
				if (1 == mRingVibrateType || 3 == mRingVibrateType) {
					startVibrate(VIBRATE_PATTERN_INCOMING_CALL, 0);
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Broadcasts the music stop command and requests transient audio focus before it loads a
	 * sound. It then picks the source from the callee's ringtone type: 1 loads the URI from
	 * getRingtoneUri, and any other value loads the bundled incoming resource. Both sources loop
	 * on the ring stream. Only IOException is caught and logged, so a bad source leaves the player
	 * unstarted.
	 */
	private void playRing(AudioType playType) {
		stopSystemMusicPlayer();
		stopMusicPlayer();

		// 重置
		mMediaPlayer.reset();

		int mRingtoneType = Freepp.getConfig().getInt("key.ringtone.type_" + CurrentCall.getCalleeRawNumber(), 0);

		// Recorded before the source is loaded, so the type is set even if opening the source
		// fails.
		mCurAudioType = playType;

		if (1 == mRingtoneType) {
			Uri uri = getRingtoneUri();

			try {
				mMediaPlayer.setDataSource(Freepp.context, uri);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IOException e) {
				Print.d(TAG, "play ringtone IOException:" + e.toString());
			}
		} else {
			// The descriptor covers only the raw resource's slice of the package file, which is
			// why the offset and length are passed to setDataSource.
			AssetFileDescriptor fd = Freepp.context.getResources().openRawResourceFd(R.raw.incoming);
			try {
				mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IOException e) {
				Print.d(TAG, "play ringtone IOException:" + e.toString());
			}
		}
	}

	/**
	 * Plays the hang-up sound once on the voice-call stream; unlike playRing, it neither stops
	 * other music nor requests audio focus, and any exception is only logged.
	 */
	public void playHandup() {
		mCurAudioType = AudioType.TYPE_HANGUP;

		mMediaPlayer.reset();
		mMediaPlayer.setOnCompletionListener(null);
		try {
			mMediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.hangup));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Print.w(TAG, "--- play hangup Exception ---", e);
		}
	}

	/**
	 * Loops the bundled ringback sound on the voice-call stream after stopping other music. It
	 * keeps playing until stopRingBack or stopAudioPlayer runs, or until another play method
	 * resets the player.
	 */
	public void startRingback() {
		// Set before the player is touched, so stopRingBack recognises this sound as ringback even
		// while it is still loading.
		mCurAudioType = AudioType.TYPE_RINGBACK;
		stopSystemMusicPlayer();
		stopMusicPlayer();

		AssetFileDescriptor fd = Freepp.context.getResources().openRawResourceFd(R.raw.ringback);

		mMediaPlayer.reset();
		mMediaPlayer.setOnCompletionListener(null);
		try {
			mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			fd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only while the last recorded sound is ringback, so a call made after a ringtone or
	 * hang-up sound has replaced ringback leaves that sound playing.
	 */
	public void stopRingBack() {
		if (AudioType.TYPE_RINGBACK == mCurAudioType) {
			stopAudioPlayer();
		}
	}

	/**
	 * Always clears the recorded type and cancels vibration, but stops the player only if it is
	 * playing; it neither resets nor releases the player and leaves that to the next play method.
	 */
	public void stopAudioPlayer() {
		mCurAudioType = null;
		stopVibrate();

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
				Print.d(TAG, "--- stopRinging Exception:" + e.toString());
			}
		}
	}

	private void stopSystemMusicPlayer() {
		// Broadcasts a stop command to music players that listen for this action; nothing waits
		// for a reply.
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "stop");
		Freepp.context.sendBroadcast(intent);
	}

	private void stopMusicPlayer() {
		AudioManager am = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		// Requests transient audio focus on the voice-call stream with no listener, so other apps
		// holding focus are told they have lost it for a while.
		am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	/**
	 * Plays the dialer sound once on the DTMF stream, replacing any sound in progress, including a
	 * ringtone or ringback.
	 */
	public void playDtmfTone() {
		mMediaPlayer.reset();
		mCurAudioType = AudioType.TYPE_DTMF;
		mMediaPlayer.setOnCompletionListener(null);
		try {
			mMediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.dialer));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_DTMF);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null unless the callee's ringtone type is 1. With type 1, a missing stored URI gives
	 * the default notification sound. A URI under external media storage is used only while
	 * storage is mounted, with read-only counting as mounted, and otherwise the default
	 * notification sound is used. Any other URI is parsed as stored.
	 */
	private Uri getRingtoneUri() {
		Config mConfig = Freepp.getConfig();
		Uri mRingtoneUri = null;
		int mRingtoneType = mConfig.getInt("key.ringtone.type_" + CurrentCall.getCalleeRawNumber(), 0);

		if (1 == mRingtoneType) {
			String uri = mConfig.getString("key.ringtone.uri_" + CurrentCall.getCalleeRawNumber(), null);
			if (uri == null) {
				mRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				if (uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
					// 媒体库里有此音乐文件
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
						mRingtoneUri = Uri.parse(uri);
					} else {
						mRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
				} else {
					// 媒体库里没有此音乐文件（自带铃声）
					mRingtoneUri = Uri.parse(uri);
				}
			}
		}
		return mRingtoneUri;
	}

	/**
	 * Loops the holding sound on the voice-call stream and leaves mCurAudioType unchanged, so
	 * stopRingBack still acts on whichever type was last recorded.
	 */
	public void playHolding() {
		mMediaPlayer.reset();
		mMediaPlayer.setOnCompletionListener(null);
		try {
			mMediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.holding));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Print.w(TAG, "--- play holding Exception ---", e);
		}
	}

	/**
	 * Plays the screen-shot sound once, since a reset player does not loop; like playHolding, it
	 * leaves mCurAudioType unchanged.
	 */
	public void playScreenShot() {
		mMediaPlayer.reset();
		mMediaPlayer.setOnCompletionListener(null);
		try {
			mMediaPlayer.setDataSource(Freepp.context, Uri.parse("android.resource://" + Freepp.context.getPackageName() + "/" + R.raw.screen_shot));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Print.w(TAG, "--- play screen shot Exception ---", e);
		}
	}

	/**
	 * Each audio wrapper below fetches AudioManager afresh and passes its arguments straight
	 * through.
	 */
	public boolean isSpeakerphoneOn() {
		AudioManager am = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		return am.isSpeakerphoneOn();
	}

	public void setSpeakerphoneOn(boolean on) {
		AudioManager m = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		m.setSpeakerphoneOn(on);
	}

	public void adjustStreamVolume(int streamType, int direction, int flags) {
		AudioManager m = (AudioManager) Freepp.context.getSystemService(Context.AUDIO_SERVICE);
		m.adjustStreamVolume(streamType, direction, flags);
	}
}
