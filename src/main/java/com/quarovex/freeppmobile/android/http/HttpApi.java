/*
 * Holds the host name and request paths used by the HTTP layer as compile-time String constants.
 * Most groups are a path prefix plus a script name joined by concatenation, so changing a prefix
 * moves every path in its group. Interface fields are implicitly public, static and final, and an
 * implementing class can name them without qualification.
 */
package com.quarovex.freeppmobile.android.http;

public interface HttpApi {

	/**
	 * This is the only host name here; every other constant is a path alone, with no scheme or
	 * host.
	 */
	public static final String ROOT_HOST_NAME = "root.service.example";
	
	/**
	 * Paths under /cs/2.0/ for account work: profile, SMS and voice pincode validation, login,
	 * registration, password and email changes, upgrade check, log upload and square items.
	 */
	public static final String CS_PATH = "/cs/2.0/";
	public static final String CS_CHECK_PROFILE_URL = CS_PATH + "get_my_profile.php";
	public static final String CS_VALIDATE_URL = CS_PATH + "sms_validate.php";
	public static final String CS_VOICE_VAL_REG_URL = CS_PATH + "get_voice_pincode.php";
    public static final String CS_LOGIN_URL = CS_PATH + "login.php";
    public static final String CS_CHECK_ACCOUNT_URL = CS_PATH + "check_account.php";
    public static final String CS_LOGIN_ACCOUNT_URL = CS_PATH + "login_account.php";
    public static final String CS_REGISTER_ACCOUNT_URL = CS_PATH + "register_account.php";
    public static final String CS_RESET_PASSWORD_URL = CS_PATH + "reset_password.php";
    public static final String CS_FORGET_PASSWORD_URL = CS_PATH + "forget_password.php";
    public static final String CS_NO_VAL_REG_URL = CS_PATH + "register_direct.php";
    public static final String CS_SMS_VAL_REG_URL = CS_PATH + "register_noverify.php";
    public static final String CS_APPLY_EMAIL_URL = CS_PATH + "apply_email.php";
    public static final String CS_VALIDATE_EMAIL_URL = CS_PATH + "validate_email.php";
    public static final String CS_UPDATE_EMAIL_URL = CS_PATH + "update_email.php";
    /**
     * This line holds two declarations, and CS_CHECK_UPGRADE_URL follows CS_VALIDATE_PINCODE_URL
     * on the same line.
     */
    public static final String CS_VALIDATE_PINCODE_URL = CS_PATH + "validate_pincode.php";    public static final String CS_CHECK_UPGRADE_URL = CS_PATH + "check_update.php";
    public static final String CS_CHANGE_PASSWORD_URL = CS_PATH + "change_password.php";
    public static final String CS_UPLOAD_LOG_URL = CS_PATH + "upload_log.php";
    public static final String CS_SQUARE_ITEM_GET_URL=CS_PATH+"square_items_get.php";
    public static final String CS_SQUARE_ITEM_CILCK_URL=CS_PATH+"square_items_click.php";
    
    /**
     * Paths under /pushservice/2.0/ for sending single and multiple messages, fetching them and
     * acknowledging them.
     */
    public static final String MEC_API_PATH = "/pushservice/2.0/";
	public static final String MEC_SEND_MESSAGE_URL = MEC_API_PATH + "push_message.php";
	public static final String MEC_SEND_MULTI_MESSAGE_URL = MEC_API_PATH + "push_multi_message.php";
	public static final String MEC_GET_MESSAGE_URL = MEC_API_PATH + "get_message.php";
	public static final String MEC_ACK_MESSAGE_URL = MEC_API_PATH + "ack_message.php";

