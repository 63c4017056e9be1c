/*
 * Shows a single reminder dialog chosen by the launching intent's action, reading that reminder's
 * details from intent extras keyed by ReminderBroadcast constants. onCreate dispatches to one show
 * method per action. Each dialog path ends in finish(), either through the shared close and cancel
 * listeners or through its own handlers, so the activity lasts only as long as its dialog. The
 * ban, kick and DCN timeout paths also tear down the session and log out. The activity registers
 * for download callbacks and a UI event in onCreate and unregisters in onDestroy; progress
 * callbacks drive the progress dialog and hand the finished APK to the package installer.
 */
package com.quarovex.freeppmobile.android.ui.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.http.FileDownloadProgress;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpDownloadCallbackListener;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.LogoutManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.manager.impl.SessionManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.manager.impl.UpgradeManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.Navigator;
import com.quarovex.freeppmobile.android.ui.setting.AudioCompatibilityListActivity;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;
import com.quarovex.freeppmobile.android.utility.SystemIntent;

import java.io.File;

public class ReminderActivity extends BaseActivity implements HttpDownloadCallbackListener,Handler.Callback {

	/**
	 * Built once at class load by joining the SD card root, "/freepp/" and the APK file name; the
	 * completed-download handler passes this file to the package installer.
	 */
	private static final String UPGRADE_APK_PATH = String.format("%s%s%s", SDCardUtil.getESDString(), "/freepp/",
			"FreePP.apk");
	/**
	 * Created by showDownloadProgressDialog and read by the download callback and
	 * showDownloadFailedDialog; it is null until then, and both readers check for that.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Request id of the APK download; progress is applied only for a matching id, and the progress
	 * dialog's dismiss listener cancels this request and resets the id to null.
	 */
	private String downloadApkRequestId; 
	/**
	 * Assigned in onCreate so anonymous listeners can finish the activity; the shared listeners
	 * check it for null before use.
	 */
	private Activity self = null;
	private AlertDialog kickOffDialog;
	/**
	 * Shared negative-button handler: closing the dialog also finishes the activity.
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
	 * Shared handler for back-key cancellation with the same effect, so a cancelled dialog doesn't
	 * leave the activity open with nothing on screen.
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
		// Must run before any content is attached; the activity shows only dialogs, so it has no
		// title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		self = this;

		String action = getIntent().getAction();
		
		Print.i("ReminderActivity", action);
		
		// Each branch shows one kind of reminder; if the action matches none, no dialog is shown
		// and nothing calls finish().
		if (action.equals(ReminderBroadcast.ACTION_REMIND_NEW_INSTALLATION)) {
			showNewInstallationDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_BANNED_USER)) {
			showBannedUserDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_KICKED_USER)) {
			showKickedUserDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_PUBLIC_NOTICE)) {
			showPublicNoticeDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_UPGRADE)) {
			showUpgradeDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_FORCE_UPGRADE)) {
			showForceUpgradeDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_SYSTEM_CALL)) {
			showSystemCallDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_SYSTEM_SMS)) {
			showSystemSmsDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_WIFI_SLEEP_POLICY)) {
			showWifiSleepPolicyDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_AUDIO_MODE_SETTING)) {
			showAudioModeDialog();
		} else if (action.equals(ReminderBroadcast.ACTION_REMIND_FORWARD_MSG)) {
			// The forwarded-message reminder is a toast rather than a dialog, and that method
			// finishes at once.
			showToast();
		} else if(ReminderBroadcast.ACTION_REMIND_RECIVER_OCN.equals(action)){
			showReciverOcnDialoe();
		} else if(ReminderBroadcast.ACTION_REMIND_RECIVER_DCN.equals(action)){
			showDCNUserTimeoutDialog();
		}
		// Runs for every action, including ones that have already called finish(), and is undone
		// in onDestroy.
		HttpCallbackManager.getInstance().registDownLoadListener(this);
		UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", this);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpCallbackManager.getInstance().unRegistDownLoadListener(this);
		UiEventCenter.unsubscribe("CHECK_APP_UPDATE_CENTER", this);
	}

	private void showWifiSleepPolicyDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.reminder_wifi_sleep_policy, null);

		CheckBox cb = (CheckBox) rootView.findViewById(R.id.reminder_wifi_checkbox);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the inverse of the checkbox: checking it saves false under the
				// network-check key, and unchecking it saves true.
				Freepp.getConfig().put("key.setting.check.network", !isChecked);
			}
		});

		new AlertDialog.Builder(this).setTitle(R.string.STR_REMINDER_WIFI_TITLE).setView(rootView)
				.setPositiveButton(R.string.STR_REMINDER_WIFI_MODIFY, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Opens the system Wi-Fi settings, then closes this activity.
						SystemIntent.openWifiSetting(self);
						self.finish();
					}
				}).setNegativeButton(R.string.STR_REMINDER_CLOSE, mCloseListener).show();

	}
	
	
	
	private void showReciverOcnDialoe(){
		// The router id defaults to 0 when the extra is missing; for example, id 12 appears as
		// "[12]" in the message and is passed as "12" to enableOutboundCall on confirm.
		final int routerId = getIntent().getIntExtra(ReminderBroadcast.KEY_OCN_ROUTERID, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.STR_MODIFY_OPERATOR_CODE)+"[" + routerId + "]，"+ getString(R.string.STR_SAVE_SETTINGS);
		builder.setTitle(R.string.STR_DIALOG_NOTE).setMessage(message)
				.setPositiveButton(R.string.STR_VALIDATE_OK, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OutboundManager.getInstance().enableOutboundCall(String.valueOf(routerId));
						self.finish();
					}
				}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, mCloseListener)
				.setOnCancelListener(mCancelListener).show();

	}

	private void showToast() {
		// A toast stays on screen after its activity finishes, so finish() can follow right away.
		Toast.makeText(this, getIntent().getStringExtra(ReminderBroadcast.KEY_TOAST_CONTENT), Toast.LENGTH_SHORT).show();
		finish();
	}
	

	/**
	 * Closes any showing progress dialog first, then shows a failure alert whose dismissal, by any
	 * means, finishes the activity.
	 */
	private void showDownloadFailedDialog() {
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.STR_SETTING_UPDATE_DOWNING).setMessage(R.string.STR_SETTING_UPDATE_FAIL)
				.setPositiveButton(R.string.STR_VALIDATE_CANCEL, null);
		AlertDialog dialog = builder.create();
		// Uses a dismiss listener instead of a click listener, so the button, which has no
		// handler, and the back key both end up finishing the activity.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (self != null) {
					self.finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Falls back to the raw number as the name when no contact matches; the detail button opens
	 * the contact only when its id is non-zero, and finishes in either case.
	 */
	private void showNewInstallationDialog() {
		String e164 = getIntent().getStringExtra(ReminderBroadcast.KEY_MOBILE_NUMBER);

		String name = e164;

		final Contact contact = ContactManagerImpl.getInstance().queryContactByNumber(e164);

		if (contact != null) {
			name = contact.getDisplayName();
		}

		String msgContent = this.getString(R.string.STR_CONTACT_UNFREEPP_JOININ_PROMPT, name);

		new Builder(this).setTitle(R.string.STR_REMINDER_NEW_INSTALLATION).setMessage(msgContent)
				.setPositiveButton(R.string.STR_REMINDER_DETAIL, new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						if (contact != null && contact.getContactId() != 0L) {
							Navigator.navigateToContactDetail(self, contact.getContactId());
						}
						self.finish();
					}
				}).setNegativeButton(R.string.STR_REMINDER_CLOSE, mCloseListener).setOnCancelListener(mCancelListener)
				.show();
	}
	
	private void showDCNUserTimeoutDialog(){
		// Forbids the session before anything else, so even the no-account path leaves it
		// forbidden.
		SessionManager.forbid();
		String msg  = this.getString(R.string.STR_EXPIRED2_TIP);
		String msgContent = this.getString(R.string.STR_EXPIRED_TIP);
		
		Account account = AccountManager.getInstance().getCurrentAccount();
		// Without a current account there is nothing to show: log out and finish without a dialog.
		if (account == null) {
			LogoutManagerImpl.getInstance().logout();
			finish();
			return;
		}
		String number = account.number;
		
		AlertDialog.Builder builder = new Builder(this);
		// The message is the expired tip, the account number, a space, then the second tip; with
		// number 123 it reads tip + "123 " + tip2.
		builder.setMessage(msgContent+number + " " + msg).setNegativeButton(R.string.STR_REMINDER_CLOSE,new OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				self.finish();
				LogoutManagerImpl.getInstance().logout();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				self.finish();
				LogoutManagerImpl.getInstance().logout();
			}
		});
		// Outside taps do nothing, but the back key still cancels, and the cancel listener logs
		// out just as the button does.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
	}

	/**
	 * Destroys the HTTP client and forbids the session before showing the notice; closing and
	 * cancelling both finish the activity and log out.
	 */
	private void showBannedUserDialog() {
		Freepp.http_kit.destroyClient();
		SessionManager.forbid();

		// The resource string is formatted with a colored font tag as its argument and rendered
		// through Html.fromHtml, so the color shows in the dialog.
		Spanned msgContent = Html.fromHtml(this.getString(R.string.STR_USER_FORBIDEN,
				"<font color='#ccff00'>helpdesk@support.example</font>"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgContent).setNegativeButton(R.string.STR_REMINDER_CLOSE, new OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				self.finish();
				LogoutManagerImpl.getInstance().logout();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				self.finish();
				LogoutManagerImpl.getInstance().logout();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Like the ban path, but marks the session as kicked; with an account, the user chooses
	 * between logging out and relogging in, each logged as an analytics event, while cancelling
	 * logs out.
	 */
	private void showKickedUserDialog() {
		Freepp.http_kit.destroyClient();
		SessionManager.kicked();

		// With no current account, the method logs out and finishes without showing a dialog.
		Account account = AccountManager.getInstance().getCurrentAccount();
		if (account == null) {			
			LogoutManagerImpl.getInstance().logout();
			finish();
		} else  {
			AlertDialog.Builder builder = new AlertDialog.Builder(self);
			builder.setTitle(R.string.STR_LOGIN_OFFLINE_TIP).setMessage(R.string.STR_LOGIN_ABORT_OFFLINE)
					.setNegativeButton(R.string.STR_REMINDER_CLOSE, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogoutManagerImpl.getInstance().logout();
							AnalyticsUtil.onEvent(self, "UI_SESSION_CLOSE");
							self.finish();
						}
					});
			builder.setPositiveButton(R.string.STR_LOGIN_RELOGIN, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LogoutManagerImpl.getInstance().doReLogin(self);
					AnalyticsUtil.onEvent(self, "UI_SESSION_RELOGIN");
					self.finish();
				}
			});
			// Created before showing so that the cancel listener and the outside-tap setting can
			// be applied first.
			kickOffDialog = builder.create();
			kickOffDialog.setOnCancelListener(new OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					if (self != null) {
						self.finish();
					}
					LogoutManagerImpl.getInstance().logout();
				}
			});
			kickOffDialog.setCanceledOnTouchOutside(false);
			kickOffDialog.show();
		}
	}

	private void showPublicNoticeDialog() {
		String notice = getIntent().getStringExtra(ReminderBroadcast.KEY_NOTICE_TEXT);

		// Shows the notice text from the extra under a fixed title; both closing and cancelling
		// finish the activity.
		new Builder(this).setTitle(R.string.STR_MMS_CLASSIC_TIP).setMessage(notice)
				.setNegativeButton(R.string.STR_REMINDER_CLOSE, mCloseListener).setOnCancelListener(mCancelListener)
				.show();
	}

	private void showDownloadProgressDialog(String url, long fileSize) { 
		
		// The dialog is not cancelable and ignores outside taps, so it closes only when code calls
		// dismiss(); its dismiss listener then cancels any pending download.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.STR_SETTING_UPDATE_DOWNING);
		mProgressDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancel the pending APK download when the progress dialog goes away
				if (!TextUtils.isEmpty(downloadApkRequestId)) {
					// Clearing the id after cancelling means a later dismiss won't cancel the
					// request again.
					Freepp.http_kit.cancelOperation(downloadApkRequestId);
					downloadApkRequestId = null;
				}
			}
		});
		mProgressDialog.show();
	}

	/**
	 * Optional upgrade: an empty or missing description falls back to the default text. Any
	 * dismissal, whether Cancel, the back key or the dialog closing after the download starts,
	 * finishes the activity.
	 */
	private void showUpgradeDialog() {
		Intent intent = getIntent();
		String desc = intent.getStringExtra(ReminderBroadcast.KEY_UPGRADE_DESC);
		final String url = intent.getStringExtra(ReminderBroadcast.KEY_UPGRADE_URL);

		if (TextUtils.isEmpty(desc)) {
			desc = getString(R.string.STR_SETTING_UPDATE_UP);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.STR_SETTING_UPDATE_LOW_TIP).setMessage(desc)
				.setPositiveButton(R.string.STR_SETTING_UPDATE_NOW, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starts the download through UpgradeManager with this activity as
						// context; the dialog then dismisses and the activity finishes.
						UpgradeManager.getInstances().downloadNewVersionApk(ReminderActivity.this, url);
					}
				}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				self.finish();
			}
		});
		
		dialog.show();

	}

	/**
	 * Forced upgrade: there is no cancel button and the dialog can't be cancelled, so only the
	 * update button closes it. Unlike the optional path, only a null description is replaced; an
	 * empty one is shown as is.
	 */
	private void showForceUpgradeDialog() {
		Intent intent = getIntent();
		String desc = intent.getStringExtra(ReminderBroadcast.KEY_UPGRADE_DESC);
		final String url = intent.getStringExtra(ReminderBroadcast.KEY_UPGRADE_URL);

		if (desc == null) {
			desc = getString(R.string.STR_SETTING_UPDATE_UP);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.STR_SETTING_UPDATE_LOW_TIP).setMessage(desc)
				.setPositiveButton(R.string.STR_SETTING_UPDATE_NOW, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpgradeManager.getInstances().downloadNewVersionApk(ReminderActivity.this, url);
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				self.finish();
			}
		});
		
		dialog.show();
	}

	private void showSystemCallDialog() {
		// Confirms before placing the call through the system dialer; Continue dials the number
		// from the extra, then finishes.
		final String e164 = getIntent().getStringExtra(ReminderBroadcast.KEY_MOBILE_NUMBER);

		new Builder(this).setTitle(R.string.STR_DIALOG_NOTE).setMessage(R.string.STR_CALL_SYSTEM)
				.setPositiveButton(R.string.STR_LOGIN_CONTINUE, new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SystemIntent.dailGSM(ReminderActivity.this, e164);
						self.finish();
					}
				}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, mCloseListener).setOnCancelListener(mCancelListener)
				.show();
	}

	private void showSystemSmsDialog() {
		Intent intent = getIntent();
		// Confirms before sending through the system SMS app; Continue passes the number and text
		// from the extras, then finishes.
		final String e164 = intent.getStringExtra(ReminderBroadcast.KEY_MOBILE_NUMBER);
		final String content = intent.getStringExtra(ReminderBroadcast.KEY_SMS_CONTENT);

		new Builder(this).setTitle(R.string.STR_DIALOG_NOTE).setMessage(R.string.STR_SMS_SYSTEM)
				.setPositiveButton(R.string.STR_LOGIN_CONTINUE, new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						SystemIntent.sendSms(ReminderActivity.this, e164, content);

						self.finish();
					}
				}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, mCloseListener).setOnCancelListener(mCancelListener)
				.show();
	}

	private void showAudioModeDialog() {
		// Saved before the user answers, so the flag is false whichever button is chosen.
		Freepp.getConfig().put("key.show.audio.mode.dialog", false);

		new Builder(this).setTitle(R.string.STR_REMINDER_AUDIO_MODE).setMessage(R.string.STR_REMINDER_AUDIO_MODE_SETTING)
				.setPositiveButton(R.string.STR_VALIDATE_OK, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Started from the application context rather than this activity, which is
						// why FLAG_ACTIVITY_NEW_TASK is set.
						Intent intent = new Intent(Freepp.context, AudioCompatibilityListActivity.class);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Freepp.context.startActivity(intent);
						self.finish();
					}
				}).setNegativeButton(R.string.STR_REMINDER_CLOSE, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						self.finish();
					}
				}).setOnCancelListener(mCancelListener).show();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false reports every message as not handled here.
		return false;
	}

	@Override
	public void downloadCallBackListener(final FileDownloadProgress fileDownloadProgress) {
		// Only progress of type 10039 is acted on; every other type falls through to the default
		// branch and is ignored.
		switch (fileDownloadProgress.getType()) {
		case 10039: {
			if (mProgressDialog != null) {
				// The percentage is applied only when the callback's request id matches the stored
				// one.
				if (fileDownloadProgress.getRequestId() == downloadApkRequestId) {
					mProgressDialog.setProgress(fileDownloadProgress.getPercentage());
				}
				// This check doesn't depend on the id match above: at 100 percent the progress
				// dialog is dismissed, the saved APK is opened with the package-archive type in a
				// new task, and the activity finishes.
				if (fileDownloadProgress.getPercentage() == 100) {
					mProgressDialog.dismiss();
					Intent upgrade = new Intent("android.intent.action.VIEW");
					upgrade.setDataAndType(Uri.fromFile(new File(UPGRADE_APK_PATH)),
							"application/vnd.android.package-archive");
					upgrade.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Freepp.context.startActivity(upgrade);
					finish();
				}
			}
			break;
		}
		default:
			break;
		}
	}
}
