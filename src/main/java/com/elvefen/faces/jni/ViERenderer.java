/*
 * Keeps one shared local view and one shared remote view, with their surface holders, in static
 * fields. Each view is built on the first create call and reused until destoryRender clears all
 * four references. createRenderer returns an OpenGL ES 2.0 view only when it is requested and
 * reported as supported, and a plain SurfaceView otherwise. Each getter returns null before its
 * create call or after clearing.
 */
package com.elvefen.faces.jni;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ViERenderer {
    private static SurfaceHolder mLocalRenderer;
    private static SurfaceView mLocalView;
    private static SurfaceHolder mRemoteRenderer;
    private static SurfaceView mRemoteView;

    public static SurfaceView createRenderer(Context context, boolean useOpenGLES2) {
        if (useOpenGLES2 && ViEAndroidGLES20.IsSupported(context)) {
            return new ViEAndroidGLES20(context);
        }
        return new SurfaceView(context);
    }

    public static SurfaceView createLocalRenderer(Context context) {
        // Later calls return the cached view and ignore the context they are given.
        if (mLocalView == null) {
            mLocalView = createRenderer(context, false);
            mLocalRenderer = mLocalView.getHolder();
            // 3 = SURFACE_TYPE_PUSH_BUFFERS
            mLocalRenderer.setType(3);
        }
        return mLocalView;
    }

    public static SurfaceView createRemoteRenderer(Context context, boolean useOpenGLES2) {
        // Later calls ignore both arguments, and no buffer type is set on this holder.
        if (mRemoteView == null) {
            mRemoteView = com.quarovex.freeppmobile.jni.ViERenderer.CreateRenderer(context, useOpenGLES2);
            mRemoteRenderer = mRemoteView.getHolder();
        }
        return mRemoteView;
    }

    public static SurfaceHolder getLocalRenderer() {
        return mLocalRenderer;
    }

    public static SurfaceHolder getRemoteRenderer() {
        return mRemoteRenderer;
    }

    public static SurfaceView getLocalView() {
        return mLocalView;
    }

    public static SurfaceView getRemoteView() {
        return mRemoteView;
    }

    /**
     * This only drops the static references, so the next create call builds a fresh view.
     */
    public static void destoryRender() {
        mLocalRenderer = null;
        mLocalView = null;
        mRemoteRenderer = null;
        mRemoteView = null;
    }
}
