/*
 * Holds the API 16 View.postOnAnimation call, which GalleryCompat reaches only on Jelly Bean or
 * newer.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GallerySDK16 {

    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }

}
