/*
 * Pairs a stroke's path with its own paint for later replay.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.graphics.Paint;
import android.graphics.Path;

public class GraffitiDrawPath {
    public Path path;
    public Paint paint;
}
