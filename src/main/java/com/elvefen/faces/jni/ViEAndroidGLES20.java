/*
 * A GLSurfaceView that asks EGL only for an OpenGL ES 2 context; callers use IsSupported to check
 * the device before choosing this view over a plain SurfaceView.
 */
package com.elvefen.faces.jni;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;

/**
 * A GL surface for the remote video picture; IsSupported tells whether the device has OpenGL ES
 * 2.0. The frames come from the media engine, which draws with its own GL context, so the view
 * only asks for a GLES 2 surface and renders when asked.
 */
public class ViEAndroidGLES20 extends GLSurfaceView {

    public ViEAndroidGLES20(Context context) {
        super(context);
        // Must come before a renderer is set, because GLSurfaceView uses this version when it
        // creates its context.
        setEGLContextClientVersion(2);
    }

    public static boolean IsSupported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0; a
        // missing service or config counts as unsupported.
        return info != null && info.reqGlEsVersion >= 0x20000;
    }
}
