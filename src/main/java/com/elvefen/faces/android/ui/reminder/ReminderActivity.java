/*
 * Shows one reminder, chosen by the Intent action in onCreate, as a dialog or a toast, and
 * finishes the activity once the user answers or dismisses it. Each action constant in
 * ReminderBroadcast maps to one show method, and the Intent extras carry that reminder's data,
 * such as a phone number, upgrade URL, description, router id or toast text. Banned, kicked and
 * timed-out sessions share showLogoutDialog, which logs out and opens a log-in screen. In onCreate
 * the activity also registers itself for download callbacks and subscribes to
 * "CHECK_APP_UPDATE_CENTER", and it removes both in onDestroy.
 */
package com.elvefen.faces.android.ui.reminder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.FileDownloadProgress;
import com.elvefen.faces.android.http.HttpDownloadCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.impl.SessionManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.LoginByEmailActivity;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.ui.setting.AudioModeActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.SystemIntent;

/**
 * The instance itself is handed to both registrations in onCreate, so it must implement what
 * NIMHttpCallbackManager and UiEventCenter expect.
 */
public class ReminderActivity extends BaseActivity implements HttpDownloadCallbackListener,Handler.Callback {

	// Location of the downloaded upgrade package on external storage
	private static final String UPGRADE_APK_PATH = String.format("%s%s%s", SDCardUtil.getESDString(), "/freepp/",
			"FreePP.apk");

	private ProgressDialog mProgressDialog = null;
	/**
	 * Holds the same instance as this and is assigned at the start of onCreate, before any dialog
	 * is built, so the anonymous listeners finish the activity through it.
	 */
	private Activity self = null;
	/**
	 * Holds the dialog from showLogoutDialog and is replaced each time that method builds one.
	 */
	private AlertDialog kickOffDialog;
	private String downloadApkRequestId;

