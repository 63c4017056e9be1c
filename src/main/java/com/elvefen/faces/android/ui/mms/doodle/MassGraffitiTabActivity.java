/*
 * Hosts the two-tab doodle screen, a write tab running MassHandWriteActivity and a draw tab
 * running MassGraffitiActivity, each started with the caller's extras. Before the tabs are built
 * it saves a paint scale in config, worked out from the screen height. The radio group and the tab
 * host stay in step: the first tab is chosen together with its radio button, and later radio
 * changes switch tabs. Taps on the title bar send button and permission results are passed to
 * whichever child activity is current.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseTabActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

public class MassGraffitiTabActivity extends BaseTabActivity implements RadioGroup.OnCheckedChangeListener,android.view.View.OnClickListener
{
	public static final String TAG_NAME = "tag_name";
	public static final String TAG_DRAW = "draw";
	public static final String TAG_WRITE = "write";
	private TabHost mTabHost;
	private RadioGroup mRadioGroup;
	private ImageView mSend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(Freepp.context == null)
		{
			finish();
			return;
		}
			setContentView(R.layout.graffiti_tab);
			getDensity();
			initTabs();
	}
	
	/**
	 * Closing this host also ends both child tabs.
	 */
	public void setGraffitiResult()
	{
		finish();
	}
	
	private void getDensity()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// dm.density有些不准，通过dm.heightPixels 和设计稿的分辨率计算，高度为800 
		//设计稿分辨率 480 * 800 , 实际分辨率640 * 960,则density = 960/800 = 1.2 
		float density = dm.heightPixels/800.0f;
		// The scale is saved before initTabs, so the child activities can read it when they start.
		Freepp.getConfig().put("key.handwrite.paint.scale", density);// 设置涂鸦scale
	}
	
	private void initTabs()
	{
		mTabHost = getTabHost();
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
		int themeColor = ThemeUtils.getColorByIndex();
		topBar.setBackgroundColor(themeColor);

		Bundle bundle = getIntent().getExtras();
		
		Intent draw = new Intent(this, MassGraffitiActivity.class);
		draw.putExtras(bundle);
		Intent write = new Intent(this, MassHandWriteActivity.class);
		write.putExtras(bundle);
		// Write is added first and draw second; each indicator uses the tag text.
		mTabHost.addTab(mTabHost.newTabSpec(TAG_WRITE).setIndicator(TAG_WRITE).setContent(write));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_DRAW).setIndicator(TAG_DRAW).setContent(draw));
		
		Intent source = getIntent();
		String tagname = getIntent().getStringExtra(TAG_NAME);
		// The tag is removed from this activity's intent only after the child intents were built
		// from its extras.
		source.removeExtra(TAG_NAME);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// Any other tag, including none, opens the draw tab.
		if (TAG_WRITE.equals(tagname))
		{
			mTabHost.setCurrentTabByTag(TAG_WRITE);
			mRadioGroup.check(R.id.radioBtn_write);
		}
		else
		{
			mTabHost.setCurrentTabByTag(TAG_DRAW);
			mRadioGroup.check(R.id.radioBtn_draw);
		}
		// The listener is attached after the first check, so that check does not call
		// onCheckedChanged.
		mRadioGroup.setOnCheckedChangeListener(this);
		mSend = (ImageView) findViewById(R.id.send);
		mSend.setOnClickListener(this);
	}

	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		if (checkedId == R.id.radioBtn_draw )
		{
			mTabHost.setCurrentTabByTag(TAG_DRAW);
		}
		else if (checkedId == R.id.radioBtn_write)
		{
			mTabHost.setCurrentTabByTag(TAG_WRITE);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results are passed to the current child only on Android M and later, where runtime
		// permissions exist; the tab host does not handle them itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public void onClick(View v)
	{
		if (v.getId() == R.id.send)
		{
			// Runs the current child's own send button, so its click handler carries out the send.
			getCurrentActivity().findViewById(R.id.send).performClick();
		}
	}
}
