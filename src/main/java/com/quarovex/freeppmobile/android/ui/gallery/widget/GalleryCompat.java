/*
 * Posts a runnable for the next animation frame through GallerySDK16 on API 16 and newer, and
 * otherwise after a 1 ms delay.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

import android.os.Build;
import android.view.View;

public class GalleryCompat {

    private static final int SIXTY_FPS_INTERVAL = 1;

    public static void postOnAnimation(View view, Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            GallerySDK16.postOnAnimation(view, runnable);
        } else {
            view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
        }
    }

}
