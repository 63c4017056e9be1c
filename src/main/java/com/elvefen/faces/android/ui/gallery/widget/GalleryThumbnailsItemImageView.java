/*
 * An ImageView that reports its measured size to an optional listener after every measure pass,
 * and darkens itself while touched by drawing the trgb_80333333 color over the image until the
 * touch lifts or is cancelled.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elvefen.faces.android.R;

public class GalleryThumbnailsItemImageView extends ImageView {

	public interface OnMeasureSizeListener {
		void onMeasureSize(int width, int height);
	}

	private OnMeasureSizeListener m_onMeasureListener;

	public GalleryThumbnailsItemImageView(Context context) {
		super(context);
	}

	public GalleryThumbnailsItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryThumbnailsItemImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnMeasureListener(OnMeasureSizeListener onMeasureListener)
	{
		this.m_onMeasureListener = onMeasureListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// With no listener set, measuring works like a plain ImageView; the listener gets the
		// final measured size after super.onMeasure.
		if (this.m_onMeasureListener != null) 
		{
			this.m_onMeasureListener.onMeasureSize(this.getMeasuredWidth(), this.getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.setColorFilter(this.getResources().getColor(R.color.trgb_80333333), PorterDuff.Mode.SRC_OVER);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.clearColorFilter();
			break;
		default:
			break;
		}
		
		// The tint only changes how the image looks; press and click handling stay with ImageView.
		return super.onTouchEvent(event);
	}

}