	/**
	 * Paths under /freeppmobile/2.0/ for profiles, group conversations, contact upload and
	 * deletion, call log, attachments, launch image, avatar and nickname updates, stickers and
	 * reports.
	 */
	public static final String MOBILE_API_PATH = "/freeppmobile/2.0/";
	public static final String MOBILE_LOAD_VCARD_URL = MOBILE_API_PATH + "get_user_profile.php"; //加载vcard
	public static final String MOBILE_CREATE_CONV_URL = MOBILE_API_PATH + "create_mms_group.php";//创建会话
	public static final String MOBILE_SEND_MMG_URL = MOBILE_API_PATH + "send_mms_group.php";   //发送群组消息
	public static final String MOBILE_GET_CONV_INFO_URL = MOBILE_API_PATH + "get_mms_group_info.php";  //获取会话群组信息
	public static final String MOBILE_INVITE_TO_CONV_URL = MOBILE_API_PATH + "join_mms_group.php";  //邀请人加入会话群组
	public static final String MOBILE_LEAVE_CONV_URL = MOBILE_API_PATH + "leave_mms_group.php";  //  离开会话群组
	public static final String MOBILE_SYNC_ALL_CONTACT_URL = MOBILE_API_PATH + "uppbzip.php";
	public static final String MOBILE_UPDATE_CONTACT_URL = MOBILE_API_PATH + "uppb.php";
	public static final String MOBILE_CALL_LOG_URL = MOBILE_API_PATH + "call_log.php";
	public static final String MOBILE_GET_SERVICE_INFO_URL = MOBILE_API_PATH + "get_service_number_info.php";
	public static final String MOBILE_DOWNLOAD_ATTACHMENT_URL = MOBILE_API_PATH + "get_mms.php";
	/**
	 * Equal to MOBILE_DOWNLOAD_ATTACHMENT_URL, since both resolve to get_mms.php, so the path
	 * alone does not tell the two requests apart.
	 */
	public static final String MOBILE_DOWNLOAD_THUMBNAIL_URL = MOBILE_API_PATH + "get_mms.php";
	public static final String MOBILE_GET_LAUNCH_IAMGE = MOBILE_API_PATH + "get_launch_image.php";		
	public static final String MOBILE_SEND_MMS_URL = MOBILE_API_PATH+"send_mms.php";
	public static final String MOBILE_UPDATE_PHOTO = MOBILE_API_PATH+"update_avatar.php";
	public static final String MOBILE_UPDATE_NICKNAME = MOBILE_API_PATH+"update_nickname.php";
	public static final String MOBILE_DELETE_CONTACT_URL = MOBILE_API_PATH+"delcp.php";
	public static final String MOBILE_GET_STKPKG_INFO_URL = MOBILE_API_PATH+"get_stickerpkg_info.php";
	public static final String MOBILE_DOWNLOAD_STKPKG_URL = MOBILE_API_PATH+"get_sticker_pkg.php";
	public static final String MOBILE_DOWNLOAD_STICKER_URL = MOBILE_API_PATH+"get_sticker.php";
	public static final String MOBILE_REPORT_URL = MOBILE_API_PATH+"mobile_report.php";

	/**
	 * Call setup paths, still under the /freeppmobile/2.0/ prefix.
	 */
	public static final String MOBILE_DIAL_URL = MOBILE_API_PATH+"new_call.php";
	
	public static final String MOBILE_PREPARE_CLL = MOBILE_API_PATH+"prepare_call.php";
	public static final String MOBILE_CHECK_CALLEE_RING_URL = MOBILE_API_PATH+"is_callee_ring.php";
	public static final String MOBILE_FIND_CALLEE_URL = MOBILE_API_PATH+"find_callee.php";
	
	/**
	 * Paths under /rootcs/2.0/ for fetching the CS address and notices and for uploading debug
	 * data.
	 */
	public static final String ROOT_PATH = "/rootcs/2.0/";
	public static final String ROOT_GET_CS_ADDR_URL = ROOT_PATH + "get_cs_address.php";
	public static final String ROOT_GET_NOTICE_URL = ROOT_PATH + "get_pms.php";
	public static final String ROOT_UPLOAD_DEBUG_URL = ROOT_PATH + "updb.php";

	/**
	 * These two are written out in full instead of being built from a prefix constant, so they
	 * change independently.
	 */
	public static final String AMAZON_UPLOAD_SERVER_PATH = "/fileservice/upload.php";
	public static final String AMAZON_LOAD_SERVER_PATH = "/fileservice/download.php";
	
}
