/*
 * Base class for fragments that hands navigation requests to a host listener and shows progress
 * and error dialogs. Subclasses call notifyFragmentChanged or switchFragment, and both forward to
 * mFragmentChangedListener only after setOnFragmentChangedListener has set it; until then the
 * calls are dropped without effect. The fragment keeps one progress dialog reference and one alert
 * reference, and each show call replaces the stored one.
 */
package com.elvefen.faces.android.ui.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.Print;

public abstract class BaseFragment extends Fragment
{
    private static final String TAG = BaseFragment.class.getSimpleName();

    private AlertDialog mAlertDialog;
    private AlertDialog mProgressDialog;
    
    /**
     * Set by the host through setOnFragmentChangedListener; while it is null,
     * notifyFragmentChanged and switchFragment do nothing.
     */
    protected OnFragmentChanged mFragmentChangedListener;
    
    protected void notifyFragmentChanged(String tag, boolean animationEnter)
    {
        if (null != mFragmentChangedListener)
        {
            mFragmentChangedListener.onFragmentChanged(tag, animationEnter);
        }
    }
    
    /**
     * 定义切换Fragment的回调接口
     */
    public static interface OnFragmentChanged
    {
        public void onFragmentChanged(String tag, boolean animationEnter);
        
        public void switchFragment(String tag, Bundle bundle);
    }

    public void setOnFragmentChangedListener(OnFragmentChanged listener)
    {
        mFragmentChangedListener = listener;
    }
    
    protected void switchFragment(String tag, Bundle bundle)
    {
        if (null != mFragmentChangedListener)
        {
            mFragmentChangedListener.switchFragment(tag, bundle);
        }
    }
    
    /*
     * 弹出进度条
     */
    public void showProDlg(String title, String msg)
    {
        // A progress dialog still on screen is dismissed before the field is overwritten, because
        // after reassignment hideProDlg could no longer reach it.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }

        mProgressDialog = DialogFactory.createProgressDlg(getContext(), msg);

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

    /**
     * Dismisses but keeps the reference, so a later showProDlg finds it not showing and simply
     * replaces it.
     */
    public void hideProDlg()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }
    
    public void showErrorAlertDialog(String title, String msg, final DialogInterface.OnClickListener okListener)
    {
        mAlertDialog = DialogFactory.createErrorAlertDialog(getActivity(), title, msg, okListener);

        if (mAlertDialog != null)
        {
            mAlertDialog.show();
        }
    }
    
    public void dispatcherEvent(Message msg)
    {
        
    }
    
    public void handleNoNetworkState()
    {
        Print.d(TAG, "handleNoNetworkState()");
        // The title comes from a string resource, the message is a fixed text, and no OK listener
        // is passed.
        showErrorAlertDialog(getResources().getString(R.string.STRID_999_098), "No Network", null);
    }
}
