/*
 * Singleton HTTP listener for launch-image information. For a type 10205 response with result code
 * 0 and a non-empty "result" value, it saves that value in the common config under
 * key.launch.image and posts message 9030205 to the LAUNCH_IMAGE_MANAGER_CENTER channel.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.system.Freepp;

public class LaunchImageManager implements HttpCallbackListener {
	public static final String KEY_IMAGEADDRESS = "key.imageAddress";
	public static final String KEY_LOCALADDRESS = "key.localaddress";
	private static final LaunchImageManager LAUNCH_IMAGE_MANAGER = new LaunchImageManager();
	public static LaunchImageManager getInstances(){
		return LAUNCH_IMAGE_MANAGER;
	}
	
	@Override
	public void callBackListener(ReqResponse reqResponse) {
		switch (reqResponse.getType()) {
		case 10205:
			if(reqResponse.getResultCode() == 0){
				// A null or empty result leaves the stored launch image unchanged and posts
				// nothing.
				String result = (String) reqResponse.getHttpValue().get("result");
				if(!TextUtils.isEmpty(result)){
					//information downloaded
					Freepp.getCommonConfig().put("key.launch.image", result);
					Message msg = Message.obtain();
					msg.what = 9030205;
					UiEventCenter.post("LAUNCH_IMAGE_MANAGER_CENTER", msg);
				}
			}
			break;
		}
	}
	
	private void sendInfoMessage(String imageAddress, String localAddress, boolean isImageTypeError) {
		Message msg = Message.obtain();
		msg.obj = isImageTypeError;
		Bundle bundle = new Bundle();
		bundle.putString(KEY_IMAGEADDRESS, imageAddress);
		bundle.putString(KEY_LOCALADDRESS, localAddress);
		UiEventCenter.post("LAUNCH_IMAGE_MANAGER_CENTER", msg);
	}
}
