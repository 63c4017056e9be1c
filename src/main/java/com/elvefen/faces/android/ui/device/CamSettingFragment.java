/*
 * Device settings screen hosted by DeviceSettingActivity. It sets the activity's title, shows the
 * device name, and opens a YouTube streaming setup screen when that row is tapped. Views are
 * looked up in onActivityCreated, after onCreateView has stored the inflated layout and the host's
 * title view exists. Every call to the activity casts the host to DeviceSettingActivity, so the
 * fragment works only inside that activity.
 */
package com.elvefen.faces.android.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;

public class CamSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated root, kept so initUI can find child views later.
     */
    View layout;

    RelativeLayout mRlDeviceName;
    ImageView mIvAvatar;
    TextView mTvName;
    RelativeLayout mRlYoutube;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.frag_cam_setting, container, false);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initRootUI();
        initUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_youtube:
                // Started by an implicit action string, so any activity that declares this action
                // handles it. The extras pass the host's device id, name and IP address and set
                // the error-message flag to false.
                Intent intent = new Intent("com.quarovex.freeppmobile.android.action.streaming.setting.yt");
                intent.putExtra("key.device.id", ((DeviceSettingActivity) getActivity()).getDeviceId_2());
                intent.putExtra("key.device.name", ((DeviceSettingActivity) getActivity()).getDeviceName());
                intent.putExtra("key.device.ip", ((DeviceSettingActivity) getActivity()).getDeviceIP());
                intent.putExtra("key.show.error.msg", false);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private void initRootUI() {
        // The title view belongs to the activity layout, which is why this runs in
        // onActivityCreated rather than onCreateView.
        TextView tv = (TextView) getActivity().findViewById(R.id.tv_title);
        tv.setText(getString(R.string.STRID_040_002));
    }

    private void initUI() {
        mRlDeviceName = (RelativeLayout) layout.findViewById(R.id.rl_device_name);
        mIvAvatar = (ImageView) layout.findViewById(R.id.iv_avatar);
        mTvName = (TextView) layout.findViewById(R.id.tv_device_name);
        mRlYoutube = (RelativeLayout) layout.findViewById(R.id.rl_youtube);
        mRlYoutube.setOnClickListener(this);

        mTvName.setText(((DeviceSettingActivity) getActivity()).getDeviceName());
    }
}
