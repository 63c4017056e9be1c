/*
 * A CheckBox that holds a subscription to the NIM_PROFILE_TOPIC channel of UiEventCenter only
 * while attached to a window. onAttachedToWindow subscribes and then runs setBackground, and
 * onDetachedFromWindow unsubscribes so that a detached view does not stay registered.
 */
package com.elvefen.faces.android.ui.widget.autoswitch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.utility.Print;

public class AutoSwitchCheckBox extends CheckBox implements Handler.Callback {

	private String TAG = AutoSwitchCheckBox.class.getSimpleName();
	private int m_category = 1;

	public AutoSwitchCheckBox(Context context) {
		super(context);
	}

	public AutoSwitchCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSwitchCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Print.v(TAG, "onAttachedToWindow");
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		setBackground();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Print.v(TAG, "onDetachedFromWindow");
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	private void setBackground() {
	}
	
	/**
	 * Ignores the message and returns false, so it is reported as not handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
