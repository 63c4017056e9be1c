/*
 * Shows a menu of device settings and opens the matching sub-screen for each entry the user taps.
 * Each sub-screen receives the device number, ip and url from this activity's intent, the current
 * CGI cookie, and the password held in mPassword. The password starts as the launching intent's
 * "pawd" extra and is replaced whenever a sub-screen returns RESULT_OK; the new value is then
 * written back into this activity's intent and result. When launched with ACTION_SSID_SETTING, the
 * activity skips the menu on resume, opens the network screen directly and finishes.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.utility.Print;

public class CamtalkFunctionSettingActivity extends Activity {
	private static final String TAG = CamtalkFunctionSettingActivity.class.getSimpleName();
	public static String ACTION_CGI_SETTING = "action.cgi.setting";
	public static String ACTION_DCN_SETTING = "action.dcn.setting";
	public static String ACTION_SSID_SETTING = "action.ssid.setting";
	
	public static final int FROM_UPNPLIST = 2;
	
	private TextView btnNetwork;
	private TextView btnFastdial;
	private TextView btnAnswer;
	private TextView btnVoicemms;
	private TextView btnMotiondetect;
	private TextView btnRecordpicture;
	private TextView btnOthers;
	private TextView btnAbout;
	
	/**
	 * Read in onCreate before any entry can be tapped and replaced in onActivityResult, so each
	 * later launch forwards the latest password.
	 */
	private String mPassword;
	private View gray_block1;
	
	/**
	 * One listener serves all eight entries; only the target class depends on the view id, and
	 * every launch gets the same set of extras.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.camtalk_function_setting_network_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingNetworkActivity.class);
				break;

			case R.id.camtalk_function_setting_fastdial_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingFastdialActivity.class);
				break;
				
			case R.id.camtalk_function_setting_answer_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingAnswerActivity.class);
				break;
				
			case R.id.camtalk_function_setting_voicemms_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingVoicemmsActivity.class);
				break;
				
			case R.id.camtalk_function_setting_motiondetect_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingMotiondetectStatusActivity.class);
				break;
				
			case R.id.camtalk_function_setting_recordpicture_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingRecordpictureActivity.class);
				break;
				
			case R.id.camtalk_function_setting_others_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingOthersActivity.class);
				break;
				
			case R.id.camtalk_function_setting_about_btn:
				intent.setClass(CamtalkFunctionSettingActivity.this, CamtalkFunctionSettingAboutActivity.class);
				break;

			default:
				break;
			}
			intent.putExtra("number", getIntent().getStringExtra("number"));
			intent.putExtra("ip", getIntent().getStringExtra("ip"));
			// The cookie is read from CamtalkCgiUtil at click time rather than from this
			// activity's intent, so each launch carries the current value.
			intent.putExtra("cookie", CamtalkCgiUtil.getCookie());
			intent.putExtra("pawd", mPassword);
			intent.putExtra("url", getIntent().getStringExtra("url"));
			// Every entry uses request code 0, so onActivityResult cannot tell which sub-screen
			// answered and treats them all alike.
			startActivityForResult(intent,0);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting);
		
		btnNetwork = (TextView) findViewById(R.id.camtalk_function_setting_network_btn);
		btnFastdial = (TextView) findViewById(R.id.camtalk_function_setting_fastdial_btn);
		btnAnswer = (TextView) findViewById(R.id.camtalk_function_setting_answer_btn);
		btnVoicemms = (TextView) findViewById(R.id.camtalk_function_setting_voicemms_btn);
		btnMotiondetect = (TextView) findViewById(R.id.camtalk_function_setting_motiondetect_btn);
		btnRecordpicture = (TextView) findViewById(R.id.camtalk_function_setting_recordpicture_btn);
		btnOthers = (TextView) findViewById(R.id.camtalk_function_setting_others_btn);
		btnAbout = (TextView) findViewById(R.id.camtalk_function_setting_about_btn);
		
		gray_block1 = findViewById(R.id.camtalk_function_setting_gray_background_block1);
		
		btnNetwork.setOnClickListener(btnClickListener);
		btnFastdial.setOnClickListener(btnClickListener);
		btnAnswer.setOnClickListener(btnClickListener);
		btnVoicemms.setOnClickListener(btnClickListener);
		btnMotiondetect.setOnClickListener(btnClickListener);
		btnRecordpicture.setOnClickListener(btnClickListener);
		btnOthers.setOnClickListener(btnClickListener);
		btnAbout.setOnClickListener(btnClickListener);
		mPassword = getIntent().getStringExtra("pawd");
		
		// Without a device IP the network settings entry is disabled
		String ip = getIntent().getStringExtra("ip");
		LinearLayout comment = (LinearLayout) findViewById(R.id.camtalk_function_setting_network_comment);
		// With an ip, the explanatory note is hidden. Without one, the gray block is hidden and
		// the network entry is dimmed and disabled.
		if(ip != null){
			comment.setVisibility(View.GONE);
		}else{
			gray_block1.setVisibility(View.GONE);
			btnNetwork.setTextColor(Color.parseColor("#666666"));
			// This must run after setOnClickListener above, because setting a click listener makes
			// the view clickable again.
			btnNetwork.setClickable(false);
		}
		
		Print.d(TAG, getIntent().getAction());
		
	}
	
	@Override
	protected void onResume() {
		// This check runs on every resume, but finish() below ends the activity, so the redirect
		// happens at most once per launch.
		super.onResume();
		// When opened for SSID setup, go straight on to the network settings
		if(ACTION_SSID_SETTING.equals(getIntent().getAction())){
			Intent intent = new Intent();
			intent.setClass(this, CamtalkFunctionSettingNetworkActivity.class);
			// The action is passed on so the network screen also receives ACTION_SSID_SETTING. It
			// is started without a result, so any password it changes does not come back here.
			intent.setAction(ACTION_SSID_SETTING);
			intent.putExtra("number", getIntent().getStringExtra("number"));
			intent.putExtra("ip", getIntent().getStringExtra("ip"));
			intent.putExtra("cookie", CamtalkCgiUtil.getCookie());
			intent.putExtra("pawd", mPassword);
			intent.putExtra("url", getIntent().getStringExtra("url"));
			startActivity(intent);
			// Finishing removes the menu from the back stack, so leaving the network screen
			// returns to whatever launched this activity.
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Other result codes leave mPassword and this activity's result unchanged.
		if(resultCode == RESULT_OK){
			// A sub-screen returning RESULT_OK is expected to supply data that carries a "pawd"
			// extra.
			mPassword = data.getExtras().getString("pawd");
			Bundle bundle = new Bundle();
			bundle.putString("pawd", mPassword);
			// Example: if the activity was launched with pawd "a" and a sub-screen returns "b",
			// the intent now holds "b" next to the original number, ip and url. That whole intent
			// becomes this activity's RESULT_OK data for its caller.
			getIntent().putExtras(bundle);
			setResult(RESULT_OK, getIntent());
		}
	}
}
