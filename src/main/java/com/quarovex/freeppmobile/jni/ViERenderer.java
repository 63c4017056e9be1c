/*
 * Static holder for the engine's two video views. The local preview is always a plain push-buffer
 * SurfaceView, while the remote one may be a GLES 2 view. Each is made on its first request and
 * returned on every later one, whatever context or flag is passed, until Release clears both.
 */
package com.quarovex.freeppmobile.jni;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvefen.faces.jni.ViEAndroidGLES20;

/**
 * Makes and keeps the two views the media engine draws video into: the local camera preview and
 * the remote picture. The SDK hands both to the engine (setVideoDisplay) and the call screens
 * place them in their layouts.
 */
public class ViERenderer {
    private static SurfaceView sLocalView;
    private static SurfaceView sRemoteView;

    private ViERenderer() {
    }

    /**
     * An OpenGL ES 2.0 view when asked for and the device has it, else a plain SurfaceView.
     */
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        // Both conditions are needed: the GL view only asks for an ES 2 context, so it is used
        // just where the device reports ES 2.
        if (useOpenGLES2 && ViEAndroidGLES20.IsSupported(context)) {
            return new ViEAndroidGLES20(context);
        }
        return new SurfaceView(context);
    }

    /**
     * The preview view, made once; the camera pushes its buffers to it.
     */
    @SuppressWarnings("deprecation")
    public static synchronized SurfaceView CreateLocalRenderer(Context context) {
        if (sLocalView == null) {
            sLocalView = new SurfaceView(context);
            // The push-buffer type is the deprecated setting that older camera previews require;
            // newer platforms set it on their own.
            sLocalView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        return sLocalView;
    }

    public static synchronized SurfaceView CreateRemoteRenderer(Context context, boolean useOpenGLES2) {
        if (sRemoteView == null) {
            // The context and useOpenGLES2 of this first call fix the remote view until Release.
            sRemoteView = CreateRenderer(context, useOpenGLES2);
        }
        return sRemoteView;
    }

    public static synchronized SurfaceView GetLocalView() {
        return sLocalView;
    }

    public static synchronized SurfaceView GetRemoteView() {
        return sRemoteView;
    }

    /**
     * Forgets both views, so the next call makes new ones.
     */
    public static synchronized void Release() {
        // Only drops the references; views already placed in layouts stay there until their owners
        // remove them.
        sLocalView = null;
        sRemoteView = null;
    }
}
