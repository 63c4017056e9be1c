/*
 * Gives fragments a no-op message hook that subclasses may override.
 */
package com.quarovex.freeppmobile.android.ui;

import android.os.Message;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public void dispatcherEvent(Message msg){}
}
