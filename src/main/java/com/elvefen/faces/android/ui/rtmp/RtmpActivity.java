/*
 * Declares an empty Activity that adds nothing to the platform Activity.
 */
package com.elvefen.faces.android.ui.rtmp;

import android.app.Activity;

public class RtmpActivity extends Activity {
}
