/*
 * Shows the main settings list and routes each row click, by index, to a sub-screen, a checkbox
 * toggle, an invite dialog, feedback or an update check. The list holds only placeholder strings,
 * so SettingAdapter draws the rows. onResume refreshes the country-code and outbound text from
 * AccountManager and OutboundManager before redrawing. The update check shows a progress dialog
 * the user cannot dismiss. The activity subscribes to "CHECK_APP_UPDATE_CENTER" from onCreate
 * until onDestroy, and handleMessage closes that dialog, as does onPause if it is still showing.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.mms.sticker.StickerStoreActivity;
import com.quarovex.freeppmobile.android.ui.vcard.VCardActivity;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.NewFunctions;
import com.quarovex.freeppmobile.android.utility.SystemIntent;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements Handler.Callback {

	private ListView listView;
	private SettingAdapter mAdapters;
	private ProgressDialog mCheckAppDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);

		listView = (ListView) findViewById(R.id.setting_listview);
		List<String> list = getList();
		mAdapters = new SettingAdapter(list, this);
		listView.setAdapter(mAdapters);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				Intent intent = new Intent();
				// Positions 0, 3, 8, 11 and 17 do nothing. Positions 19 and 20 exist only in the
				// 21-row list built when DeviceUtil.isDebug() is true.
				switch (position) {
				case 1:
					intent.setClass(Freepp.context, VCardActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(Freepp.context, SecurityCenterActivity.class);
					startActivity(intent);
					break;
				case 4:
					intent.setClass(Freepp.context, SettingMsgListActivity.class);
					startActivity(intent);
					break;
				case 5:
					intent.setClass(Freepp.context, SettingRingTongListActivity.class);
					startActivity(intent);
					break;
				case 6:
					// Flips the row's checkbox directly and saves the new state under
					// key.setting.check.network.
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_setting);
					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						Freepp.getConfig().put("key.setting.check.network", false);
					} else {
						checkBox.setChecked(true);
						Freepp.getConfig().put("key.setting.check.network", true);
					}
					break;
				case 7:
					NewFunctions.hideNewFunction(4);
					Intent stickerIntent = new Intent(SettingActivity.this, StickerStoreActivity.class);
					startActivity(stickerIntent);
					break;
				case 9:
					intent.setClass(Freepp.context, OutboundAbout.class);
					startActivity(intent);
					break;
				case 10:
					intent.setClass(Freepp.context, SettingCountryCodeActivty.class);
					startActivity(intent);
					break;
				case 12:
					createInviteDialog(SettingActivity.this).show();

					break;
				case 13:
					intent.putExtra("mLink", "");
					intent.setClass(Freepp.context, WebViewActivity.class);
					startActivity(intent);
					break;
				case 14:
					FeedbackAgent agent = new FeedbackAgent(SettingActivity.this);
					agent.startFeedbackActivity();

					break;
				case 15:
					// Each tap creates a new dialog in this field. The user cannot dismiss it, so
					// it stays until handleMessage or onPause cancels it.
					mCheckAppDialog = new ProgressDialog(SettingActivity.this);
					mCheckAppDialog.setMessage(SettingActivity.this.getString(R.string.STR_SETTING_UPDATE_CHECKING));
					mCheckAppDialog.setCancelable(false);
					mCheckAppDialog.show();
					Freepp.http_kit.checkUpgrade(true);
					break;
				case 16:
					intent.setClass(Freepp.context, AboutActivity.class);
					startActivity(intent);
					break;
				case 18:
					intent.setClass(Freepp.context, SettingClearAccountActivity.class);
					startActivity(intent);
					break;
				case 19:
					intent.setClass(SettingActivity.this, ShowContentsActivity.class);
					intent.putExtra("show_type", 0);
					startActivity(intent);
					break;
				case 20:
					intent.setClass(SettingActivity.this, ShowContentsActivity.class);
					intent.putExtra("show_type", 1);
					startActivity(intent);
					break;

				default:
					break;
				}
			}
		});
		// Paired with the unsubscribe in onDestroy.
		UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unsubscribe("CHECK_APP_UPDATE_CENTER", this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String mOutBound ="";
		String mCountryCode ="";
		// Each value stays an empty string when its feature is off, so the adapter is handed ""
		// rather than the value from an earlier resume.
		boolean isNeed = Freepp.getConfig().isNeedSetLocalCountry();
		if(isNeed){
			mCountryCode = AccountManager.getInstance().getCurrentAccount().countryCode;
		}
		boolean isOn = OutboundManager.getInstance().isOuboundEnabled();
		if(isOn){
			mOutBound = OutboundManager.getInstance().getOutboundName();
		}
		
		mAdapters.changeCountryCode(mCountryCode);
		mAdapters.changeOutbound(mOutBound);
		mAdapters.notifyDataSetChanged();
		
	}

	private Dialog createInviteDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.STR_RECENTCALL_LPRESS_UNFREEPP_INVITATION);
		builder.setItems(new String[] { getResources().getString(R.string.STR_SETTING_INVITE_BY_SMS),
				getResources().getString(R.string.STR_SETTING_INVITE_BY_MAIL) }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which follows the order of the two items: 0 is SMS, 1 is mail.
				switch (which) {
				case 0:
					sendInviteSMS(R.string.STR_SETTING_INVITE_SMS);
					break;
				case 1:
					sendInviteMail(R.string.STR_SETTING_INVITE_EMAIL, R.string.STR_SETTING_INVITE_EMAIL_TITLE);
					break;
				}
			}
		});
		return builder.create();
	}

	private void sendInviteSMS(int message) {
		String messageString = getString(message);
		// Passes no recipient, only the invite text.
		SystemIntent.sendSms(this, "", messageString);
	}

	private void sendInviteMail(int strSettingInviteMail,int mailSubject) {
		// The subject resource goes in before the message resource, the reverse of this method's
		// parameter order.
		SystemIntent.sendEmail(this, getString(mailSubject), getString(strSettingInviteMail));
	}

	/**
	 * Every entry is an empty string, so the list only sets how many rows the adapter gets: 19, or
	 * 21 when DeviceUtil.isDebug() returns true.
	 */
	public List<String> getList() {
		
		// Despite its name, this holds isDebug()'s own result, so true here adds the two rows.
		boolean debugDisabled = DeviceUtil.isDebug();
		List<String> list = new ArrayList<String>();
		// Debug builds show two extra rows
		int len = 19;
		if(debugDisabled){
			len = 21;
		}
		for (int i = 0; i < len; i++) {
			list.add("");
		}
		return list;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels an update-check dialog that is still showing when the screen is paused.
		if (mCheckAppDialog != null && mCheckAppDialog.isShowing())
			mCheckAppDialog.cancel();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Skips the dialog and the toast once the activity is finishing.
		if (!this.isFinishing()) {
			switch (msg.what) {
			case 9020000:
				if (mCheckAppDialog != null)
					mCheckAppDialog.cancel();
				// An arg1 of 1 shows the network-error toast; any other arg1 shows
				// STR_SETTING_UPDATE_NEWSET.
				if (msg.arg1 == 1) {
					Toast.makeText(Freepp.context, R.string.STR_SETTING_UPDATE_NETWORK_ERROR, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Freepp.context, R.string.STR_SETTING_UPDATE_NEWSET, Toast.LENGTH_LONG).show();
				}

				break;

			}
		}
		// Returning false lets the Handler's own handleMessage run as well, per the
		// Handler.Callback contract.
		return false;
	}
}
