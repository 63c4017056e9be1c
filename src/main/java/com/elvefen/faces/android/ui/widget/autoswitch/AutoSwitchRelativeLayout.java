/*
 * A RelativeLayout whose background color is looked up in ProfileResourceDefined from its profile
 * type and category 1; the type is MAJOR unless setProfileChangeType changes it. Outside the
 * layout editor, attaching subscribes it to the NIM_PROFILE_TOPIC channel of UiEventCenter and
 * applies the color when a current profile id is present. Detaching unsubscribes.
 */
package com.elvefen.faces.android.ui.widget.autoswitch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ProfileResourceDefined;
import com.elvefen.faces.android.utility.Util;

public class AutoSwitchRelativeLayout extends RelativeLayout implements
		AutoSwitchInterface, Handler.Callback {

	private String TAG = AutoSwitchRelativeLayout.class.getSimpleName();
	private ProfileResourceDefined.Type m_type = ProfileResourceDefined.Type.MAJOR;
	private int m_category = 1;

	public AutoSwitchRelativeLayout(Context context) {
		super(context);
	}

	public AutoSwitchRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSwitchRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Recolors at once, even while detached or without a current profile id.
	 */
	@Override
	public void setProfileChangeType(ProfileResourceDefined.Type type) {
		m_type = type;
		setProfileColor();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!isInEditMode()) {
			Print.v(TAG, "onAttachedToWindow");
			UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);

			String currentProfile = Util.getCurrentProfileId();
			// An empty or null id ends the method after the subscription, so the inflated
			// background stays until setProfileChangeType is called.
			if (TextUtils.isEmpty(currentProfile)) {
				Print.w(TAG, "ProfileId was null.");
				return;
			}
			setProfileColor();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Print.v(TAG, "onDetachedFromWindow");
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	private void setProfileColor() {
		int colorId = ProfileResourceDefined.getColorId(m_type, m_category);
		Print.v(TAG, "setBackground type = " + m_type + ", "
				+ " categroy = " + m_category + ", color = " + colorId);
		// getColor turns the resource id from getColorId into an ARGB color value.
		setBackgroundColor(this.getResources().getColor(colorId));
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
