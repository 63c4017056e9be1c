/*
 * Builds RelativeLayout parameters sized to the screen. One form keeps the video's aspect ratio at
 * full screen width and centers it. The other fills the screen width and height and pins all four
 * parent edges.
 */
package com.elvefen.faces.android.streaming.letv;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class VideoLayoutParams {

	public static RelativeLayout.LayoutParams computeContainerSize(Context context, int vWidth, int vHeight){
		int screenWidth = GetDeviceInfo.getScreenWidth(context);
		// Integer arithmetic truncates: a 1280x720 video on a 1080-pixel-wide screen gives
		// 720*1080/1280 = 607.5, stored as 607. A vWidth of zero throws ArithmeticException.
		int scaleHeight = (vHeight * screenWidth ) / vWidth;
		
		RelativeLayout.LayoutParams surfaceViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		surfaceViewParams.width = screenWidth;
		surfaceViewParams.height = scaleHeight;
		surfaceViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		return surfaceViewParams;
	}
	
	public static RelativeLayout.LayoutParams computeContainerSize(Context context){
		// The MATCH_PARENT values are replaced by explicit screen pixels below.
		RelativeLayout.LayoutParams surfaceViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		surfaceViewParams.width = GetDeviceInfo.getScreenWidth(context);
		surfaceViewParams.height = GetDeviceInfo.getScreenHeight(context);
		surfaceViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		surfaceViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		surfaceViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		surfaceViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		return surfaceViewParams;
	}
}
