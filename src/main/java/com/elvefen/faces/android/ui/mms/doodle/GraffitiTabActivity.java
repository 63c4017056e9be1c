/*
 * Hosts the handwriting and drawing screens as two tabs of child activities, each started with
 * this activity's extras, and switches between them with a radio group. The tag_name extra picks
 * the first tab. The title-bar send button and permission results are passed on to whichever child
 * is current.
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

public class GraffitiTabActivity extends BaseTabActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {
	public static final String TAG_WRITE = "write";
	public static final String TAG_DRAW = "draw";
	public static final String TAG_NAME = "tag_name";
	private RadioGroup mRadioGroup;
	private TabHost mTabHost;
	private ImageView mSend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the application context set in Freepp, the screen closes before any layout is
		// built.
		if(Freepp.context == null){
			finish();
			return;
		}
		setContentView(R.layout.graffiti_tab);
		getDensity();
		initTabs();
	}
	
	public void setGraffitiResult() {
		finish();
	}
	
	private void getDensity(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The paint scale is the screen height divided by 800 pixels, so a 1920-pixel-high screen
		// stores 2.4 under the handwrite key.
		float scale = (float) dm.heightPixels/800;
		Freepp.getConfig().put("key.handwrite.paint.scale", scale);
	}
	
	private void initTabs() {
		mTabHost = getTabHost();
		((RelativeLayout)findViewById(R.id.rl_title_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
		Bundle bundle = getIntent().getExtras();
		Intent draw_intent = new Intent(this, GraffitiActivity.class);
		draw_intent.putExtras(bundle);
		Intent handwrite_intent = new Intent(this, HandWriteActivity.class);
		handwrite_intent.putExtras(bundle);

		TabHost.TabSpec ts1 = mTabHost.newTabSpec(TAG_WRITE).setIndicator(TAG_WRITE).setContent(handwrite_intent);
		TabHost.TabSpec ts0 = mTabHost.newTabSpec(TAG_DRAW).setIndicator(TAG_DRAW).setContent(draw_intent);
		
		mTabHost.addTab(ts1);
		mTabHost.addTab(ts0);
		
		Intent intent = getIntent();
		// Any value other than "write", including no value, opens the drawing tab.
		String name = getIntent().getStringExtra(TAG_NAME);
		intent.removeExtra(TAG_NAME);
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		if(TAG_WRITE.equals(name)){
			mTabHost.setCurrentTabByTag(TAG_WRITE);
			mRadioGroup.check(R.id.radioBtn_write);
		}else{
			mTabHost.setCurrentTabByTag(TAG_DRAW);
			mRadioGroup.check(R.id.radioBtn_draw);
		}
		// The listener is attached after the first check so that check does not switch tabs a
		// second time.
		mRadioGroup.setOnCheckedChangeListener(this);
		mSend = (ImageView)findViewById(R.id.send);
		mSend.setOnClickListener(this);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radioBtn_draw:
			mTabHost.setCurrentTabByTag(TAG_DRAW);
			break;
		case R.id.radioBtn_write:
			mTabHost.setCurrentTabByTag(TAG_WRITE);
			break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are forwarded to the current child activity, but only on API 23 and
		// later.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.send){
			// The current child's layout must contain a view with the same send id; that view's
			// click handler does the actual sending.
			getCurrentActivity().findViewById(R.id.send).performClick();
		}
	}
	
}
