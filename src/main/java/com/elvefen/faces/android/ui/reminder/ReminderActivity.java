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
import com.elvefen.faces.android.http.FileDownloadProgress;
import com.elvefen.faces.android.http.HttpDownloadCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.setting.AudioModeActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;

/**
 * Shows one reminder dialog or toast chosen by the launching intent's action string. While alive,
 * it is registered for download callbacks and for the "CHECK_APP_UPDATE_CENTER" UI event.
 */
public class ReminderActivity extends BaseActivity implements HttpDownloadCallbackListener,Handler.Callback {

	// Location of the downloaded upgrade package on external storage
	private static final String UPGRADE_APK_PATH = String.format("%s%s%s", SDCardUtil.getESDString(), "/freepp/",
			"FreePP.apk");

	private ProgressDialog mProgressDialog = null;
	/**
	 * Holds this activity so the anonymous listeners can finish it. It is set in onCreate before
	 * any dialog is built.
	 */
	private Activity self = null;
	private AlertDialog kickOffDialog;
	private String downloadApkRequestId;

	/**
	 * Closes the whole activity when a dialog button using this listener is pressed, so no empty
	 * window is left behind.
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
	 * Back or an outside touch cancels the dialog, and this finishes the activity for the same
	 * reason.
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
		// Must come before any content is attached, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		self = this;
		// The action is dereferenced without a check, so an intent with no action throws here. An
		// unknown action shows nothing and leaves the activity open.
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
		// Registration happens even for branches that already called finish(). onDestroy undoes
		// both subscriptions, so they must stay paired.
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
		// A null or missing extra still shows a toast with empty text. The activity finishes right
		// away, since a toast needs no window.
		Toast.makeText(self, toast_msg, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	private void showReciverOcnDialoe() {
	}
	
	private void showDCNUserTimeoutDialog() {
	}
	
	private void showAudioModeDialog() {
		// Clears the flag before the dialog appears, so the prompt is not repeated even if the
		// user cancels it.
		Freepp.getConfig().put("key.show.audio.mode.dialog",false);
		showAlertDialogWithOKAndCancel(getString(R.string.STRID_083_026), getString(R.string.STRID_083_031),getString(R.string.STRID_000_001), getString(R.string.STRID_000_059), new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Uses the application context, so NEW_TASK is required to start an activity from
                // a non-activity context.
                Intent audioIntent = new Intent(Freepp.context, AudioModeActivity.class);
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
	}

	private void showWifiSleepPolicyDialog() {
	}

	private void showSystemSmsDialog() {
	}

	private void showSystemCallDialog() {
	}

	private void showForceUpgradeDialog() {
		
	}

	private void showUpgradeDialog() {
		
	}

	private void showPublicNoticeDialog() {
	}

	private void showKickedUserDialog() {
		
	}

	private void showBannedUserDialog() {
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
