/*
 * Supplies a base activity that wires shared lifecycle behaviour for its subclasses. On create it
 * registers as the logout listener, registers a locale-change receiver and builds one
 * Handler.Callback; on resume it subscribes that callback to two UiEventCenter topics and on pause
 * unsubscribes it, so error events reach only the foreground activity. Events that arrive go to
 * handleError, which branches on a negative arg1 code to dismiss dialogs, show alerts, or log out
 * and open LoginActivity. Dialog helpers share three slots: a static progress dialog, a
 * per-instance horizontal progress dialog and a per-instance alert that each new alert replaces.
 */
package com.elvefen.faces.android.ui.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UiEventType;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * Base Activity is interim activity implement, that will do some common operation such as
 * registering a receiver for language changes, showing dialogs and handling UI event errors.
 * Activities should extend BaseActivity rather than Activity.
 */
public abstract class BaseActivity extends Activity implements LogoutManager.LogoutListener {
    /* Constant */
    public static final int READ_PERMISSION_GET_CONTACT = 49;
    public static final int CAMERA_PERMISSION_MAKECALL = 50;

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Shared by all instances and only increased by generateNextTag, so tags handed out by
     * different activities form one rising sequence starting from 0.
     */
    private static int genTagNum;

    /**
     * Static, so one progress dialog slot is shared across every BaseActivity subclass; showProDlg
     * replaces it and hideProDlg dismisses it.
     */
    public static AlertDialog mProgressDialog;

    private BroadcastReceiver mReceiver;

    /**
     * Built once in onCreate; the same instance is passed to subscribe in onResume and to
     * unSubscribe in onPause, so the unsubscribe removes exactly what was added.
     */
    private Handler.Callback baseCallback;

    /**
     * Holds the latest alert from the show helpers; each helper overwrites it, and onDestroy and
     * handleError dismiss whatever it holds.
     */
    private AlertDialog mAlertDialog;

