/*
 * An ImageButton whose image is picked from a caller-supplied array of drawable resource ids. It
 * subscribes to the NIM_PROFILE_TOPIC channel of UiEventCenter while attached. Both attaching and
 * setResourceIds reapply the image, so the ids can be given before or after the view is shown.
 */
package com.elvefen.faces.android.ui.widget.autoswitch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.utility.Print;

public class AutoSwitchImageButton extends ImageButton implements
		Handler.Callback {

	private String TAG = AutoSwitchImageButton.class.getSimpleName();
	private int m_category = 1;
	private int[] m_resourcesIds = null;

	public AutoSwitchImageButton(Context context) {
		super(context);
	}

	public AutoSwitchImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSwitchImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Print.v(TAG, "onAttachedToWindow");
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		setBackground();
	}
	
	public void setResourceIds(int[] resourceIds)
	{
		m_resourcesIds = resourceIds;
		setBackground();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Print.v(TAG, "onDetachedFromWindow");
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	/**
	 * Does nothing until setResourceIds supplies a non-null array. Because m_category is 1, it
	 * reads index 0, so the array needs at least one element: for {first, second}, the image shown
	 * is first.
	 */
	private void setBackground() {
		if (m_resourcesIds != null)
			setImageResource(m_resourcesIds[m_category - 1]);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
