package com.elvefen.faces.android.ui.gallery.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Callers must check for API 16 or higher before calling, because View.postOnAnimation does not
 * exist on older platforms.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GallerySDK16 {
	
	/**
	 * Posts the runnable to run on the next animation frame (JellyBean and later).
	 * 
	 * @param view
	 * @param runnable
	 */
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}

}
