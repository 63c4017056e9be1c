/*
 * An ImageView that reports its measured size to an optional listener after each measure pass, and
 * tints itself with the trgb_80333333 color while pressed. Unlike the item image view, it also
 * clears the tint on move events on releases newer than KITKAT.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elvefen.faces.android.R;

public class GalleryThumbnailsMainImageView extends ImageView {

	public interface OnMeasureListenerible {
		void onMeasureSize(int width, int height);
	}

	private OnMeasureListenerible m_onMeasureListener;
	
	public GalleryThumbnailsMainImageView(Context context) {
		super(context);
	}

	public GalleryThumbnailsMainImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryThumbnailsMainImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnMeasureListener(OnMeasureListenerible m_onMeasureListener)
	{
		this.m_onMeasureListener = m_onMeasureListener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The listener gets the final measured size, read after super.onMeasure has set it.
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
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			this.clearColorFilter();
			break;
		case MotionEvent.ACTION_MOVE:
			// On releases above KITKAT any move clears the press tint, so the image is shaded only
			// while the finger stays still after touching down.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				this.clearColorFilter();
			}
			break;
		default:
			break;
		}
		
		// Tinting does not change the result; touch handling is left to ImageView.
		return super.onTouchEvent(event);
	}

}
