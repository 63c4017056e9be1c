/*
 * Builds the capability bit mask that getCapability reports. Each constant is a distinct single
 * bit, so summing them equals OR-ing them.
 */
package com.elvefen.faces.android.utility;

public class Capability {

	private static final int FREEPP_AUDIO = 0x1;
	private static final int FREEPP_VIDEO = 0x2;
	private static final int MMS_MULTI = 0x4;
	private static final int MMS_VIDEO = 0x8;
	private static final int MMS_FILE = 0x10;
	private static final int MEETING_AUDIO = 0x20;
	private static final int MEETING_VIDEO = 0x40;
	private static final int GROUP_MULTI_MESSAGE= 0x80;
	private static final int GROUP_VIDEO_MESSAGE= 0x100;
	private static final int GROUP_FILE_MESSAGE= 0x200;
	private static final int GSM_OR_3G= 0x400;
	private static final int GSP= 0x800;
	private static final int CAMERA= 0x1000;
	public static final int PUSH_ALARM_MMSVOICE= 0x10000;
	private static final int SYSTEM_BROADCAST = 0x2000;
	private static int STICKER = 0x4000;
	private static int PUSH_CALL_SIGNALING = 0x08000;
	
	public static int getCapability() {
		// The sum is 0xFE95 (65173). Audio and video, meeting, MMS video, video group messages and
		// the push alarm bit are left out.
		return SYSTEM_BROADCAST + FREEPP_AUDIO + MMS_MULTI + MMS_FILE + GSP + GSM_OR_3G + GROUP_FILE_MESSAGE
				+ GROUP_MULTI_MESSAGE + CAMERA + STICKER + PUSH_CALL_SIGNALING;
	}
}
