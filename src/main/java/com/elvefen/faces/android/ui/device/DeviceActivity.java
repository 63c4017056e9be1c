/*
 * Hosts the device screen and listens on the "NIM_DEVICE_TOPIC" event topic only while in the
 * foreground, subscribing in onResume and unsubscribing in onPause. A device polling message hides
 * the progress dialog and logs the boolean result it carries.
 */
package com.elvefen.faces.android.ui.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;

public class DeviceActivity extends BaseActivity implements Handler.Callback {

    private static final String TAG = DeviceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any progress dialog first so none stays up after the screen is left.
        hideProDlg();
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == DevicePushMessage.POLLING_DEVICES) {
            hideProDlg();

            Bundle data = msg.getData();
            boolean result = data.getBoolean("key.result");

            Print.d(TAG, "Polling succeed: " + result);
            // Returns false in every case, so this callback never marks a message as consumed.
            return false;
        }

        return false;
    }
}
