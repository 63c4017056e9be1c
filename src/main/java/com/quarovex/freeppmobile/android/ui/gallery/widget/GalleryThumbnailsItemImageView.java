/*
 * An ImageView that reports its measured size to an optional listener after each measure pass and
 * tints itself while pressed. A touch down applies a color filter, and an up or a cancel clears
 * it. Every event still goes on to ImageView's own handling, so click listeners keep working.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.quarovex.freeppmobile.android.R;

public class GalleryThumbnailsItemImageView extends ImageView {
	private OnMeasureListenerible m_onMeasureListener;

	public GalleryThumbnailsItemImageView(Context context) {
		super(context);
	}

	public GalleryThumbnailsItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryThumbnailsItemImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnMeasureListener(OnMeasureListenerible onMeasureListener) {
		this.m_onMeasureListener = onMeasureListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The super call runs first so the measured width and height read below are current.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (null != this.m_onMeasureListener) {
			m_onMeasureListener.onMeasureSize(this.getMeasuredWidth(),
					this.getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//设置触摸滤镜
			setColorFilter(this.getResources().getColor(
					R.color.trgb_80333333), PorterDuff.Mode.SRC_OVER);
			break;

		case MotionEvent.ACTION_UP:
			clearColorFilter();
			break;
			
		// A cancel also clears the tint, for example when the parent takes over the touch to
		// scroll.
		case MotionEvent.ACTION_CANCEL:
			clearColorFilter();
			break;

		default:
			break;
		}
		// Returning the superclass result keeps click and press handling intact.
		return super.onTouchEvent(event);
	}

	public interface OnMeasureListenerible {
		public void onMeasureSize(int width, int height);
	}
}
