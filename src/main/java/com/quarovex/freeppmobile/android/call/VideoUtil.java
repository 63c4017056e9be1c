/*
 * Static checks that combine the server feature bits, the remote side's capability and local
 * hardware to decide whether video may be used.
 */
package com.quarovex.freeppmobile.android.call;

import com.quarovex.freeppmobile.android.call.device.adapter.LocalDisableVideoManager;
import com.quarovex.freeppmobile.android.config.DaemonConfig;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;

public class VideoUtil {

public static boolean isServerAllowUseVideo() {
		int fatures = DaemonConfig.getInstance().getInt(
				"key.client.features", 0);
		// Only bit 0 is tested: features 3 gives true, 2 gives false, and a missing key defaults
		// to 0, which gives false.
		return (fatures & 0x01) == 1;
	}

/**
 * True only when the remote side can decode, that is DECOD or ENCOD_DECOD.
 */
public static boolean isRemoteClientHaveDecod() {
	boolean ret = false;
	if (CurrentCall.getRemoteVideoCapability() == VideoCapability.DECOD) {
		ret = true;
	} else if (CurrentCall.getRemoteVideoCapability() == VideoCapability.ENCOD_DECOD) {
		ret = true;
	}

	return ret;
}


/**
 * Needs both camera hardware and no local disable switch.
 */
public static boolean deviceHaveVideoCapacity() {
	return DeviceUtil.checkCameraHardware()&&!LocalDisableVideoManager.getInstance().localVideoDisable();
}


}
