/*
 * onCreate picks a timestamped .jpg path under VIDEO_DIRECTOR and starts either
 * VideoRecoderActivity or the system capture intent, both under CAPTURE_REQUEST. onActivityResult
 * takes the returned or planned file, checks it and answers the caller. The path and the mode are
 * kept through onSaveInstanceState. A recreated instance launches nothing and only waits for the
 * pending result.
 */
package com.elvefen.faces.android.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.SDCardUtil;

import java.io.File;
import java.util.Calendar;

/**
 * The camera of the chat, moment, gallery and report screens: the app's own camera
 * (VideoRecoderActivity: a tap takes a photo, a hold records a video), or, when the caller passes
 * "only.take.photo", the device's camera app for a photo. It answers RESULT_OK with "filename" (the
 * .mp4 or .jpg) and, for a video, "VideoFirstFramePhoto" (its first frame, null when the clip has
 * none), or RESULT_CANCELED when nothing was taken.
 */
public class VideoRecoder2Activity extends BaseActivity {
    private static final String TAG = VideoRecoder2Activity.class.getSimpleName();
    /** Where recordings are kept, and where the video editor writes their compressed copies. */
    public static final String VIDEO_DIRECTOR = SDCardUtil.VIDEO_PATH;
    private static final int CAPTURE_REQUEST = 1;

    private String mFilePath;
    private boolean mOnlyPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first instance has already launched a camera, so launching again would open a second
        // one; a restored instance only reloads the state saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            mFilePath = savedInstanceState.getString("file.path");
            mOnlyPhoto = savedInstanceState.getBoolean("only.take.photo");
            return;
        }
        mOnlyPhoto = getIntent().getBooleanExtra("only.take.photo", false);
        File dir = new File(VIDEO_DIRECTOR);
        if (!dir.exists()) {
            // Made before the path is handed out, so whichever camera runs can write into it.
            dir.mkdirs();
        }
        mFilePath = VIDEO_DIRECTOR + getDate() + ".jpg";
        if (!mOnlyPhoto) {
            // a tap's photo goes to mFilePath; the camera answers with the file it made
            startActivityForResult(new Intent(this, VideoRecoderActivity.class).putExtra("camera_path", mFilePath), CAPTURE_REQUEST);
            return;
        }
        File out = new File(mFilePath);
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", out);
        } else {
            uri = Uri.fromFile(out);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // With no app for ACTION_IMAGE_CAPTURE this throws; the caller then gets a cancel
            // instead of a crash.
            startActivityForResult(intent, CAPTURE_REQUEST);
        } catch (Exception e) {
            FileLog.log(TAG, "no camera app: " + e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("file.path", mFilePath);
        outState.putBoolean("only.take.photo", mOnlyPhoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) {
            return;
        }
        // The recorder may answer with another file, such as the .mp4 of a recording; without a
        // "filename" extra the planned path is kept.
        if (data != null && data.getStringExtra("filename") != null) {
            mFilePath = data.getStringExtra("filename");
        }
        File file = new File(mFilePath);
        // A cancel, a missing file and a zero-byte file all count as nothing taken.
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra("filename", mFilePath);
        // Only a .mp4 gets a first frame, written under a fresh timestamp with a "_first" suffix;
        // a photo returns just "filename".
        if (mFilePath.endsWith(".mp4")) {
            result.putExtra("VideoFirstFramePhoto",
                    VideoUtils.getVideoFirstFramePhotoPath(mFilePath, VIDEO_DIRECTOR + getDate() + "_first.jpg"));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /** The time now as digits (year, month, day, hour, minute, second), as VideoRecoderActivity names its files. */
    public static String getDate() {
        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);
        int month = ca.get(Calendar.MONTH);
        int day = ca.get(Calendar.DATE);
        int minute = ca.get(Calendar.MINUTE);
        int hour = ca.get(Calendar.HOUR);
        int second = ca.get(Calendar.SECOND);
        // Calendar months start at 0, hence the +1. The parts are joined with no padding or
        // separators, so the result's length varies.
        return "" + year + (month + 1) + day + hour + minute + second;
    }
}
