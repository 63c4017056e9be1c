/*
 * Plays a raw resource once on the ringtone audio stream through one shared MediaPlayer.
 * getInstance creates the shared object on first use. It also builds a new player when
 * stopMediaPlayer has released the old one and set it to null. Callers therefore get the object
 * from getInstance before each playMusicforCamtalk call.
 */
package com.elvefen.faces.android.ui.device;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.io.IOException;

public class CamtalkDeviceMediaPlayer {
	private static CamtalkDeviceMediaPlayer m_instance;
	public static final String TAG = CamtalkDeviceMediaPlayer.class.getSimpleName();
	private MediaPlayer m_mediaPlayer = null;
	
	public CamtalkDeviceMediaPlayer(){
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setScreenOnWhilePlaying(true);
	}

	public static CamtalkDeviceMediaPlayer getInstance() {
		if (m_instance == null){
			m_instance = new CamtalkDeviceMediaPlayer();
		}
		// A released player is replaced here, so stop then getInstance then play works again.
		if (m_instance.m_mediaPlayer == null){
			m_instance.m_mediaPlayer = new MediaPlayer();
		}
		return m_instance;
	}
	
	public void playMusicforCamtalk(int resourceID){
		// reset returns the player to the idle state, so setDataSource is accepted even after an
		// earlier playback. If setup throws IOException, the error is logged and nothing plays.
		m_mediaPlayer.reset();
		AssetFileDescriptor afd = Freepp.context.getResources().openRawResourceFd(resourceID);
		try {
			m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			m_mediaPlayer.setLooping(false);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
		} catch (IOException e) {
			Print.e(TAG, "play ringtone IOException:" + e.toString());
		}
	}
	
	public void stopMediaPlayer(){
		if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()){
			m_mediaPlayer.stop();
		}
		if (m_mediaPlayer != null){
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}
	}
}
