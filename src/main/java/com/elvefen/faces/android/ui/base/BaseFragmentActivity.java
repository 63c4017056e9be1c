/*
 * Base activity that finishes itself on logout or a system locale change and, while in the
 * foreground, turns error messages from UiEventCenter into dialogs or a return to LoginActivity.
 * onCreate registers the logout listener and the locale receiver and builds baseCallback. onResume
 * and onPause subscribe and unsubscribe that callback on two channels, and onDestroy undoes the
 * onCreate registrations. The dialog helpers share mAlertDialog and mProgressDialog, so each new
 * dialog replaces the stored reference.
 */
package com.elvefen.faces.android.ui.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UiEventType;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

public class BaseFragmentActivity extends FragmentActivity implements LogoutManager.LogoutListener
{
    private static final String TAG = BaseFragmentActivity.class.getSimpleName();

    /**
     * Holds the most recent alert shown by any helper or by handleError; it is protected so
     * subclasses can dismiss it.
     */
    protected AlertDialog mAlertDialog;
    protected AlertDialog mProgressDialog;

    private BroadcastReceiver mReceiver;
    private Handler.Callback baseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here and cancelled in onDestroy, so the listener stays in place for the whole
        // life of the activity, not only while it is visible.
        LogoutManagerImpl.getInstance().setLogoutListener(this);
        
        mReceiver = new BaseReceiver();
        IntentFilter mFilterList = new IntentFilter();
        mFilterList.addAction(Intent.ACTION_LOCALE_CHANGED);
        // This registration is paired with unregisterReceiver in onDestroy, which throws
        // IllegalArgumentException for a receiver that was never registered.
        this.registerReceiver(mReceiver, mFilterList);
        
