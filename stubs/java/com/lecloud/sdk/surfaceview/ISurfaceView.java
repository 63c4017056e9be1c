/*
 * Stand-in for the LeCloud (letv) live player SDK (com.lecloud.sdk / com.letv.pano, not served
 * here). The device SDK plays a live stream with its native decoder and can record it to a file.
 * There is no decoder here:
 * ISurfaceView marks a view the player can draw into.
 */
package com.lecloud.sdk.surfaceview;

public interface ISurfaceView {
}
