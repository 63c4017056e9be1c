/*
 * Classifies a peer ID by the type Util.getIDType returns. Types 13 and 23 count as robots, and
 * getRobotName asks the device manager or the profile manager respectively for the name, returning
 * peerId unchanged for any other type.
 */
package com.elvefen.faces.android.utility;

import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;

public class JscUtil {

	public static boolean isRobot(String peerId) {
		int type = Util.getIDType(peerId);
		return type == 13 || type == 23;
	}

	public static String getRobotName(String peerId) {
		int type = Util.getIDType(peerId);

		String name = peerId;
		switch (type) {
		case 13:
			name = DeviceManager.getInstance().getRobotName(peerId, peerId);
			break;
			
		case 23:
			name = NIMProfileManager.getInstance().getProfileByPid(peerId, peerId).getName();
			break;
		}

		return name;
	}
}
