/*
 * Shows twelve theme-colour rows and lets the user pick one for the current profile. Rows that
 * other local profiles already use are disabled. A pick is written into the current profile object
 * and sent with NIMProfileManager.requestSetProfile. The result comes back through the
 * "NIM_PROFILE_TOPIC" subscription, which is held only between onResume and onPause, and arrives
 * in handleMessage. On success the chosen colour is saved to config, a change-profile message is
 * posted, and the screen relaunches itself with IS_CHANGE_COLOR set. On failure handleError rolls
 * the selection back to lastCheck.
 */
package com.elvefen.faces.android.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.NavigatorBroadcast;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MeThemeColorActivity extends BaseActivity implements
		View.OnClickListener, Handler.Callback {
	public static final String TAG = "MeThemeColorActivity";
	/**
	 * Intent extra key; reStart sets it to true so the relaunched screen knows a colour change
	 * just happened.
	 */
	public static final String IS_CHANGE_COLOR = "is_change_color";
	private View m_mainView;
	private RelativeLayout rlTitleBar;
	private LinearLayout llBack;
	private RelativeLayout rl1;
	private RelativeLayout rl2;
	private RelativeLayout rl3;
	private RelativeLayout rl4;
	private RelativeLayout rl5;
	private RelativeLayout rl6;
	private RelativeLayout rl7;
	private RelativeLayout rl8;
	private RelativeLayout rl9;
	private RelativeLayout rl10;
	private RelativeLayout rl11;
	private RelativeLayout rl12;
	private RadioButton ivCheck1;
	private RadioButton ivCheck2;
	private RadioButton ivCheck3;
	private RadioButton ivCheck4;
	private RadioButton ivCheck5;
	private RadioButton ivCheck6;
	private RadioButton ivCheck7;
	private RadioButton ivCheck8;
	private RadioButton ivCheck9;
	private RadioButton ivCheck10;
	private RadioButton ivCheck11;
	private RadioButton ivCheck12;
	private TextView tvProfileName1;
	private TextView tvProfileName2;
	private TextView tvProfileName3;
	private TextView tvProfileName4;
	private TextView tvProfileName5;
	private TextView tvProfileName6;
	private TextView tvProfileName7;
	private TextView tvProfileName8;
	private TextView tvProfileName9;
	private TextView tvProfileName10;
	private TextView tvProfileName11;
	private TextView tvProfileName12;
	private ImageView ivColor1;
	private ImageView ivColor2;
	private ImageView ivColor3;
	private ImageView ivColor4;
	private ImageView ivColor5;
	private ImageView ivColor6;
	private ImageView ivColor7;
	private ImageView ivColor8;
	private ImageView ivColor9;
	private ImageView ivColor10;
	private ImageView ivColor11;
	private ImageView ivColor12;
	/**
	 * Position of the selected row in the row lists, -1 until initViewData runs. It is used
	 * directly as a list index, so it must stay within 0..11 whenever a handler or handleError
	 * reads it.
	 */
	private int currentCheck = -1;
	/**
	 * Selection in force before the latest pending change; handleError restores it if the server
	 * rejects the new colour.
	 */
	private int lastCheck = -1;

	private MyProfile profile;
	/**
	 * Read once in onCreate and decides whether back navigation restarts MainActivity or behaves
	 * normally.
	 */
	private boolean isChangeColor;

	/**
	 * The four lists are parallel: position i holds the views suffixed i+1, and i is also the
	 * colour index sent for that row.
	 */
	private ArrayList<RelativeLayout> rlList;
	private ArrayList<RadioButton> ivCheckList;
	private ArrayList<TextView> tvProfileNameList;
	/**
	 * Filled with the mapped colour index of every local profile on each initViewData pass.
	 */
	private ArrayList<Integer> colorIndexList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The view is inflated here so that setContentView can follow, and findViews, which relies
		// on findViewById, must come after setContentView.
		m_mainView = getLayoutInflater().inflate(R.layout.activity_me_theme_color, null);
		isChangeColor = getIntent().getBooleanExtra(IS_CHANGE_COLOR, false);
		setContentView(m_mainView);
		findViews();
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the radio states and labels are rebuilt from ThemeUtils and the
		// local profiles each time the screen returns. Subscribing after that means results are
		// only delivered once the lists exist.
		initViewData();
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		Log.i(TAG, "onResume");
	};

	public void findViews() {
		rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
		// The title bar takes the active theme colour; because reStart recreates the activity,
		// this line is what shows a newly applied colour.
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

		llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);

		rl1 = (RelativeLayout) findViewById(R.id.rl_1);
		rl2 = (RelativeLayout) findViewById(R.id.rl_2);
		rl3 = (RelativeLayout) findViewById(R.id.rl_3);
		rl4 = (RelativeLayout) findViewById(R.id.rl_4);
		rl5 = (RelativeLayout) findViewById(R.id.rl_5);
		rl6 = (RelativeLayout) findViewById(R.id.rl_6);
		rl7 = (RelativeLayout) findViewById(R.id.rl_7);
		rl8 = (RelativeLayout) findViewById(R.id.rl_8);
		rl9 = (RelativeLayout) findViewById(R.id.rl_9);
		rl10 = (RelativeLayout) findViewById(R.id.rl_10);
		rl11 = (RelativeLayout) findViewById(R.id.rl_11);
		rl12 = (RelativeLayout) findViewById(R.id.rl_12);

		ivCheck1 = (RadioButton) findViewById(R.id.iv_check_1);
		ivCheck2 = (RadioButton) findViewById(R.id.iv_check_2);
		ivCheck3 = (RadioButton) findViewById(R.id.iv_check_3);
		ivCheck4 = (RadioButton) findViewById(R.id.iv_check_4);
		ivCheck5 = (RadioButton) findViewById(R.id.iv_check_5);
		ivCheck6 = (RadioButton) findViewById(R.id.iv_check_6);
		ivCheck7 = (RadioButton) findViewById(R.id.iv_check_7);
		ivCheck8 = (RadioButton) findViewById(R.id.iv_check_8);
		ivCheck9 = (RadioButton) findViewById(R.id.iv_check_9);
		ivCheck10 = (RadioButton) findViewById(R.id.iv_check_10);
		ivCheck11 = (RadioButton) findViewById(R.id.iv_check_11);
		ivCheck12 = (RadioButton) findViewById(R.id.iv_check_12);

		tvProfileName1 = (TextView) findViewById(R.id.tvProfileName1);
		tvProfileName2 = (TextView) findViewById(R.id.tvProfileName2);
		tvProfileName3 = (TextView) findViewById(R.id.tvProfileName3);
		tvProfileName4 = (TextView) findViewById(R.id.tvProfileName4);
		tvProfileName5 = (TextView) findViewById(R.id.tvProfileName5);
		tvProfileName6 = (TextView) findViewById(R.id.tvProfileName6);
		tvProfileName7 = (TextView) findViewById(R.id.tvProfileName7);
		tvProfileName8 = (TextView) findViewById(R.id.tvProfileName8);
		tvProfileName9 = (TextView) findViewById(R.id.tvProfileName9);
		tvProfileName10 = (TextView) findViewById(R.id.tvProfileName10);
		tvProfileName11 = (TextView) findViewById(R.id.tvProfileName11);
		tvProfileName12 = (TextView) findViewById(R.id.tvProfileName12);

		ivColor1 = (ImageView) findViewById(R.id.iv_color_1);
		ivColor2 = (ImageView) findViewById(R.id.iv_color_2);
		ivColor3 = (ImageView) findViewById(R.id.iv_color_3);
		ivColor4 = (ImageView) findViewById(R.id.iv_color_4);
		ivColor5 = (ImageView) findViewById(R.id.iv_color_5);
		ivColor6 = (ImageView) findViewById(R.id.iv_color_6);
		ivColor7 = (ImageView) findViewById(R.id.iv_color_7);
		ivColor8 = (ImageView) findViewById(R.id.iv_color_8);
		ivColor9 = (ImageView) findViewById(R.id.iv_color_9);
		ivColor10 = (ImageView) findViewById(R.id.iv_color_10);
		ivColor11 = (ImageView) findViewById(R.id.iv_color_11);
		// On first launch initViewData runs twice, here and again from onResume; each pass builds
		// fresh lists and replaces the row listeners rather than adding to them.
		initViewData();
	}

	private void initViewData() {
		// ThemeUtils.getCurrentIndex() is used directly as a list position on the next lines, so a
		// value outside 0..11 would throw IndexOutOfBoundsException.
		currentCheck = ThemeUtils.getCurrentIndex();
		lastCheck = currentCheck;
		rlList = new ArrayList<RelativeLayout>();
		rlList.add(rl1);
		rlList.add(rl2);
		rlList.add(rl3);
		rlList.add(rl4);
		rlList.add(rl5);
		rlList.add(rl6);
		rlList.add(rl7);
		rlList.add(rl8);
		rlList.add(rl9);
		rlList.add(rl10);
		rlList.add(rl11);
		rlList.add(rl12);
		ivCheckList = new ArrayList<RadioButton>();
		ivCheckList.add(ivCheck1);
		ivCheckList.add(ivCheck2);
		ivCheckList.add(ivCheck3);
		ivCheckList.add(ivCheck4);
		ivCheckList.add(ivCheck5);
		ivCheckList.add(ivCheck6);
		ivCheckList.add(ivCheck7);
		ivCheckList.add(ivCheck8);
		ivCheckList.add(ivCheck9);
		ivCheckList.add(ivCheck10);
		ivCheckList.add(ivCheck11);
		ivCheckList.add(ivCheck12);
		// Only the active colour is checked here; other buttons keep whatever state the layout or
		// an earlier pass left them in.
		ivCheckList.get(currentCheck).setChecked(true);
		tvProfileNameList = new ArrayList<TextView>();
		tvProfileNameList.add(tvProfileName1);
		tvProfileNameList.add(tvProfileName2);
		tvProfileNameList.add(tvProfileName3);
		tvProfileNameList.add(tvProfileName4);
		tvProfileNameList.add(tvProfileName5);
		tvProfileNameList.add(tvProfileName6);
		tvProfileNameList.add(tvProfileName7);
		tvProfileNameList.add(tvProfileName8);
		tvProfileNameList.add(tvProfileName9);
		tvProfileNameList.add(tvProfileName10);
		tvProfileNameList.add(tvProfileName11);
		tvProfileNameList.add(tvProfileName12);
		colorIndexList = new ArrayList<Integer>();
		List<MyProfile> list = NIMProfileManager.getInstance()
				.getAllLocalProfiles();
		// For an empty profile list no row is disabled and no label is shown.
		for (int i = 0; i < list.size(); i++) {
			MyProfile profile = list.get(i);
			// The profile's stored colour is mapped through ThemeUtils.checkColorIndex before it
			// is used as a row position, so every profile lands on one of the twelve rows.
			int index = ThemeUtils.checkColorIndex(profile.getColorIndex());
			colorIndexList.add(index);
			// A colour owned by another profile locks its row: both the row and its radio button
			// are disabled, the button is dimmed to 20% opacity, and the owner's name is shown.
			// For example, a profile using index 5 greys out rl6.
			if (index != currentCheck) {
				rlList.get(index).setEnabled(false);
				ivCheckList.get(index).setEnabled(false);
				ivCheckList.get(index).setAlpha(0.2f);
				tvProfileNameList.get(index).setText(profile.getName());
				tvProfileNameList.get(index).setVisibility(View.VISIBLE);
			} else {
				// The active colour's row is labelled with the current profile's name, which is
				// looked up in getCurrentLocalProfiles by Util.getCurrentProfileId(), rather than
				// with the name of the profile from the loop.
				tvProfileNameList.get(index).setText(NIMProfileManager
						.getInstance().getCurrentLocalProfiles()
						.get(Util.getCurrentProfileId()).getName());
				tvProfileNameList.get(index).setVisibility(View.VISIBLE);
			}
		}
		rl1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row that is already selected sends nothing. It only re-asserts the
				// checked state, because the tap may have toggled the radio button.
				if (currentCheck == 0) {
					ivCheck1.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}
				// The selection moves before the server answers. For example, with currentCheck 3,
				// a tap here sets lastCheck to 3 and currentCheck to 0 and checks button 0. The
				// progress dialog stays up until handleMessage receives the result.
				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 0;
					ivCheckList.get(currentCheck).setChecked(true);
					// The profile is fetched fresh on each tap, and its colour index is changed
					// locally before the request is sent. handleError later writes lastCheck back
					// into this same lookup if the request fails.
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(0);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					// Offline, only the tapped button is unchecked; currentCheck and lastCheck
					// keep their values, so the previous selection stays in force.
					handleNoNetworkState();
					ivCheckList.get(0).setChecked(false);
				}
			}
		});
		// Same flow as the first row, for colour index 1.
		rl2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 1) {
					ivCheck2.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}
				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 1;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(1);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(1).setChecked(false);
				}
			}
		});
		// Same flow for colour index 2; the three assignments must stay in order (uncheck old,
		// record lastCheck, set currentCheck) so that rollback can find the previous row.
		rl3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 2) {
					ivCheck3.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}
				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 2;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(2);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(2).setChecked(false);
				}
			}
		});
		// Same flow for colour index 3.
		rl4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 3) {
					ivCheck4.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 3;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(3);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(3).setChecked(false);
				}
			}
		});
		// Same flow for colour index 4. The already-selected branch here only re-checks the
		// current button.
		rl5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 4) {
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 4;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(4);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(4).setChecked(false);
				}
			}
		});
		// Same flow for colour index 5.
		rl6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 5) {
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 5;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(5);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(5).setChecked(false);
				}
			}
		});
		// Same flow for colour index 6.
		rl7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 6) {
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 6;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(6);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(6).setChecked(false);
				}
			}
		});
		// Same flow for colour index 7; the value passed to setColorIndex must match the
		// currentCheck assigned a few lines down.
		rl8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 7) {
					ivCheck2.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 7;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(7);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(7).setChecked(false);
				}
			}
		});
		// Same flow for colour index 8.
		rl9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 8) {
					ivCheck2.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 8;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(8);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(8).setChecked(false);
				}
			}
		});
		// Same flow for colour index 9.
		rl10.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 9) {
					ivCheck2.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 9;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(9);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(9).setChecked(false);
				}
			}
		});
		// Same flow for colour index 10.
		rl11.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 10) {
					ivCheck2.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 10;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(10);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(10).setChecked(false);
				}
			}
		});
		// Same flow for the twelfth row, colour index 11, the highest index the lists hold.
		rl12.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentCheck == 11) {
					ivCheck2.setChecked(false);
					ivCheckList.get(currentCheck).setChecked(true);
					return;
				}

				if (HttpUtil.isInternetAvailable()) {
					showProDlg(getString(R.string.STRID_000_053));
					ivCheckList.get(currentCheck).setChecked(false);
					lastCheck = currentCheck;
					currentCheck = 11;
					ivCheckList.get(currentCheck).setChecked(true);
					profile = NIMProfileManager.getInstance()
							.getCurrentLocalProfiles()
							.get(Util.getCurrentProfileId());
					profile.setColorIndex(11);
					NIMProfileManager.getInstance().requestSetProfile(
							Util.getCurrentProfileId(), profile);
				} else {
					handleNoNetworkState();
					ivCheckList.get(11).setChecked(false);
				}
			}
		});
		// Gives the profile field an initial value before any tap; each tap later replaces it with
		// a fresh lookup.
		profile = NIMProfileManager.getInstance().getCurrentLocalProfiles()
				.get(Util.getCurrentProfileId());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the subscribe in onResume, so results that arrive while paused are not
		// delivered to this screen.
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// After reStart the task was cleared and holds only this screen, so a plain back would
			// leave the app. Instead MainActivity is started in a new cleared task and told to
			// navigate to conversations.
			if (isChangeColor) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONV);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			} else {
				onBackPressed();
			}

			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Same rule as the back arrow in onClick: if the screen was relaunched after a colour
		// change, rebuild MainActivity instead of popping the stack.
		if (isChangeColor) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(NavigatorBroadcast.ACTION_NAVI_TO_CONV);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// result of the color index change request
		case NIMProfileUiMessage.MSG_SET_PROFILE_WHAT:
			// The dialog shown by the row handlers is dismissed here whether the request succeeded
			// or failed.
			hideProDlg();
			handleModifyProfileColorIndexResult(msg);
			break;
		}
		// The result is always false, and message types other than the set-profile result are
		// ignored.
		return false;
	}
	
	private void handleModifyProfileColorIndexResult(Message msg) {
		Bundle data = msg.getData();
		// Only the exact code "SetProfile.Success" counts as success; a missing code makes equals
		// return false and takes the error path.
		String code = data.getString("key.request.code");
		if("SetProfile.Success".equals(code)){
			// Stores under "key.profile.color" the entry of ThemeUtils.getProfileColorArray() at
			// ThemeUtils.getCurrentIndex().
			Freepp.getConfig().put("key.profile.color", ThemeUtils.getProfileColorArray()[ThemeUtils.getCurrentIndex()]);
			notifyChangeProfile();
		}else{
			// The rollback runs first; then the toast reports the server code.
			handleError(msg);
			Print.toastForHttpCallback(code, "SetProfile");
		}
	}
	
	private void notifyChangeProfile() {
		// The message carries only its what value and an empty bundle; listeners learn that the
		// profile changed, not which colour it took.
		Message notifyMsg = Message.obtain();
		// profile changed notification
		notifyMsg.what = NIMProfileUiMessage.MSG_CHANGE_PROFILE_WHAT;
		Bundle bundle = new Bundle();
		notifyMsg.setData(bundle);
		sendMessage(notifyMsg);
	}
	
	private void sendMessage(Message msg) {
		// Every successful change goes through here, so posting is always followed by relaunching
		// this screen.
		UiEventCenter.post("NIM_PROFILE_TOPIC", msg);
		reStart();
	}
	private void reStart() {
		// The relaunch replaces this screen in a cleared task. IS_CHANGE_COLOR is set so that back
		// navigation rebuilds MainActivity, and findViews repaints the title bar with the new
		// colour.
		Intent intent = new Intent(this, MeThemeColorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(IS_CHANGE_COLOR, true);
		finish();
		startActivity(intent);
	}
	
	@Override
	public void handleError(Message msg) {
		super.handleError(msg);
		// Dismissed here as well because this method can also be reached through the override
		// without passing through handleMessage.
		hideProDlg();
		// The local profile's colour index is reset to the last accepted value, undoing the change
		// the row handler made before sending.
		profile = NIMProfileManager.getInstance().getCurrentLocalProfiles().get(Util.getCurrentProfileId());
		profile.setColorIndex(lastCheck);
		// Moves the check back. For example, with currentCheck 0 and lastCheck 3, button 0 is
		// unchecked and button 3 is checked again. If the two indices are equal, nothing visible
		// changes.
		ivCheckList.get(currentCheck).setChecked(false);
		currentCheck = lastCheck;
		ivCheckList.get(currentCheck).setChecked(true);
	}
}
