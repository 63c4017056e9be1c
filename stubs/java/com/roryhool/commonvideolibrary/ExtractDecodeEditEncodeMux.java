/*
 * Stand-in for roryhool's commonvideolibrary (not served here); see MediaHelper. The device
 * library re-encodes a clip to a smaller size with the hardware codecs. There are no codecs here:
 * this stand-in writes the clip to the destination as it is (no re-encoding) on a worker thread,
 * reports its progress in bytes and then success, or an error code when the clip cannot be copied.
 */
package com.roryhool.commonvideolibrary;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExtractDecodeEditEncodeMux {

    public static final int ERROR_IO = -1;
    public static final int ERROR_STOPPED = -2;

    public interface ReSamplerCallback {
        void OnSuccess(Uri videoUri);

        void OnError(int errorCode);

        void OnReportProgress(long progress);
    }

    private final String mId;
    private final int mWidth;
    private final int mHeight;
    private final SamplerClip mClip;
    private final Uri mDestination;
    private final ReSamplerCallback mCallback;
    private volatile boolean mStopped;
    private Thread mThread;

    public ExtractDecodeEditEncodeMux(String id, int width, int height, SamplerClip clip, Uri destination, ReSamplerCallback callback) {
        this.mId = id;
        // Width and height are stored but never used, so the copy keeps the clip's own size,
        // whereas the library scales the clip to them while re-encoding.
        this.mWidth = width;
        this.mHeight = height;
        this.mClip = clip;
        this.mDestination = destination;
        this.mCallback = callback;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(this::run, "resample-" + mId);
        mThread.start();
    }

    public void stop() {
        mStopped = true;
    }

    private void run() {
        File source = new File(mClip.getUri().getPath());
        File target = new File(mDestination.getPath());
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long copied = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (mStopped) {
                    mCallback.OnError(ERROR_STOPPED);
                    return;
                }
                out.write(buffer, 0, n);
                copied += n;
                mCallback.OnReportProgress(copied);
            }
        } catch (IOException e) {
            mCallback.OnError(ERROR_IO);
            return;
        }
        mCallback.OnSuccess(Uri.fromFile(target));
    }
}
