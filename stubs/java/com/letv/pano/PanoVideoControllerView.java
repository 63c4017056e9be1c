/*
 * Stand-in for the LeCloud (letv) live player SDK (com.lecloud.sdk / com.letv.pano, not served
 * here). The device SDK plays a live stream with its native decoder and can record it to a file.
 * There is no decoder here:
 * PanoVideoControllerView is the view a 360-degree picture is drawn into and turned by touch;
 * here a plain view that draws nothing.
 */
package com.letv.pano;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PanoVideoControllerView extends View {
    public PanoVideoControllerView(Context context) {
        super(context);
    }

    public PanoVideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
