/*
 * Holds shared bundle keys and fixed values describing streaming playback: player kinds, player
 * states, playback states and source kinds. The nested classes only group constants, so a value is
 * read as, for example, StreamingConsts.PLAYER_TYPE.YOUTUBE.
 */
package com.elvefen.faces.android.utility;

public class StreamingConsts {
	public static final String BUNDLE_ROBOT_ID = "robot_id";
	public static final String BUNDLE_ROBOT_LIST = "robot_list";
	public static final String BUNDLE_VIA = "via";
	public static final String BONDLE_SOURCE_ID = "source_id";
	public static final String BUNDLE_GROUP_ID = "group_id";
	public static final String BUNDLE_SOURCE_TYPE = "source_type";
	public static final String KEY_SHOW_ERROR_MSG = "key.show.error.msg";

	/**
	 * These values are plain strings, so code comparing them must match them exactly, including
	 * case such as LETV.
	 */
	public class PLAYER_TYPE {
		public static final String YOUTUBE = "Youtube";
		public static final String LETV = "LETV";
	}

	public class PLAER_STATE {
		public static final String AD_STARTED = "AD_STARTED";
		public static final String ERROR = "ERROR";
		public static final String LOADED = "LOADED";
		public static final String LOADING = "LOADING";
		public static final String UNINITIALIZED = "UNINITIALIZED";
		public static final String VIDEO_ENDED = "VIDEO_ENDED";
		public static final String VIDEO_STARTED = "VIDEO_STARTED";
	}

	public class PLAYBACK_STATE {
		public static final String BUFFERING = "BUFFERING";
		public static final String NOT_PLAYING = "NOT_PLAYING";
		public static final String PAUSED = "PAUSED";
		public static final String PLAYING = "PLAYING";
		public static final String SEEKTO = "SEEKTO";
		public static final String STOPPED = "STOPPED";
	}
	
	public class SOURCE_TYPE {
		public static final int TYPE_VIDEO = 0;
		public static final int TYPE_PLAY_LIST = 1;
	}
}
