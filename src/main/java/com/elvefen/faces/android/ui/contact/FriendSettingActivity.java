/*
 * Fills the friend detail screen once, at creation, from the parcelled profile and gives the title
 * bar the current theme color; the back control performs the normal back action.
 */
package com.elvefen.faces.android.ui.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * Shows a friend's name (the alias the user gave, if any, in the title bar) and name. It requires a FriendProfile under the
 * "remoteProfile" extra.
 */
public class FriendSettingActivity extends BaseActivity
{
	public static final String	TAG	= FriendSettingActivity.class.getSimpleName();

	private View m_mainView;
	private RelativeLayout rlTitleBar;

	private TextView tvTitleProfileName;
	private TextView tvProfileName;

	private LinearLayout llBack;

	private FriendProfile	profile;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_mainView = (View) this.getLayoutInflater().inflate(R.layout.activity_friend_info_setting, null);
		setContentView(m_mainView);

		// Must be read before findViews, which sets both name views from it.
		profile = getIntent().getParcelableExtra("remoteProfile");

		findViews();
		initViewData();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void findViews()
	{
		llBack=(LinearLayout)findViewById(R.id.ll_back);
		llBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				onBackPressed();
			}

		});

		rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

		tvTitleProfileName = (TextView) findViewById(R.id.tv_title_profile_name);
		// Set to the name here; initViewData may then replace it with the alias, so findViews must
		// run first.
		tvTitleProfileName.setText(profile.getName());

		tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
		tvProfileName.setText(profile.getName());
	}

	private void initViewData()
	{
		FriendSetting setting = profile.getFriendSetting();
		// A missing setting or an empty alias leaves the title showing the name.
		if (setting != null && !TextUtils.isEmpty(setting.getAlias()))
		{
			tvTitleProfileName.setText(setting.getAlias());
		}
	}

	@Override
	public void onStop()
	{
		Log.i(TAG, "onStop");

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");

		super.onDestroy();
	}
}
