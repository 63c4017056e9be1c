package com.quarovex.freeppmobile.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Carries a finished load back to the caller: the request's type, key, requester and shape, the
 * decoded bitmap if any, and a weak reference to the requesting view. ImageAsyncLoader fills it
 * and uses isHaveBitmapResource to decide whether a load counts as a hit.
 */
public class ImageResult
{
	public String requester;
	public String key;
	public int type;
	public boolean isSquare = true;
	protected WeakReference<View> view;
	protected Bitmap bitmap;
	protected boolean isExpired = true;
	
	public Drawable resource;

	public View getView()
	{
		// Null both when no view was given and when the view has since been garbage-collected.
		if (view == null) {
			return null;
		} else {
			return view.get();
		}
	}

	public Drawable newDrawable(Context context)
	{
		// Each call wraps the same shared bitmap in a new drawable, and returns null when the load
		// produced nothing.
		if (bitmap == null)
			return null;
		
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public boolean isHaveBitmapResource()
	{
		return (getBitmap() != null);
	}
}
