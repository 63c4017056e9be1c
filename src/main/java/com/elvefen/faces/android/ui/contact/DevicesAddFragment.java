/*
 * Shows the add-device page: a theme-colored button opens WifiSettingActivity, and the tip header
 * gets a theme-tinted background. The fragment registers itself on three event topics while
 * resumed, but its handleMessage ignores every message.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.wifi.WifiSettingActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

public class DevicesAddFragment extends BaseFragment implements Handler.Callback {

    private View rootView;
    private RelativeLayout mAddDeviceButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_devices, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each subscribe here is paired with an unSubscribe in onPause, so the fragment is
        // registered only while resumed.
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    public void onPause() {
        super.onPause();

        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
    }

    /*--------------------------------------------- Layout --------------------------------------------------*/

    public void initView() {
        mAddDeviceButton = (RelativeLayout) rootView.findViewById(R.id.btn_add_device);

        // The bg_tips drawable gets the theme color before it becomes the tip header background at
        // the end of initView.
        Drawable tipHeaderBg = ContextCompat.getDrawable(getContext(), R.drawable.bg_tips);
        ThemeUtils.applyColorByIndex(tipHeaderBg);

        mAddDeviceButton.setBackgroundColor(ThemeUtils.getColorByIndex());
        mAddDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WifiSettingActivity.class);
                // Relies on getActivity(), so the click assumes the fragment is still attached.
                getActivity().startActivity(intent);
            }
        });

        rootView.findViewById(R.id.tip_header).setBackground(tipHeaderBg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for every message, leaving it to the Handler's own handling.
        return false;
    }
}
