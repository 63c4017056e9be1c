/*
 * Holds only integer constants and no methods, so its values matter only where other code compares
 * against them. The TYPE_ codes, except the last one, are built as offsets from a private base,
 * which keeps them in the range 20011 to 20208, well clear of the small OP_ codes 0 to 4. Each
 * offset used is distinct, so any two TYPE_ codes built on the base can be told apart.
 * TYPE_UPDATE_DOWNLOAD_PROGRESS is a plain 400, not offset, and matches none of the others.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

public class CamtalkHttpUiMessage {
	
	/**
	 * Changing this base shifts every TYPE_ value except the download progress one, so any code
	 * comparing against a raw number instead of these names would stop matching.
	 */
	private static final int MSG_BASE                         = 20000;
	/**
	 * Worked example: 20000 + 15 gives 20015. Offsets are not listed in ascending order and leave
	 * gaps at 12, 14, 23 and 30, so a new code needs a check against every existing offset.
	 */
	public static final int TYPE_VALIDATE                     = MSG_BASE+15;
	public static final int TYPE_LOGIN                        = MSG_BASE+16;
	public static final int TYPE_CHECK_UPGRADE                = MSG_BASE+17;
	public static final int TYPE_REGISTER                     = MSG_BASE+18;
	public static final int TYPE_CHECK_ACCOUNT                = MSG_BASE+19;
	public static final int TYPE_REGISTER_ACCOUNT             = MSG_BASE+20;
	public static final int TYPE_LOGIN_ACCOUNT                = MSG_BASE+21;
	public static final int TYPE_UPDATE_EMAIL                 = MSG_BASE+22;
	public static final int TYPE_RESET_PASSWORD               = MSG_BASE+29;
	public static final int TYPE_VALIDATE_EMAIL               = MSG_BASE+27;
	public static final int TYPE_APPLY_EMAIL                  = MSG_BASE+26;
	public static final int TYPE_GET_PINCODE                  = MSG_BASE+24;
	public static final int TYPE_VALIDATE_PINCODE             = MSG_BASE+25;
	public static final int TYPE_CHANGE_PASSWORD              = MSG_BASE+28;
	public static final int TYPE_CHECK_MYPROFILE			  = MSG_BASE+62;
	public static final int TYPE_CHECK_MY_VCARD      		  = MSG_BASE+47;
	public static final int TYPE_VOICE_PINCODE                = MSG_BASE+13;
	public static final int TYPE_SMS_PINCODE                  = MSG_BASE+11;
	
	/**
	 * Together with the block above, offsets 31 to 64 are all taken, so a new code here has to go
	 * above 64 or into one of the gaps.
	 */
	public static final int TYPE_SEND_MESSAGE                 = MSG_BASE+40;
	public static final int TYPE_RETRIEVE_MESSAGE             = MSG_BASE+41;
	public static final int TYPE_UPLOAD_VCARD_PHOTO           = MSG_BASE+43;
	public static final int TYPE_UPLOAD_VCARD_NICK_NAME       = MSG_BASE+44;
	public static final int TYPE_UPLOAD_FILE                  = MSG_BASE+45;
	public static final int TYPE_DOWNLOAD_STICKERPACKAGE      = MSG_BASE+33;
	public static final int TYPE_DOWNLOAD_STICKER             = MSG_BASE+31;
	public static final int TYPE_DOWNLOAD_ATTACHMENT             = MSG_BASE+34;
	public static final int TYPE_LOAD_VACARD_PHOTO            = MSG_BASE+42;
	public static final int TYPE_LOAD_MY_VACARD_PHOTO         = MSG_BASE+60;
	public static final int TYPE_LOAD_VCARD                   = MSG_BASE+46;
	public static final int TYPE_UIRETRIEVE_MESSAGE           = MSG_BASE+32;
	public static final int TYPE_RETRIEVE_STKPKG_INFO         = MSG_BASE+48;
	public static final int TYPE_RETRIEVE_SERVICE_INFO        = MSG_BASE+49;
	public static final int TYPE_RETRIEVE_CONV_INFO        	  = MSG_BASE+50;
	public static final int TYPE_LEAVE_CONV                   = MSG_BASE+51;
	public static final int TYPE_INVITE_CONV                  = MSG_BASE+52;
	public static final int TYPE_CREATE_CONV				  = MSG_BASE+53;
	public static final int TYPE_UPLOAD_DEBUG				  = MSG_BASE+54;
	public static final int TYPE_SYNC_ALL_CONTACT             = MSG_BASE+55;
	public static final int TYPE_SYNC_PART_CONTACT            = MSG_BASE+56;
	public static final int TYPE_REPORT       				  = MSG_BASE+57;
	public static final int TYPE_REPLY_MESSAGE                = MSG_BASE+59;
	public static final int TYPE_DOWNLOAD_STKPKG_ICON		  = MSG_BASE+37;
	public static final int TYPE_DOWNLOAD_STKPKG_SNAPSHOT	  = MSG_BASE+38;
	public static final int TYPE_DOWNLOAD_THUMBNAIL			  = MSG_BASE+35;
	public static final int TYPE_DOWNLOAD_SERVICE_ICON		  = MSG_BASE+36;
	public static final int TYPE_SEND_MMS                     = MSG_BASE+58;
	public static final int TYPE_DOWNLOAD_APK                  = MSG_BASE+39;
	public static final int TYPE_SEND_MULTI_MESSAGE			  = MSG_BASE+61;
	public static final int TYPE_ACK_MESSAGE				  = MSG_BASE+64;
	public static final int TYPE_GETMESSAGE				      = MSG_BASE+63;
	
	/**
	 * Offsets 205 to 208; with the block below they fill 200 to 208 without gaps, far above the 11
	 * to 64 range.
	 */
	public static final int TYPE_GET_USER_PROFILE             = MSG_BASE+205;
	public static final int TYPE_SET_FRIENDS                  = MSG_BASE+206;
	public static final int TYPE_DEL_FRIENDS                  = MSG_BASE+207;
	public static final int TYPE_GET_FRIENDS                  = MSG_BASE+208;
	
	public static final int TYPE_FIND_CALLEE                  = MSG_BASE+200;
	public static final int TYPE_DIAL                         = MSG_BASE+201;
	public static final int TYPE_PREPARE_CALL                 = MSG_BASE+202;
	public static final int TYPE_QUERY_CALLEE_RING            = MSG_BASE+203;
	public static final int TYPE_UPLOAD_CALLLOG               = MSG_BASE+204;
	
	/**
	 * Outcome codes from 0 to 4; they fall below every TYPE_ value, so one int can carry either
	 * kind and still be told apart.
	 */
	public static final int OP_OK                             = 0;
	public static final int OP_BAD                            = 1;
	public static final int OP_ILLEGAL_NUMBER                 = 2;
	public static final int OP_PINCODE_OVERCOUNT              = 3;
	public static final int OP_VALIDATION_OVERCOUNT           = 4;
	
	/**
	 * 更新下载进度
	 */
	public static final int TYPE_UPDATE_DOWNLOAD_PROGRESS = 400;
	
	
	


}
