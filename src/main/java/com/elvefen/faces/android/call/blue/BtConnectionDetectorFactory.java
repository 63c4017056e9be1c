/*
 * Chooses the detector by platform level: API 11 and above gets Post11BtConnectionDetector, older
 * levels get Pre10BtConnectionDetector.
 */
package com.elvefen.faces.android.call.blue;

import android.content.Context;
import android.os.Build;

class BtConnectionDetectorFactory {

	static BtConnectionDetector create(Context context) {
		if (Build.VERSION.SDK_INT >= 11) {
			return new Post11BtConnectionDetector(context);
		}
		return new Pre10BtConnectionDetector(context);

	}
}
