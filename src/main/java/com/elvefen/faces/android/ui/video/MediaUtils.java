/*
 * getImageForVideo runs firstFrame on a thread named "video-image" and posts the resulting file to
 * the listener on the main looper. firstFrame reads the frame at time 0 through
 * MediaMetadataRetriever and compresses it to a file next to the video. Its finally block releases
 * the retriever on every path.
 */
package com.elvefen.faces.android.ui.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the still picture shown for a recorded video: the first frame, saved as a JPEG beside the
 * video (same name, .jpg), handed back on the main thread. Nothing is handed back when the video
 * has no frame to read.
 */
public class MediaUtils {

    public interface OnLoadVideoImageListener {
        void onLoadImage(File file);
    }

    public static void getImageForVideo(final String videoPath, final OnLoadVideoImageListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File image = firstFrame(videoPath);
                // With a null listener the frame is still read and the JPEG still written; only
                // the post is skipped.
                if (image != null && listener != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadImage(image);
                        }
                    });
                }
            }
        }, "video-image").start();
    }

    private static File firstFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            // The extension is cut at the last dot: "/a/b.mp4" becomes "/a/b.jpg". A path with no
            // dot, or whose only dot is at index 0, simply gains ".jpg".
            int dot = videoPath.lastIndexOf('.');
            File image = new File((dot > 0 ? videoPath.substring(0, dot) : videoPath) + ".jpg");
            FileOutputStream out = new FileOutputStream(image);
            try {
                // JPEG at quality 90 of 100; FileOutputStream overwrites any existing file of that
                // name.
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return image;
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                // release is wrapped so that its own failure cannot replace the result already
                // being returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
