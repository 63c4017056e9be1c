/*
 * Carries one finished image load back to callers: the request's type, key, requester and
 * isSquare, the decoded bitmap if any, and a weak reference to the target view. Bitmap and view
 * are protected, so they are set from within the package.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class ImageResult {
	public boolean isSquare = true;

	/** 请求唯一标识 */
	public String key;

	public String requester;

	/** 请求类型 */
	public int type;

	protected Bitmap bitmap;
	protected WeakReference<View> view;

	public Drawable resource;

	protected boolean isExpired = true;

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public View getView() {
		return view == null ? null : view.get();
	}

	public Drawable newDrawable(Context context) {
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	public boolean isHaveBitmapResource() {
		return getBitmap() != null;
	}

}
