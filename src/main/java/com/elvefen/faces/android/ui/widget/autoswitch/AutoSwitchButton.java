/*
 * A Button that follows the current profile's colors. On attach it subscribes itself to the
 * NIM_PROFILE_TOPIC channel of UiEventCenter and applies the default background and text-color
 * selectors from ProfileResourceDefined. On detach it unsubscribes, and messages it receives
 * change nothing.
 */
package com.elvefen.faces.android.ui.widget.autoswitch;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ProfileResourceDefined;

public class AutoSwitchButton extends Button implements Handler.Callback {

	private String TAG = AutoSwitchButton.class.getSimpleName();
	private int m_category;
	
	public AutoSwitchButton(Context context) {
		super(context);
	}

	public AutoSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Print.v(TAG, "onAttachedToWindow");
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		setProfileColor();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Print.v(TAG, "onDetachedFromWindow");
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	/**
	 * When the background selector is null, neither the background nor the text color is replaced,
	 * so the button keeps its inflated styling.
	 */
	private void setProfileColor() {
		StateListDrawable bgDrawable = ProfileResourceDefined.createShapeColorSelectorDefault();
		if (null != bgDrawable) {
			setBackgroundDrawable(bgDrawable);
			setTextColor(ProfileResourceDefined.createTextColorSelectorDefault());
		}
	}

	/**
	 * Ignores the message and returns false, reporting it as not handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
