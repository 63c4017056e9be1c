/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor, not served here), whose
 * device library runs ffmpeg-style commands with the hardware codecs. There is no codec here:
 * MediaInfo reads a clip's size, duration and bit rate with the platform's
 * MediaMetadataRetriever; prepare() is false when the file cannot be read as a video.
 */
package com.lansosdk.videoeditor;

import android.media.MediaMetadataRetriever;

public class MediaInfo {
    private final String mPath;
    private int mWidth;
    private int mHeight;
    private long mDurationMs;
    private int mBitRate;

    public MediaInfo(String path) {
        this.mPath = path;
    }

    public boolean prepare() {
        if (!LanSongFileUtil.fileExist(mPath)) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mPath);
            mWidth = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mHeight = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mDurationMs = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mBitRate = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            return mWidth > 0 && mHeight > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public int getBitRate() {
        return mBitRate;
    }
}
