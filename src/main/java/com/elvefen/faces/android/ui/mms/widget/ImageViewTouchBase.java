/*
 * Keeps the bitmap last passed to setImageBitmap and, once a different bitmap replaces it, gives
 * the old one to the Recycler set by setRecycler; with no recycler the old bitmap is simply
 * dropped.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base of the picture views of the viewer: an ImageView that hands each bitmap it lets go of to
 * a Recycler (the screen that loaded it), which frees it.
 */
public class ImageViewTouchBase extends ImageView {

	/** Frees a bitmap the view no longer shows. */
	public interface Recycler {
		void recycle(Bitmap b);
	}

	private Recycler mRecycler;
	private Bitmap mBitmap;

	public ImageViewTouchBase(Context context) {
		super(context);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRecycler(Recycler r) {
		mRecycler = r;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The new bitmap is shown before the old one is handed over; setting the same bitmap again
		// hands nothing over.
		super.setImageBitmap(bitmap);
		Bitmap old = mBitmap;
		mBitmap = bitmap;
		if (old != null && old != bitmap && mRecycler != null) {
			mRecycler.recycle(old);
		}
	}
}
