/*
 * All state is static: one lazily made MediaPlayer and an isPause flag. playSound makes or resets
 * the player and starts the file. resume acts only through isPause, so it restarts only what pause
 * stopped. After release, the next playSound builds a new player.
 */
package com.elvefen.faces.android.ui.mms.mass;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.elvefen.faces.android.utility.Print;

import java.io.IOException;

/**
 * The one player of the mass-message screens: a receipt row plays its voice file through it, and
 * GroupAssistantActivity pauses it when it leaves the screen, resumes it when it comes back and
 * releases it when it closes.
 */
public class MediaManager {
    private static final String TAG = MediaManager.class.getSimpleName();

    private static MediaPlayer mMediaPlayer;
    /** True while a pause() of this class holds a started player. */
    private static boolean isPause;

    /**
     * Plays the file at the path from its start; a sound still playing is stopped first. The
     * listener hears when the file has played to its end.
     */
    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Print.e(TAG, "Error: " + what + "," + extra);
                    // Puts the player back to idle so the next playSound can set a source;
                    // returning false lets MediaPlayer go on to call the completion listener.
                    mMediaPlayer.reset();
                    return false;
                }
            });
        } else {
            // setDataSource works only from the idle state, so a reused player is reset first;
            // this also stops any sound still playing.
            mMediaPlayer.reset();
        }
        // A pause of the previous sound no longer applies to the new one.
        isPause = false;
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            // prepare blocks until the file is ready; a bad path or format goes to the catch, and
            // nothing plays.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // The error is only logged, so the listener hears nothing about this file.
            Print.e(TAG, "playSound " + filePath + ": " + e.getMessage());
        }
    }

    /** Pauses the sound that is playing, if any. */
    public static void pause() {
        // When nothing is playing, isPause stays as it was, so a resume after a finished sound
        // does nothing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    /** Goes on with a sound that pause() stopped. */
    public static void resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer.start();
            isPause = false;
        }
    }

    /** Frees the player; the next playSound makes a new one. */
    public static void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        isPause = false;
    }
}
