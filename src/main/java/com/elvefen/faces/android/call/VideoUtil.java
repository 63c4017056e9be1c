/*
 * Answers whether video may be used, from the server feature flags and the local device.
 */
package com.elvefen.faces.android.call;

import com.quarovex.freeppmobile.device.adapter.LocalDisableVideoManager;
import com.elvefen.faces.android.config.DaemonConfig;
import com.elvefen.faces.android.utility.DeviceUtil;

public class VideoUtil {
	// Bit 0 of the client features flags allows video
	public static boolean isServerAllowUseVideo() {
		// For example, features 5 allow video, while 4 or a missing key (default 0) do not.
		return (DaemonConfig.getInstance().getInt("key.client.features", 0) & 0x1) == 0x1;
	}

	public static boolean deviceHaveVideoCapacity() {
		// Needs both camera hardware and no local disable.
		return DeviceUtil.checkCameraHardware() && !LocalDisableVideoManager.getInstance().localVideoDisable();
	}

	public static boolean isRemoteClientHaveDecode() {
		return true;
	}
}
