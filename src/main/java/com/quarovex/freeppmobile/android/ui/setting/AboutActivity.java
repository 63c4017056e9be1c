package com.quarovex.freeppmobile.android.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.SystemInfo;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.webview.WebViewActivity;

import java.util.Locale;

public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initViews();
	}

	private void initViews() {
		TextView textViewVersion = (TextView) findViewById(R.id.txt_version);
		TextView textViewFreeppurl = (TextView) findViewById(R.id.txt_FreePPUrl);
		String versionname = SystemInfo.getVersionName();
		textViewVersion.setText(versionname);
		SpannableString freepp_url = new SpannableString(getString(R.string.STR_LOGIN_MENU_SERVER_ADDRESS));
		// The color and underline are set on the TextView's paint rather than as spans, so they
		// apply to the whole text; the SpannableString itself carries no spans here.
		textViewFreeppurl.getPaint().setColor(
				getResources().getColor(R.color.trgb_ff00aacc));
		/** 设置下划线 */
		textViewFreeppurl.getPaint().setUnderlineText(true);
		textViewFreeppurl.setText(freepp_url);
		textViewFreeppurl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this,
						WebViewActivity.class);
				intent.setData(Uri.parse(String.format(Locale.US,
						"http://%s", getString(R.string.STR_LOGIN_MENU_SERVER_ADDRESS))));
				startActivity(intent);
			}
		});

	}
	
}
