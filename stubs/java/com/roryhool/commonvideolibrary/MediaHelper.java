/*
 * Stand-in for roryhool's commonvideolibrary (not served here): the video facts the app asks
 * about a clip (duration, size, bit rate, orientation, a frame), read with the platform's
 * MediaMetadataRetriever. Where the clip cannot be read the numbers are 0 and the frame null.
 */
package com.roryhool.commonvideolibrary;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class MediaHelper {

    private MediaHelper() {
    }

    private interface Read<T> {
        T from(MediaMetadataRetriever retriever);
    }

    private static <T> T read(Uri uri, T fallback, Read<T> read) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            T value = read.from(retriever);
            return value == null ? fallback : value;
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int intKey(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Duration in milliseconds. */
    public static long GetDuration(final Uri uri) {
        return read(uri, 0L, r -> (long) intKey(r, MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    public static int GetWidth(Uri uri) {
        return read(uri, 0, r -> intKey(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
    }

    public static int GetHeight(Uri uri) {
        return read(uri, 0, r -> intKey(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    }

    public static int GetBitRate(Uri uri) {
        return read(uri, 0, r -> intKey(r, MediaMetadataRetriever.METADATA_KEY_BITRATE));
    }

    public static int GetRotation(Uri uri) {
        return read(uri, 0, r -> intKey(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    }

    /** Width and height as stored in the file's metadata. */
    public static Point GetMediaMetadataSize(Uri uri) {
        return new Point(GetWidth(uri), GetHeight(uri));
    }

    /** True when the clip is shown turned by 90 or 270 degrees. */
    public static boolean isVideoVertical(Uri uri) {
        int rotation = GetRotation(uri);
        return rotation == 90 || rotation == 270;
    }

    /**
     * 0 when the short side is under 540 pixels, 1 under 720, 2 for 720 and more.
     */
    public static int AnalyzeResolutionType(Uri uri) {
        int shortSide = Math.min(GetWidth(uri), GetHeight(uri));
        if (shortSide >= 720) {
            return 2;
        }
        return shortSide >= 540 ? 1 : 0;
    }

    /** The frame at timeUs microseconds, or null. */
    public static Bitmap getFrameAtTime(Uri uri, long timeUs) {
        return read(uri, null, r -> r.getFrameAtTime(timeUs));
    }
}
