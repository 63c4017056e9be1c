/*
 * Lets the panoramic video controller view be used where the SDK expects an ISurfaceView; it adds
 * nothing beyond two constructors that pass straight to the parent.
 */
package com.elvefen.faces.android.streaming.letv.pano;

import android.content.Context;
import android.util.AttributeSet;

import com.lecloud.sdk.surfaceview.ISurfaceView;
import com.letv.pano.PanoVideoControllerView;

public class BasePanoSurfaceView extends PanoVideoControllerView implements ISurfaceView {

	public BasePanoSurfaceView(Context context) {
		super(context);
	}
	
	public BasePanoSurfaceView(Context context, AttributeSet attribute) {
		super(context, attribute);
	}
}
