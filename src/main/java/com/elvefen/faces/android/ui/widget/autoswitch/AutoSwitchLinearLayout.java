/*
 * A LinearLayout whose background color comes from ProfileResourceDefined for its profile type
 * (MAJOR by default) and category 1. When attached outside the layout editor, it subscribes to the
 * NIM_PROFILE_TOPIC channel of UiEventCenter and colors itself if a current profile id exists.
 * setProfileChangeType recolors it at any time, and detaching unsubscribes.
 */
package com.elvefen.faces.android.ui.widget.autoswitch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ProfileResourceDefined;
import com.elvefen.faces.android.utility.Util;

public class AutoSwitchLinearLayout extends LinearLayout implements
		AutoSwitchInterface, Handler.Callback {

	private ProfileResourceDefined.Type m_type = ProfileResourceDefined.Type.MAJOR;
	private String TAG = AutoSwitchLinearLayout.class.getSimpleName();
	private int m_category = 1;

	public AutoSwitchLinearLayout(Context context) {
		super(context);
	}

	public AutoSwitchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSwitchLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// In the layout editor nothing is subscribed or recolored.
		if (!isInEditMode()) {
			Print.v(TAG, "onAttachedToWindow");
			UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);

			String currentProfile = Util.getCurrentProfileId();
			// With an empty or null profile id it returns after subscribing, so the inflated
			// background stays while the subscription remains until detach.
			if (TextUtils.isEmpty(currentProfile)) {
				Print.w(TAG, "ProfileId was null.");
				return;
			}

			setBackground();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Print.v(TAG, "onDetachedFromWindow");
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	@Override
	public void setProfileChangeType(ProfileResourceDefined.Type type) {
		m_type = type;
		setBackground();
	}

	/**
	 * getColorId maps the type and category to a color resource id, which getColor resolves to the
	 * ARGB value used as the background.
	 */
	private void setBackground() {
		int colorId = ProfileResourceDefined.getColorId(m_type, m_category);
		Print.v(TAG, "setBackground type = " + m_type
				+ ", " + " categroy = " + m_category + ", color = " + colorId);
		setBackgroundColor(this.getResources().getColor(colorId));
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
