/*
 * Reads the robot id from the intent and fills the views from DeviceManager in onCreate and again
 * in every onResume. It listens on "NIM_DEVICE_TOPIC" only between onResume and onPause.
 * handleMessage reacts to removal, device-list and sync pushes by looking the robot up again and
 * closing the screen once it no longer has a device id. The remove button starts that chain by
 * asking DeviceManager to unbind the device.
 */
package com.elvefen.faces.android.ui.smartconfig;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * 设备详情: the robot's name, model and device id, with a button that removes the device. The
 * removal runs under the progress dialog; DeviceManager hides it (hideProDlg) when the server
 * refuses, and the screen closes once the device binding is gone.
 */
public class DetailActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    public static final String KEY_ROBOT_ID = "key.robot.id";
    public static final String KEY_GROUP_ID = "key.group.id";

    private String mRobotId;

    private String mGroupId;

    private BaseDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_detail);
        mRobotId = getIntent().getStringExtra(KEY_ROBOT_ID);
        mGroupId = getIntent().getStringExtra(KEY_GROUP_ID);

        ((RelativeLayout) findViewById(R.id.action_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_remove_device)).setOnClickListener(this);
        showDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pushes sent while the screen is paused are not received; the showDevice call below
        // reloads the fields so the screen reflects what changed meanwhile.
        UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
        showDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
    }

    private void showDevice() {
        mDevice = DeviceManager.getInstance().getRobot(mRobotId);
        String name = DeviceManager.getInstance().getRobotName(mRobotId, mRobotId);
        ((TextView) findViewById(R.id.tv_title)).setText(name);
        ((TextView) findViewById(R.id.tv_robot_name)).setText(name);
        ((TextView) findViewById(R.id.tv_robot_type)).setText(DeviceManager.getInstance().getRobotType(mRobotId));
        ((TextView) findViewById(R.id.tv_device_id)).setText(mDevice != null ? mDevice.getDid() : "");
        // The button needs a device with a did; this keeps onClick from reaching a null mDevice.
        findViewById(R.id.btn_remove_device).setEnabled(mDevice != null && mDevice.getDid() != null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case DevicePushMessage.REMOVE_DEVICE_BINDING:
            case DevicePushMessage.GET_DEVICE_LIST:
            case DevicePushMessage.SYNC_DEVICES:
                BaseDevice robot = DeviceManager.getInstance().getRobot(mRobotId); // a removed device's robot stays, unmapped
                // A missing robot and a robot left without a did both count as removed. A list or
                // sync push that still maps the device leaves the screen open and the dialog
                // showing.
                if (robot == null || TextUtils.isEmpty(robot.getDid())) {
                    hideProDlg();
                    finish();
                }
                break;
            default:
                break;
        }
        // As Handler.Callback defines it, false does not mark the message as handled.
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            onBackPressed();
        } else if (id == R.id.btn_remove_device) {
            showProDlg(null);
            // mDevice is the one loaded by the last showDevice; it is non-null here because the
            // button is enabled only then.
            DeviceManager.getInstance().requestRemoveDevice(mDevice.getDid());
        }
    }
}
