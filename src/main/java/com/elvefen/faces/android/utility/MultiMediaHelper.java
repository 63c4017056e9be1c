/*
 * Starts the system camera to write a picture to a given location; the path and File overloads
 * convert to a file Uri, and the result returns to the activity with request code CAMERA_RESULT.
 */
package com.elvefen.faces.android.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 
 * 多媒体工具类
 * 
 */
public class MultiMediaHelper {

	public static final String		TAG					= MultiMediaHelper.class.getSimpleName();

	/**
	 * Public and not final, so assigning it changes the request code that later calls use.
	 */
	public static int					CAMERA_RESULT		= 2313;

	public static void startWithCamera( Activity activity, String filePath ) {
		startWithCamera(activity, Uri.fromFile(new File(filePath)));
	}
	
	public static void startWithCamera( Activity activity, File tempFile ) {
		startWithCamera(activity, Uri.fromFile(tempFile));
	}

	public static void startWithCamera( Activity activity, Uri imageUri ) {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		Print.d(TAG, "Uri: " + imageUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		activity.startActivityForResult(intent, CAMERA_RESULT);
	}
}
