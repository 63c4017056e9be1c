/*
 * Removes duplicate local contact data once, when the version code saved by an earlier run is at
 * or below a threshold.
 */
package com.elvefen.faces.android.system;

import com.elvefen.faces.android.manager.impl.ContactManagerImpl;

public class FixPatch {

	private static final int CONTACT_DATA_REPEAT = 365;

	public static void process(int currentVersionCode) {
		// A missing key reads as 0, which is below 365, so the cleanup also runs when no version
		// was ever saved.
		int saveLastVersionCode = Freepp.getCommonConfig().getInt("key.app.versioncode", 0);
		if (saveLastVersionCode <= CONTACT_DATA_REPEAT) {
			ContactManagerImpl.getInstance().removeLocalDataDuplicate();
		}
	}
}
