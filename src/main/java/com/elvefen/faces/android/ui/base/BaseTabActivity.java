/*
 * Tab-host base activity that, like BaseFragmentActivity, finishes on logout or a locale change
 * and, while resumed, turns UiEventCenter error messages into dialogs or a return to
 * LoginActivity. It differs in what it reacts to: baseCallback passes on only messages whose what
 * is 9020000 and whose arg1 is -1. onResume also asks UpgradeManager to check the app version
 * against the local one, and handleError shows the store dialog for -900 as well as for -1. A
 * single private mAlertDialog field holds the current alert.
 */
package com.elvefen.faces.android.ui.base;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.impl.UpgradeManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.FileLog;

public class BaseTabActivity extends TabActivity implements LogoutManager.LogoutListener
{

    private static final String TAG = BaseTabActivity.class.getSimpleName();

    private AlertDialog mAlertDialog;
    private BroadcastReceiver mReceiver;
    private Handler.Callback baseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogoutManagerImpl.getInstance().setLogoutListener(this);
        mReceiver = new BaseReceiver();
        IntentFilter mFilterList = new IntentFilter();
        mFilterList.addAction(Intent.ACTION_LOCALE_CHANGED);
        this.registerReceiver(mReceiver, mFilterList);

        // Only what 9020000 with arg1 -1 reaches handleError. Every other message on either
        // channel is consumed without action, because true is returned.
        baseCallback = new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 9020000:
                        if (msg.arg1 == -1)
                        {
                            handleError(msg);
                        }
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
        UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", baseCallback);
        UiEventCenter.subscribe("NIM_COMMAND_ERROR", baseCallback);

         // This runs on every resume, so the version check repeats each time the activity comes
         // back to the foreground.
         UpgradeManager.getInstance().checkAppVersionWithLocal();
        
       Freepp.getConfig().getString("key.token", "");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unsubscribes the same callback instance that onResume subscribed.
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

    /**
     * 错误处理
     */
    public void handleError(Message msg)
    {
        // Only negative arg1 values are acted on; zero or a positive value returns immediately.
        if (msg.arg1 >= 0)
        {
            return;
        }

        switch (msg.arg1)
        {
        // Replaces any current alert with the logout dialog, so only one alert is held.
        case Command.COMMAND_ERROR_NEED_LOGOUT:
        {
            FileLog.log(TAG, "BaseTabActivity: 退出");
            if (mAlertDialog != null)
            {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            mAlertDialog = DialogFactory.createLogoutAlertDialog(this);
            mAlertDialog.show();
            break;
        }
        
            // Clears all notifications, logs out, and starts LoginActivity marked with is_logout
            // and is_wrong_password.
            case Command.COMMAND_ERROR_GET_TOKEN_SSO_UP_TO_MAX_RETRY:
            case -911:
            {
                FileLog.log(TAG, "BaseTabActivity: SSO退出");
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
            // Logs out and starts LoginActivity with is_security_level_invilid, leaving
            // notifications in place.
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
        // Codes -900 and -1 take the same steps: the current alert is dismissed and dropped, then
        // the store dialog is shown, so a repeated code replaces the alert rather than stacking a
        // second one.
        case -900:
                if (mAlertDialog != null)
                {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                Log.e("", "handleError: 显示版本提示框4");
                mAlertDialog = DialogFactory.createAlertDialogWithStore(this);
                mAlertDialog.show();
                break;
        case -1:
        {
            if (mAlertDialog != null)
            {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            Log.e("", "handleError: 显示版本提示框3");
            mAlertDialog = DialogFactory.createAlertDialogWithStore(this);
            mAlertDialog.show();
            break;
        }
            // Only dismisses and drops the current alert.
            case -2:
            {
                if (mAlertDialog != null)
                {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                break;
            }
            // Any other negative code expects msg.obj to be a Command or null; the cast throws
            // ClassCastException otherwise.
            default:
            {
                Command cmd = (Command) msg.obj;
            }
        }

    }
    
    /**
     * Closes the activity on a system locale change and ignores intents that carry no action.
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

    @Override
    public void onFreeppLogout()
    {
        // Avoids calling finish again once the activity is already finishing.
        if (isFinishing())
        {
            //already finish
            return;
        }
        
        finish();
    }

}