    /**
     * Per-instance slot for the file progress dialog used by the horizontal helpers; those helpers
     * only act when this is non-null.
     */
    private ProgressDialog mHorizontalProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics setup runs only when DeviceUtil.isDebug() returns false.
        if(!DeviceUtil.isDebug()) {
            UMConfigure.setLogEnabled(true);
            UMConfigure.setEncryptEnabled(true);
            MobclickAgent.setScenarioType(Freepp.context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        }
        // Registers this activity so onFreeppLogout can finish it; onDestroy cancels the
        // registration.
        LogoutManagerImpl.getInstance().setLogoutListener(this);


        // The receiver's filter holds only the locale-changed action, and it stays registered
        // until onDestroy.
        mReceiver = new BaseReceiver();
        IntentFilter netFilter = new IntentFilter();

        // Add language update action
        netFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        registerReceiver(mReceiver, netFilter);

        baseCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only a top-level activity handles these events
                if (BaseActivity.this.getParent() != null) {
                    // Returning false reports the message as not handled by this callback.
                    return false;
                }
                // Dispatch on msg.what. The case value 9020000 and WHAT_NIM_ERROR_COMMAND_BASE
                // both go to handleError, and any other value is still reported as handled by
                // returning true.
                switch (msg.what) {
                    case 9020000:
                        if (msg.arg1 == -1) {
                            handleError(msg);
                        } else {
                            handleError(msg);
                        }
                        return true;
                    case UiEventType.WHAT_NIM_ERROR_COMMAND_BASE:
                        handleError(msg);
                        return true;
                    default:
                        return true;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!DeviceUtil.isDebug()) {
            MobclickAgent.onResume(this);
        }
        // Subscribing here and unsubscribing in onPause limits error dialogs to the resumed
        // activity; both topics share the one baseCallback.
        UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", baseCallback);
        UiEventCenter.subscribe("NIM_COMMAND_ERROR", baseCallback);
        Print.e(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        UiEventCenter.unSubscribe("CHECK_APP_UPDATE_CENTER", baseCallback);
        UiEventCenter.unSubscribe("NIM_COMMAND_ERROR", baseCallback);
        Print.e(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the listener and receiver registrations made in onCreate, so the destroyed
        // activity is no longer called back.
        LogoutManagerImpl.getInstance().cancelLogoutListener(this);
        unregisterReceiver(mReceiver);
        // The last alert is dismissed so its window does not outlive the activity.
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        Print.e(TAG, "onDestroy");
    }

    /**
     * Handles broadcast receiver to receive UI language changing
     */
    private class BaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Intents without an action are ignored before the comparison, so equals is never
            // called on null.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                // Close this activity when the language changes
                finish();
            }
        }
    }

    /**
     * Dismisses any progress dialog still showing, from this or another instance since the slot is
     * static, before creating and showing a new one from the message.
     */
    public void showProDlg(String title, String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = DialogFactory.createProgressDlg(this, message);
        mProgressDialog.show();
    }

    public void showProDlg(int titleResId, String message) {
        // Resolves the resource id to text, then uses the String overload.
        showProDlg(getString(titleResId), message);
    }

    public void showProDlg(String message) {
        showProDlg(null, message);
    }

    /**
     * Same replace-then-show pattern as showProDlg, but on the per-instance horizontal slot and
     * with a button wired to the given listener.
     */
    public void showHorizontalProDlgWithButton(String title, String fileName, DialogInterface.OnClickListener buttonOnClickListener) {
        if (mHorizontalProgressDialog != null && mHorizontalProgressDialog.isShowing()) {
            mHorizontalProgressDialog.dismiss();
        }
        mHorizontalProgressDialog = DialogFactory.createHorizontalProgressDialogWithButton(this, title, fileName, buttonOnClickListener);
        mHorizontalProgressDialog.show();
    }

    public void showHorizontalProDlg(String fileName) {
        if (mHorizontalProgressDialog != null && mHorizontalProgressDialog.isShowing()) {
            mHorizontalProgressDialog.dismiss();
        }
        mHorizontalProgressDialog = DialogFactory.createHorizontalProgressDialog(this, fileName);
        mHorizontalProgressDialog.show();
    }

    /**
     * Returns false before any horizontal dialog exists. Otherwise it compares the negative
     * button's text with the STRID_000_064 string, so it is true only for a dialog whose button
     * carries that label.
     */
    public boolean isHorizontalProDlgSetRunInBackgroundButton() {
        if (mHorizontalProgressDialog == null) {
            return false;
        }

        if (TextUtils.equals(mHorizontalProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText(), getString(R.string.STRID_000_064))) {
            return true;
        }
        return false;
    }

    public boolean isHorizontalShowing() {
        if (mHorizontalProgressDialog != null && mHorizontalProgressDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Static, so code without an activity reference can hide the shared dialog. The reference is
     * kept after dismissing.
     */
    public static void hideProDlg() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public void hideHorizontalProDlg() {
        if (mHorizontalProgressDialog != null) {
            mHorizontalProgressDialog.dismiss();
        }
    }

    /**
     * Does nothing when no horizontal dialog exists, so progress updates sent before a show call
     * are dropped.
     */
    public void setProgressToHorizontalProDlg(int progress) {
        if (mHorizontalProgressDialog != null) {
            mHorizontalProgressDialog.setProgress(progress);
        }
    }

    public void setProgressNumberFormatOfHorizontalProDlg(String format) {
        if (mHorizontalProgressDialog != null) {
            mHorizontalProgressDialog.setProgressNumberFormat(format);
        } else {
            return;
        }
    }

    /**
     * Returns 0 when no horizontal dialog exists, the same value a new dialog starts with.
     */
    public int getProgressOfHorizontalProDlg() {
        if (mHorizontalProgressDialog != null) {
            return mHorizontalProgressDialog.getProgress();
        }
        return 0;
    }

    /**
     * Shows error alert dialog
     *
     * @param title - title on error alert dialog
     * @param message - log message on error alert dialog
     * @param listener - click listener of error alert dialog
     */
    public void showErrorAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // Replaces mAlertDialog with the new dialog; show is skipped when the factory returns
        // null.
        mAlertDialog = DialogFactory.createErrorAlertDialog(this, title, message, listener);

        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * @param title
     * @param message
     * @param okListener
     * @param cancelListener
     */
    public void showErrorAlertDialogWithRetry(String title, String message, DialogInterface.OnClickListener okListener,
										DialogInterface.OnClickListener cancelListener) {
        // Same as showErrorAlertDialog but with separate OK and cancel listeners.
        mAlertDialog = DialogFactory.createErrorAlertDialogWithRetry(this, title, message, okListener, cancelListener);

        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * Shows alert dialog with OK selection
     *
     * @param title - alert dialog title
     * @param message - alert dialog message
     */
    public void showAlertDialogWithOK(String title, String message, DialogInterface.OnClickListener listener) {
        mAlertDialog = DialogFactory.createAlertDialogWithOK(this, title, message, listener);

        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * Create alert dialog with OK and Cancel, and listen when user click OK or Cancel
     *
     * @param title
     * @param message
     * @param okListener
     * @param cancelListener
     */
    public void showAlertDialogWithOKAndCancel(String title, String message,
                                               DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Passes null button labels to the full overload, leaving the default text to
        // DialogFactory.
        showAlertDialogWithOKAndCancel(title, message, null, null, okListener, cancelListener);
    }

    public void showAlertDialogWithOKAndCancel(String title, String message, String okString, String cancelString,
                                               DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        mAlertDialog = DialogFactory.createAlertDialogWithOKAndCancel(this, title, message, okString, cancelString,
                okListener, cancelListener);
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    public void showSingleChoiceDialog(String title, String[] items,
                                       DialogInterface.OnClickListener onClickListener) {
        mAlertDialog = DialogFactory.createSingleChoiceDialog(this, title, items, onClickListener);
        mAlertDialog.show();
    }

    public void showSingleChoiceDialog(String title, ListAdapter adapter,
                                       DialogInterface.OnClickListener onClickListener) {
        mAlertDialog = DialogFactory.createSingleChoiceDialog(this, title, adapter, onClickListener);
        // Not cancelable, so back or an outside touch will not close it; the user has to pick an
        // item.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    /**
     * Creates alertDialog that leads to settings
     *
     * @param title - dialog title
     * @param message - dialog message
     */
    public void showGoSettingDialog(String title, String message) {
        // Replaces the current alert with one from createAlertDialogWithGoSetting, shown only if
        // non-null.
        mAlertDialog = DialogFactory.createAlertDialogWithGoSetting(this, title, message);
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * Handles no network state
     */
    public void handleNoNetworkState() {
        Print.d(TAG, "handleNoNetworkState()");

        // Hides the shared progress dialog first so the error alert is not left behind a spinner.
        hideProDlg();
        showErrorAlertDialog(getResources().getString(R.string.STRID_999_098), "No Network", null);
    }

    /**
     * Handles returned error
     *
     * @param msg - broadcast message contains return error
     */
    public void handleError(Message msg) {
        // Only negative arg1 values are error codes; zero and positive values return at once. For
        // example, arg1 -911 takes the SSO branch, while -2 or -1 only close the current alert.
        if (msg.arg1 >= 0) {
            return;
        }

        // At the token retry limit, the alert is shown only when a progress dialog was tracked,
        // and the static slot is set to null after dismissing.
        if (msg.arg1 == Command.COMMAND_ERROR_GET_TOKEN_UP_TO_MAX_RETRY) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                showAlertDialogWithOK(getString(R.string.STRID_000_050),
                        getString(R.string.STRID_999_097), null);
            }

            Command cmd = (Command) msg.obj;
        } else if (msg.arg1 == Command.COMMAND_ERROR_NO_AVAILABLE_NETWORK) {
        } else if (msg.arg1 == Command.COMMAND_ERROR_GET_TOKEN_SSO_UP_TO_MAX_RETRY || msg.arg1 == -911) {
            // At the SSO retry limit or with code -911, all notifications are cleared and the user
            // is logged out, then LoginActivity opens with the logout and wrong-password extras
            // set.
            FileLog.log(TAG, "BaseActivity: SSO退出");
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            LogoutManagerImpl.getInstance().logout();
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, LoginActivity.class);
            intent.putExtra("is_logout", true);
            intent.putExtra("is_wrong_password", true);
            startActivity(intent);
        } else if (msg.arg1 == Command.COMMAND_ERROR_INVALID_SECURITY_LEVEL) {
            // For an invalid security level, the user is logged out and LoginActivity opens with
            // is_logout and the security-level extra; both keys are used exactly as spelled here.
            LogoutManagerImpl.getInstance().logout();
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, LoginActivity.class);
            intent.putExtra("is_logout", true);
            intent.putExtra("is_security_level_invilid", true);
            startActivity(intent);
                    } else if (msg.arg1 == Command.COMMAND_ERROR_NEED_LOGOUT) {
                        // Any current alert is dismissed first so the logout dialog takes its
                        // place in mAlertDialog.
                        FileLog.log(TAG, "BaseActivity: 退出");

                        if (null != mAlertDialog) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }

                        mAlertDialog = DialogFactory.createLogoutAlertDialog(this);
                        mAlertDialog.show();
                    } else if (msg.arg1 == -900) {
            // Code -900 replaces the current alert with the dialog from
            // createAlertDialogWithStore.
            if (null != mAlertDialog) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            Log.e(TAG, "handleError: 显示版本提示框");
            mAlertDialog = DialogFactory.createAlertDialogWithStore(this);
            mAlertDialog.show();
        } else if (msg.arg1 == -2) {
            // Codes -2 and -1 only close the current alert and show nothing new.
            if (null != mAlertDialog) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } else if (msg.arg1 == -1) {
            if (null != mAlertDialog) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        } else {
            Command cmd = (Command) msg.obj;
        }

    }

    /**
     * @return the next tag, advanced by a small random step
     */
    public int generateNextTag() {
        // Math.random()*10+1 lies in [1,11), and ceil maps it to 1 through 11, which % 1000 leaves
        // unchanged, so each call adds 1 to 11. For example, random 0.35 gives ceil(4.5) = 5. The
        // compound assignment narrows the double sum back to int.
        genTagNum += Math.ceil((Math.random() * 10) + 1) % 1000;
        return genTagNum;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.elvefen.faces.android.manager.LogoutManager.LogoutListener#onFreeppLogout()
     */
    @Override
    public void onFreeppLogout() {
        // The isFinishing check means a logout arriving while the activity is already closing does
        // not call finish again.
        if (!isFinishing()) {
            this.finish();
        }
    }
}
