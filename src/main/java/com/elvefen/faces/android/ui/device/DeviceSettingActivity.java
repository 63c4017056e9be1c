/*
 * Shows the settings screen for one device by placing a CamSettingFragment in the setting_content
 * container, under a title bar tinted by the current theme. The device id, IP and name arrive as
 * intent extras and are kept in fields. Public getters and setters expose those fields, and the
 * back arrow closes the screen.
 */
package com.elvefen.faces.android.ui.device;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

public class DeviceSettingActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	private static final String TAG = "DeviceSettingActivity";
	
	private ImageView mIvBack;
	private FrameLayout mSettingContent;
	
	private String mDeviceId;
	private String mDeviceName;
	private String mDeviceIP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before initView, because every findViewById call in it
		// depends on the views it creates.
		setContentView(R.layout.activity_device_setting);
		
		initView();
		initSetting();
		getBundle();
	}
	
	private void initView() {
		// The title bar is colored from the theme index each time the screen is created, so it
		// follows the theme without a separate color in the layout.
		findViewById(R.id.rl_title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());
		mIvBack = (ImageView) findViewById(R.id.ivBack);
		mIvBack.setOnClickListener(this);
		mSettingContent = (FrameLayout) findViewById(R.id.setting_content);		
	}
	
	private void initSetting() {
		CamSettingFragment camSettingFragment = new CamSettingFragment();
		// The fragment is tagged with its class name, so the FragmentManager can find it later by
		// that name.
		String tag = camSettingFragment.getClass().getName();

		FragmentManager fragmentManager = getSupportFragmentManager();
		// replace swaps out whatever sits in setting_content. The transaction is not added to the
		// back stack, so back leaves the activity instead of removing the fragment.
		fragmentManager.beginTransaction().replace(R.id.setting_content, camSettingFragment, tag).commit();
	}
	
	private void getBundle() {
		// Any extra that is missing leaves its field null, and the log line then prints null for
		// it.
		mDeviceId = getIntent().getStringExtra("key.device.id");
		mDeviceIP = getIntent().getStringExtra("key.device.ip");
		mDeviceName = getIntent().getStringExtra("key.device.name");
		
		Print.d(TAG, String.format("id : %s, ip : %s, name : %s", mDeviceId, mDeviceIP, mDeviceName));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBack:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the id read from the intent in onCreate, or the value last passed to setDeviceId.
	 */
	public String getDeviceId_2() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}

	public String getDeviceIP() {
		return mDeviceIP;
	}

	public void setDeviceIP(String deviceIP) {
		this.mDeviceIP = deviceIP;
	}
	
	

}