	/**
	 * Shared negative-button handler for several dialogs, so pressing that button closes the
	 * activity along with the dialog.
	 */
	private OnClickListener mCloseListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (self != null) {
				self.finish();
			}
		}
	};

	/**
	 * Back and touches outside cancel the dialog rather than click a button, so this mirrors
	 * mCloseListener for that path.
	 */
	private OnCancelListener mCancelListener = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (self != null) {
				self.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is added, because requestWindowFeature fails once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		self = this;
		// An action that matches none of the branches shows nothing and leaves the activity open.
		String key = getIntent().getAction();
		Print.i("ReminderActivity",key);
		if (key.equals(ReminderBroadcast.ACTION_REMIND_NEW_INSTALLATION)) {
			showNewInstallationDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_BANNED_USER)) {
			showBannedUserDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_KICKED_USER)) {
			showKickedUserDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_PUBLIC_NOTICE)) {
			showPublicNoticeDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_UPGRADE)) {
			showUpgradeDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_FORCE_UPGRADE)) {
			showForceUpgradeDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_SYSTEM_CALL)) {
			showSystemCallDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_SYSTEM_SMS)) {
			showSystemSmsDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_WIFI_SLEEP_POLICY)) {
			showWifiSleepPolicyDialog();
		} else if(key.equals(ReminderBroadcast.ACTION_REMIND_AUDIO_MODE_SETTING)){
			showAudioModeDialog();
		} else if (key.equals(ReminderBroadcast.ACTION_REMIND_FORWARD_MSG)){
			showToast();
		} else if(ReminderBroadcast.ACTION_REMIND_RECIVER_OCN.equals(key)){
			showReciverOcnDialoe();
		} else if(ReminderBroadcast.ACTION_REMIND_RECIVER_DCN.equals(key)){
			showDCNUserTimeoutDialog();
		} 
		// Paired with the unregister and unsubscribe calls in onDestroy.
		NIMHttpCallbackManager.getInstance().registDownLoadListener(this);
		UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NIMHttpCallbackManager.getInstance().unRegistDownLoadListener(this);
		UiEventCenter.unSubscribe("CHECK_APP_UPDATE_CENTER", this);
	}

	private void showToast() {
		Intent data = getIntent();
		String toast_msg = data.getStringExtra(ReminderBroadcast.KEY_TOAST_CONTENT);
		// A toast is not tied to the activity window, so the activity can finish at once and the
		// toast is still shown.
		Toast.makeText(self, toast_msg, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	private void showReciverOcnDialoe() {
		// Defaults to 0 when the extra is missing, and the id goes on as a decimal string, so 12
		// becomes "12".
		final int routerId = getIntent().getIntExtra(ReminderBroadcast.KEY_OCN_ROUTERID, 0);
		new AlertDialog.Builder(this).setTitle(R.string.STR_DIALOG_NOTE)
				.setMessage(getString(R.string.STR_REMINDER_OCN, routerId))
				.setPositiveButton(R.string.STR_VALIDATE_OK, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OutboundManager.getInstance().enableOutboundCall(String.valueOf(routerId));
						self.finish();
					}
				}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, mCloseListener)
				.setOnCancelListener(mCancelListener).show();
	}
	
	private void showDCNUserTimeoutDialog() {
		// Called before the dialog appears, so it takes effect even if the user never answers.
		SessionManager.forbid();
		NIMAccount account = NIMAccountManager.getInstance().getCurrentAccount();
		// With no current account the identity shows as an empty string, and relogin is false, so
		// only Close is offered.
		showLogoutDialog(null, getString(R.string.STR_REMINDER_DCN_TIMEOUT, account == null ? "" : account.getIdentity()), false);
	}

	/**
	 * The session is over: Close (or Back) logs out and opens the log-in screen of the
	 * account's type (the e-mail one for an e-mail account); a kicked session may also log in again.
	 */
	private void showLogoutDialog(String title, CharSequence message, boolean relogin) {
		final OnClickListener logout = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogoutManagerImpl.getInstance().logout();
				// The account type defaults to "mobile", and only the exact value "email" picks
				// LoginByEmailActivity.
				boolean email = "email".equals(Freepp.getConfig().getString("key.cur.account.type", "mobile"));
				startActivity(new Intent(self, email ? LoginByEmailActivity.class : LoginActivity.class).putExtra("is_logout", true));
				self.finish();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNegativeButton(R.string.STR_REMINDER_CLOSE, logout);
		if (relogin) {
			builder.setPositiveButton(R.string.STR_REMINDER_RELOGIN, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogoutManagerImpl.getInstance().doReLogin(self);
					self.finish();
				}
			});
		}
		kickOffDialog = builder.create();
		// Cancel reuses the logout handler, so pressing Back also logs out and opens the log-in
		// screen.
		kickOffDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				logout.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		// Touches outside are ignored, so only the buttons or Back can close this dialog.
		kickOffDialog.setCanceledOnTouchOutside(false);
		kickOffDialog.show();
	}
	
	private void showAudioModeDialog() {
		// The key is set to false before the dialog shows, whichever button is then pressed.
		Freepp.getConfig().put("key.show.audio.mode.dialog",false);
		showAlertDialogWithOKAndCancel(getString(R.string.STRID_083_026), getString(R.string.STRID_083_031),getString(R.string.STRID_000_001), getString(R.string.STRID_000_059), new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent audioIntent = new Intent(Freepp.context, AudioModeActivity.class);
                // NEW_TASK is required here because the start goes through the application context
                // rather than an activity.
                audioIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Freepp.context.startActivity(audioIntent);
                self.finish();
            }
        }, 
        new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                self.finish();
            }
        });
	}

	private void showNewInstallationDialog() {
		String e164 = getIntent().getStringExtra(ReminderBroadcast.KEY_MOBILE_NUMBER);
		final Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(e164);
		// When no contact matches, the raw number stands in for the name.
		String name = contact != null ? contact.getDisplayName() : e164;
		new AlertDialog.Builder(this).setTitle(R.string.STR_REMINDER_NEW_INSTALLATION)
				.setMessage(getString(R.string.STR_REMINDER_JOINED, name))
				.setPositiveButton(R.string.STR_REMINDER_DETAIL, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A contact id of 0 counts as no stored contact, so Detail then just
						// closes the activity.
						if (contact != null && contact.getContactId() != 0L) {
							Navigator.navigateToContactDetail(self, contact.getContactId());
						}
						self.finish();
					}
				}).setNegativeButton(R.string.STR_REMINDER_CLOSE, mCloseListener).setOnCancelListener(mCancelListener)
				.show();
	}

	private void showWifiSleepPolicyDialog() {
	}

	private void showSystemSmsDialog() {
	}

	private void showSystemCallDialog() {
		final String e164 = getIntent().getStringExtra(ReminderBroadcast.KEY_MOBILE_NUMBER);
		new AlertDialog.Builder(this).setTitle(R.string.STR_DIALOG_NOTE).setMessage(R.string.STR_REMINDER_SYSTEM_CALL)
				.setPositiveButton(R.string.STR_REMINDER_CONTINUE, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SystemIntent.dailGSM(self, e164);
						self.finish();
					}
				}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, mCloseListener).setOnCancelListener(mCancelListener)
				.show();
	}

	private void showForceUpgradeDialog() {
		showUpgradeDialog(false);
	}

	private void showUpgradeDialog() {
		showUpgradeDialog(true);
	}

	/**
	 * Upgrade now downloads the new version; only a plain upgrade may be put off with Cancel.
	 */
	private void showUpgradeDialog(boolean cancelable) {
		String desc = getIntent().getStringExtra(ReminderBroadcast.KEY_UPGRADE_DESC);
		final String url = getIntent().getStringExtra(ReminderBroadcast.KEY_UPGRADE_URL);
		// An absent or empty description is replaced by a default message string.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.STRID_000_060)
				.setMessage(desc == null || desc.isEmpty() ? getString(R.string.STRID_998_028) : desc)
				.setPositiveButton(R.string.STRID_000_060, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This activity is passed in, and the dismiss listener below finishes it
						// right after the click.
						UpgradeManager.getInstance().downloadNewVersionApk(ReminderActivity.this, url);
					}
				}).setCancelable(cancelable);
		if (cancelable) {
			// A null listener still dismisses the dialog, which fires the dismiss listener below.
			builder.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null);
		}
		AlertDialog dialog = builder.create();
		// Dismiss fires for button presses and cancels alike, so every way out of this dialog
		// finishes the activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				self.finish();
			}
		});
		dialog.show();
	}

	private void showPublicNoticeDialog() {
	}

	private void showKickedUserDialog() {
		// With no current account it logs out and closes without a dialog; otherwise the dialog
		// also offers Relogin.
		if (NIMAccountManager.getInstance().getCurrentAccount() == null) {
			LogoutManagerImpl.getInstance().logout();
			finish();
		} else {
			showLogoutDialog(getString(R.string.STR_REMINDER_OFFLINE), getString(R.string.dialog_logged_out), true);
		}
	}

	private void showBannedUserDialog() {
		// Passes relogin false, so a banned user gets only Close, which logs out.
		showLogoutDialog(null, getString(R.string.STR_REMINDER_BANNED), false);
	}

	@Override
	public void downloadCallBackListener(FileDownloadProgress fileDownloadProgress) {
		fileDownloadProgress.getType();
	}

	private void showDownloadProgressDialog(String message, long apkSize) {
	}

	private void showDownloadFailedDialog() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
