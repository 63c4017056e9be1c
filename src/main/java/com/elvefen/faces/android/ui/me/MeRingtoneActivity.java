/*
 * Shows the activity_me_ringtone screen, tints its title bar with the current theme color and
 * sends the back control to onBackPressed. It follows the same lifecycle pattern as the other
 * profile screens: it subscribes to "NIM_PROFILE_TOPIC" in onCreate, unsubscribes in onDestroy,
 * and only logs successful profile-search results in handleMessage. initViewData has an empty
 * body, so its calls from onCreate, findViews and onResume have no visible effect.
 */
package com.elvefen.faces.android.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;

public class MeRingtoneActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

	public static final String TAG = MeRingtoneActivity.class.getSimpleName();
	private View m_mainView;
	
	private RelativeLayout rlTitleBar;
	private LinearLayout llBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		m_mainView = getLayoutInflater().inflate(R.layout.activity_me_ringtone, null);
		setContentView(m_mainView);
		findViews();
		initViewData();
		// The subscription stays active until onDestroy, so profile messages reach handleMessage
		// even while the screen is stopped.
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
	
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        initViewData();
        Log.i(TAG, "onResume");
	}

	/**
	 * The title bar color is read from ThemeUtils only here, at creation, so a theme change made
	 * while this screen exists appears only after it is recreated.
	 */
	public void findViews() {
		
		rlTitleBar = (RelativeLayout)findViewById(R.id.rl_title_bar);
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		
		llBack = (LinearLayout)findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
		
		initViewData();
	}

 
	private void initViewData() {

	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	/**
	 * Only the back control is wired to this listener; any other id matches no case and does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		case R.id.ll_back:
			onBackPressed();
			break;
			
		}
		
	}
	
	/**
	 * The message id is checked before the request code, so the bundle string is read only for
	 * search-profile messages. Each returned profile's pid, name and nickname is logged. Returning
	 * false marks the message as not consumed here.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		if (msg.what == NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT
				&& data.getString("key.request.code").equals("SearchProfile.Success")) {
			ArrayList<MyProfile> searchProfileList = data.getParcelableArrayList("key.data");
			for (int i = 0; i < searchProfileList.size(); i++) {
				Print.d(TAG, "pid : " + searchProfileList.get(i).getPid());
				Print.d(TAG, "name : " + searchProfileList.get(i).getName());
				Print.d(TAG, "nickname : " + searchProfileList.get(i).getNickname());
			}
		}

		return false;
	}

}
