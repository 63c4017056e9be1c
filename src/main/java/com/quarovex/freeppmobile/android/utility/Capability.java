/*
 * Exposes the client's capability set as one integer bit mask built from single-bit flags.
 */
package com.quarovex.freeppmobile.android.utility;

public class Capability {

	private static final int FREEPP_AUDIO = 0x0001;
	private static final int FREEPP_VIDEO = 0x0002;
	private static final int MMS_MULTI = 0x0004;
	private static final int MMS_VIDEO = 0x0008;
	private static final int MMS_FILE = 0x0010;
	private static final int MEETING_AUDIO =0x0020;
	private static final int MEETING_VIDEO =0x0040;
	private static final int GROUP_MULTI_MESSAGE=0x0080;
	private static final int GROUP_VIDEO_MESSAGE=0x0100;
	private static final int GROUP_FILE_MESSAGE=0x0200; 
	private static final int GSM_OR_3G=0x0400;
	private static final int GSP = 0x000800;
	private static final int CAMERA=0x1000;
	private static final int SYSTEM_BROADCAST=8192;
	private static int STICKER = 16384;
	private static int PUSH_CALL_SIGNALING = 32768;
	public static final int PUSH_ALARM_MMSVOICE = 65536;


	 /**
	  * ORs selected flags: 0x1000, 0x1, 0x4, 0x80, 0x10, 0x200, 0x400, 0x800, 0x2000, 0x4000 and
	  * 0x8000 give 0xFE95 (65173). Video, MMS video, meeting, group video and
	  * `PUSH_ALARM_MMSVOICE` bits stay clear.
	  */
	 public static int getCapability()
	  {
	      int j = CAMERA;
	      j |= FREEPP_AUDIO | MMS_MULTI | GROUP_MULTI_MESSAGE | MMS_FILE | GROUP_FILE_MESSAGE | GSM_OR_3G |GSP;
	      return j | STICKER | PUSH_CALL_SIGNALING | SYSTEM_BROADCAST;
	  }

}
