/*
 * Stand-in for the muzhi camera SDK's PhotoPickActivity (the SDK is not served): instead of the
 * SDK's own gallery it asks the system picker for one image (or, with supportVideoMode 2, an image
 * or a video), copies it to the app's cache and returns its path in the CameraSdkParameterInfo of
 * the "extra_camerasdk_parameter" extra. Cancelling returns RESULT_CANCELED.
 */
package com.muzhi.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotoPickActivity extends Activity {

    public static final String EXTRA_PARAMETER = "extra_camerasdk_parameter";
    private static final int PICK_REQUEST = 1;

    /** The open picker, if any; callers clear it before moving on. */
    public static PhotoPickActivity instance;

    private CameraSdkParameterInfo mParameterInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        mParameterInfo = (CameraSdkParameterInfo) getIntent().getSerializableExtra(EXTRA_PARAMETER);
        if (mParameterInfo == null) {
            mParameterInfo = new CameraSdkParameterInfo();
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType(mParameterInfo.getSupportVideoMode() == 2 ? "*/*" : "image/*");
        if (mParameterInfo.getSupportVideoMode() == 2) {
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        startActivityForResult(pick, PICK_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        boolean video = false;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String type = getContentResolver().getType(uri);
            video = type != null && type.startsWith("video/");
            path = copyToCache(uri, video ? ".mp4" : ".jpg");
        }
        if (path == null) {
            setResult(RESULT_CANCELED);
        } else {
            // The list always holds exactly one path, whatever max_image or single_mode ask for,
            // unlike the SDK's own gallery, which lets the user pick several.
            ArrayList<String> list = new ArrayList<String>();
            list.add(path);
            mParameterInfo.setImage_list(list);
            mParameterInfo.setVideo(video);
            Intent result = new Intent();
            result.putExtra(EXTRA_PARAMETER, mParameterInfo);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private String copyToCache(Uri uri, String suffix) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File out = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + suffix);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
