/*
 * Holds the push and pull RTMP base URLs that stream URLs are built from by appending a stream ID,
 * plus a bundle key name.
 */
package com.elvefen.faces.android.streaming.letv;

public class LecloudStreamingConsts {

	public static final String BONDLE_URL = "source_url";
	public static final String LECLOUD_PUSH_URL = "rtmp://18298.mpush.live.lecloud.com/live/";
	public static final String LECLOUD_PLAY_URL = "rtmp://18298.mpull.live.lecloud.com/live/";
	
	/**push: rtmp://18298.mpush.live.lecloud.com/live/ + streamId
	 * play: rtmp://18298.mpull.live.lecloud.com/live/ + streamId
	 * */
}
