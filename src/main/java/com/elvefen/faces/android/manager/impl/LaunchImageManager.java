/*
 * Handles the HTTP reply for the launch image. A successful reply's address is saved in the common
 * config, and a download message is posted on the LAUNCH_IMAGE_MANAGER_CENTER channel. A single
 * eagerly created instance is returned by getInstances.
 */
package com.elvefen.faces.android.manager.impl;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.http.HttpCallbackListener;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.ReqResponse;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.system.Freepp;

public class LaunchImageManager implements HttpCallbackListener {

    private static final LaunchImageManager LAUNCH_IMAGE_MANAGER = new LaunchImageManager();
    public static final String KEY_IMAGEADDRESS = "key.imageAddress";
    public static final String KEY_LOCALADDRESS = "key.localaddress";

    public static LaunchImageManager getInstances() {
        return LAUNCH_IMAGE_MANAGER;
    }

    @Override
    public void callBackListener(ReqResponse response) {
        // Only TYPE_GET_LAUNCH_IMAGE replies are handled. Other types and non-zero result codes
        // are ignored.
        switch (response.getType()) {
            case HttpUiMessage.TYPE_GET_LAUNCH_IMAGE:
                if (response.getResultCode() == 0) {
                    String address = (String) response.getHttpValue().get("result");
                    // An empty or missing address keeps the stored value and posts nothing.
                    if(TextUtils.isEmpty(address)){
                        return;
                    }
                    // The address is saved before the message is posted, so it is already in the
                    // config when the message goes out.
                    Freepp.getCommonConfig().put("key.launch.image", address);
                    Message msg = Message.obtain();
                    msg.what = MmsUiMessage.DOWNLOAD_LAUNCH_IMAGE;
                    UiEventCenter.post("LAUNCH_IMAGE_MANAGER_CENTER", msg);
                }
                break;
            default:
                break;
        }
    }

    private void sendInfoMessage(String imageAddress, String localaddress, boolean isResponseState) {
        Message msg = Message.obtain();
        msg.obj = isResponseState;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_IMAGEADDRESS, imageAddress);
        bundle.putString(KEY_LOCALADDRESS, localaddress);
        UiEventCenter.post("LAUNCH_IMAGE_MANAGER_CENTER", msg);
    }
}
