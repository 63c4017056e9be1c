/*
 * Hosts three TabHost tabs: the dial pad and call log (CallLogDialpadActivity), contacts
 * (OutBoundContactActivity) and more (OutBoundActivity). A TabGroup of custom tab buttons switches
 * between them. Every tab change saves its tag in config under key.last.tab.tag, and onCreate and
 * onResume restore it, defaulting to the contact tab. Tapping the dial pad tab while it is already
 * showing toggles mDialPadState, swaps its icon and passes the new state to the
 * DialPadTabOnclickEvent registered through registerListener.
 */
package com.elvefen.faces.android.ui.outbound;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseTabActivity;
import com.elvefen.faces.android.ui.widget.TabGroup;
import com.elvefen.faces.android.utility.ThemeUtils;

public class OutBoundMainActivity extends BaseTabActivity implements View.OnClickListener,
		LogoutManager.LogoutListener {

	public static String			HIDE_VIEW			= "hide_view";
	public static final String		TAG_MORE			= "MORE";
	public static final String		TAG_CONTACT			= "TAG_CONTACT";
	public static final String		TAG_DIALPAD			= "dialpad";
	private DialPadTabOnclickEvent	listener;
	private TabHost					mTabHost			= null;
	/**
	 * Starts true; ic_tab1_dialpad is shown when true and ic_tab0_dialpad when false.
	 */
	private boolean					mDialPadState		= true;
	private boolean					isFinish;
	private ImageView mIvChat;
	private ImageView mIvContact;
	private ImageView mIvMe;
	private TextView tvChat;
	private TextView tvContact;
	private TextView tvMe;
	public static int SHARE_BACK=1;
	private TextView				mNewTab;
	private TabGroup				mTabGroup;
	
	private ImageView mDialPad;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_bound_main);
		initTabs();
		
	}
	
	private void initTabs() {
		// mDialPad and mIvChat both come from R.id.ivChat, so the dial pad icon and the first tab
		// icon are the same view.
		mDialPad = (ImageView) findViewById(R.id.ivChat);
		if(mDialPadState){
			mDialPad.setImageResource(R.drawable.ic_tab1_dialpad);
		}else{
			mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
		}
		mTabHost = this.getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec(TAG_DIALPAD).setIndicator(TAG_DIALPAD)
				.setContent(new Intent(this, CallLogDialpadActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_CONTACT).setIndicator(TAG_CONTACT)
				.setContent(new Intent(this, OutBoundContactActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_MORE).setIndicator(TAG_MORE)
				.setContent(new Intent(this, OutBoundActivity.class)));
		mTabGroup = (TabGroup) findViewById(R.id.tabGroup);
		mTabGroup.setOnClickListener(this);
		// Safe to run before the icon and label lookups below, since selectTab only touches
		// mTabGroup and mTabHost, which are already set.
		selectTab(loadTabStatus());
		mIvChat = (ImageView)findViewById(R.id.ivChat);
		mIvContact = (ImageView)findViewById(R.id.ivContact);
		mIvMe = (ImageView)findViewById(R.id.ivMe);
		
		tvChat = (TextView)findViewById(R.id.tvChat);
		tvContact = (TextView)findViewById(R.id.tvContact);
		tvMe = (TextView)findViewById(R.id.tvMe);
		
		int normalColor = getResources().getColor(R.color.trgb_ffa5a5a5);
		int selectedColor = ThemeUtils.getColorByIndex();

		mIvChat.setColorFilter(ThemeUtils.getColorByIndex());
		mIvContact.setColorFilter(ThemeUtils.getColorByIndex());
		mIvMe.setColorFilter(ThemeUtils.getColorByIndex());
		
		// Arguments map normal, pressed, focused and unable to gray, theme, theme and gray, so a
		// selected or pressed label takes the theme color and the others stay gray.
		ColorStateList sl = createColorStateList(normalColor, selectedColor, selectedColor, normalColor);
		tvChat.setTextColor(sl);
		tvContact.setTextColor(sl);
		tvMe.setTextColor(sl);
	}

	private ColorStateList createColorStateList(int normal, int pressed, int focused, int unable) {
		// ColorStateList uses the first state set the view matches, so order matters. A selected,
		// enabled label matches states[1] and gets colors[1], the pressed color. An enabled label
		// that is not pressed, selected or focused first matches states[3] and gets normal. The
		// empty set at index 6 catches everything else.
		int[] colors = new int[] { pressed, pressed, focused, normal, focused, unable, normal };
		int[][] states = new int[7][];
		states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
		states[1] = new int[] { android.R.attr.state_selected, android.R.attr.state_enabled };
		states[2] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
		states[3] = new int[] { android.R.attr.state_enabled };
		states[4] = new int[] { android.R.attr.state_focused };
		states[5] = new int[] { android.R.attr.state_window_focused };
		states[6] = new int[] {};
		ColorStateList colorList = new ColorStateList(states, colors);
		return colorList;
	}
	
	private void selectTab(String tag) {
		// Maps the tag to a TabGroup index, 0 for dialpad, 1 for contacts and 2 for more; a tag
		// that matches none of them keeps index 0.
		int index = 0;
		if (TAG_DIALPAD.equalsIgnoreCase(tag)) {
			index = 0;
		} else if (TAG_CONTACT.equalsIgnoreCase(tag)) {
			index = 1;
		} else if (TAG_MORE.equalsIgnoreCase(tag)) {
			index = 2;
		}
		mTabGroup.select(index);
		mTabHost.setCurrentTabByTag(tag);
		saveTabStatus(tag);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reselects the tab saved in config each time the activity resumes.
		selectTab(loadTabStatus());
	}

	private void saveTabStatus(String tag) {
		Freepp.getConfig().put("key.last.tab.tag", tag);
	}

	private String loadTabStatus() {
		String tag = Freepp.getConfig().getString("key.last.tab.tag", TAG_CONTACT);
		return tag;
	}

	/**
	 * Sets the state and icon without calling the listener, unlike a tap on tab0.
	 */
	public void setDialPadVisable(boolean b) {
		mDialPadState = b;
		if(mDialPadState){
			mDialPad.setImageResource(R.drawable.ic_tab1_dialpad);
		}else{
			mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tab0:
			// The state toggles only when the dial pad tab is already showing and a listener is
			// registered; without a listener the tap does nothing.
			if(mTabHost.getCurrentTabTag().equals(TAG_DIALPAD)){
				if(listener!=null){
					mDialPadState = !mDialPadState;
					if(mDialPadState){
						mDialPad.setImageResource(R.drawable.ic_tab1_dialpad);
					}else{
						mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
					}
					listener.clickEnent(mDialPadState);
				}
			}else{
				// From another tab, a tap only switches to the dial pad and saves that choice,
				// leaving mDialPadState unchanged.
				mTabGroup.select(0);
				mTabHost.setCurrentTabByTag(TAG_DIALPAD);
				saveTabStatus(TAG_DIALPAD);
			}
			break;
		case R.id.tab1:
				mTabGroup.select(1);
				mTabHost.setCurrentTabByTag(TAG_CONTACT);
				saveTabStatus(TAG_CONTACT);
			break;
		case R.id.tab2:
				mTabGroup.select(2);
				mTabHost.setCurrentTabByTag(TAG_MORE);
				saveTabStatus(TAG_MORE);
			break;
		default:
			break;
		}
	}
	
	public void registerListener(DialPadTabOnclickEvent l){
		this.listener = l;
	}
	
	/**
	 * Receives the toggled dial pad state each time tab0 is tapped while the dial pad tab is
	 * showing.
	 */
	public interface DialPadTabOnclickEvent{
		public void clickEnent(boolean b);
	}

}