        // Built once, so the same instance is passed to both subscribe and unSubscribe.
        baseCallback = new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Messages whose what is 9020000 or WHAT_NIM_ERROR_COMMAND_BASE go to handleError
                // whatever arg1 holds, and handleError itself ignores non-negative arg1. Any other
                // what is ignored, and returning true marks every message as handled.
                switch (msg.what)
                {
                    case 9020000:
                        if (msg.arg1 == -1)
                        {
                            handleError(msg);
                            break;
                        }
                        handleError(msg);
                        break;
                    case UiEventType.WHAT_NIM_ERROR_COMMAND_BASE:
                        handleError(msg);
                        break;
                }
                return true;
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Subscribing in onResume and unsubscribing in onPause limits error dialogs to the
        // activity that is currently visible.
        UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", baseCallback);
        UiEventCenter.subscribe("NIM_COMMAND_ERROR", baseCallback);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UiEventCenter.unSubscribe("CHECK_APP_UPDATE_CENTER", baseCallback);
        UiEventCenter.unSubscribe("NIM_COMMAND_ERROR", baseCallback);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogoutManagerImpl.getInstance().cancelLogoutListener(this);
        this.unregisterReceiver(mReceiver);
    }

    @Override
    public void onFreeppLogout()
    {
        // Skips finish when the activity is already finishing, for example after the locale
        // receiver has closed it.
        if (isFinishing())
        {
            // already finish
            return;
        }

        finish();
    }

    /*
     * 弹出进度条
     */
    public void showProDlg(String title, String msg)
    {

        // An open progress dialog is dismissed before the reference is replaced; otherwise it
        // would stay on screen with nothing left to dismiss it.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }

        // The activity itself serves as the dialog context here.
        mProgressDialog = DialogFactory.createProgressDlg(this, msg);

        mProgressDialog.show();

    }

    public void showProDlg(int titleId, String msg)
    {
        showProDlg(getString(titleId), msg);
    }

    public void showProDlg(String msg)
    {
        showProDlg(null, msg);
    }

    public void hideProDlg()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    public void showErrorAlertDialog(String title, String msg, final DialogInterface.OnClickListener okListener)
    {
        mAlertDialog = DialogFactory.createErrorAlertDialog(this, title, msg, okListener);

        if (mAlertDialog != null)
        {
            mAlertDialog.show();
        }
    }

    public void showErrorAlertDialogWithRetry(String title, String msg, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener retryListener)
    {
        mAlertDialog = DialogFactory.createErrorAlertDialogWithRetry(this, title, msg, okListener, retryListener);

        if (mAlertDialog != null)
        {
            mAlertDialog.show();
        }
    }

    public void showAlertDialogWithOK(String title, String msg, final DialogInterface.OnClickListener okListener)
    {
        mAlertDialog = DialogFactory.createAlertDialogWithOK(this, title, msg, okListener);

        if (mAlertDialog != null)
        {
            mAlertDialog.show();
        }
    }

    public void showAlertDialogWithOKAndCancel(String title, String msg, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener)
    {
        // Passing null button texts leaves the button labels to the factory.
        showAlertDialogWithOKAndCancel(title, msg, null, null, okListener, cancelListener);
    }

    public void showAlertDialogWithOKAndCancel(String title, String msg, String okString, String cancelStr, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener)
    {
        mAlertDialog = DialogFactory.createAlertDialogWithOKAndCancel(this, title, msg, okString, cancelStr, okListener, cancelListener);

        if (mAlertDialog != null)
        {
            mAlertDialog.show();
        }
    }

    /**
     * The factory result is shown without a null check, so the factory must return a dialog here.
     */
    public void showSingleChoiceDialog(String title, String items[], DialogInterface.OnClickListener listener)
    {
        mAlertDialog = DialogFactory.createSingleChoiceDialog(this, title, items, listener);
        mAlertDialog.show();
    }

    public void showSingleChoiceDialog(String title, ListAdapter adapter, DialogInterface.OnClickListener listener)
    {
        mAlertDialog = DialogFactory.createSingleChoiceDialog(this, title, adapter, listener);
        mAlertDialog.show();
    }

    public void showGoSettingDialog(String title, String msg)
    {

        mAlertDialog = DialogFactory.createAlertDialogWithGoSetting(this, title, msg);

        if (mAlertDialog != null)
        {
            mAlertDialog.show();
        }
    }

    /**
     * 错误处理
     */
    public void handleError(Message msg)
    {
        // Only negative arg1 values are treated as error codes; zero or a positive value returns
        // at once and leaves the dialogs untouched.
        if (msg.arg1 >= 0)
        {
            return;
        }

        switch (msg.arg1)
        {
            // Any existing alert is dismissed before the logout dialog replaces it, so only one
            // alert is on screen and referenced.
            case Command.COMMAND_ERROR_NEED_LOGOUT:
            {
                FileLog.log(TAG, "BaseFragmentActivity: 退出");
                if (mAlertDialog != null)
                {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                mAlertDialog = DialogFactory.createLogoutAlertDialog(this);
                mAlertDialog.show();
                break;
            }
            // For arg1 -1, the current alert is replaced by the store dialog from the factory.
            case -1:
                if (mAlertDialog != null)
                {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                Print.e(TAG, "handleError: 显示版本提示框2");
                mAlertDialog = DialogFactory.createAlertDialogWithStore(this);
                mAlertDialog.show();
                break;
            // Clears all notifications, logs out through LogoutManagerImpl, and opens
            // LoginActivity with the is_logout and is_wrong_password extras.
            case Command.COMMAND_ERROR_GET_TOKEN_SSO_UP_TO_MAX_RETRY:
            case -911:
            {
                FileLog.log(TAG, "BaseFragmentActivity: SSO退出");
                NotificationManager systemService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                systemService.cancelAll();
                LogoutManagerImpl.getInstance().logout();
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                intent.putExtra("is_logout", true);
                intent.putExtra("is_wrong_password", true);
                startActivity(intent);
                break;
            }
            // Follows the same path as above but leaves notifications in place, and sets
            // is_security_level_invilid instead of is_wrong_password.
            case Command.COMMAND_ERROR_INVALID_SECURITY_LEVEL:
            {
                LogoutManagerImpl.getInstance().logout();
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                intent.putExtra("is_logout", true);
                intent.putExtra("is_security_level_invilid", true);
                startActivity(intent);
                break;
            }

            // Codes -900 and -2 only dismiss and drop the current alert; no new dialog is shown.
            case -900:
            {
                if (mAlertDialog != null)
                {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                break;
            }

            case -2:
            {
                if (mAlertDialog != null)
                {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                break;
            }
            // Any other negative code expects msg.obj to be a Command or null, because the cast
            // throws ClassCastException otherwise.
            default:
            {
                Command cmd = (Command) msg.obj;
            }
        }

    }

    public void handleNoNetworkState()
    {
        Print.d(TAG, "handleNoNetworkState()");
        // The progress dialog is hidden first so it does not stay on top of the error alert.
        hideProDlg();
        showErrorAlertDialog(getResources().getString(R.string.STRID_999_098), "No Network", null);
    }

    /**
     * Finishes the activity when the system locale changes; an intent with no action returns
     * before the comparison.
     */
    private class BaseReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
            {
                return;
            }

            if (action.equals(Intent.ACTION_LOCALE_CHANGED))
            {
                finish();
            }
        }

    }
}
