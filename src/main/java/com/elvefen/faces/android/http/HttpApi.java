/*
 * Collects the server path fragments and full base URLs that requests are aimed at, and declares
 * the calls that send a JSON command to one of them. Fields in an interface are implicitly public,
 * static and final, so each constant here is fixed once the interface is initialized, even where
 * final is not written. Most paths are joined from a group prefix plus a script name.
 */
package com.elvefen.faces.android.http;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;

public interface HttpApi {
	///MMS APIS
	public static String JSC_VERSION_V1 = "/v1";
	public static String JSC_VERSION_V1_1 = "/v1.1";
	/**
	 * Equals JSC_API_PREFIX followed by JSC_VERSION_V1, written out as a literal.
	 */
	public static String JSC_API = "/jsc/v1";
	public static String JSC_API_PREFIX = "/jsc";

	/**
	 * Paths used by the new IM commands; GetPwSalt sets NEW_IM_SYS as its apiHost, and the three
	 * ROOT_REQUEST URLs below end in these same paths.
	 */
	public static String NEW_IM_SYS = "/rest/sys";
	public static String NEW_IM_USR = "/rest/usr";
	public static String NEW_IM_UPLOAD = "/rest/usr/upload";



	public static String AMAZON_UPLOAD_SERVER_PATH = "/fileservice/upload.php";
	public static String AMAZON_LOAD_SERVER_PATH = "/fileservice/download.php";

	public static String MEC_API_PATH = "/pushservice/2.0/";
	/**
	 * Each push URL is MEC_API_PATH plus a script name, e.g. "/pushservice/2.0/" +
	 * "ack_message.php" gives "/pushservice/2.0/ack_message.php".
	 */
	public static String MEC_SEND_MESSAGE_URL = MEC_API_PATH + "push_message.php";
	public static String MEC_SEND_MULTI_MESSAGE_URL = MEC_API_PATH + "push_multi_message.php";
	public static String MEC_ACK_MESSAGE_URL = MEC_API_PATH + "ack_message.php";
	public static String MEC_GET_MESSAGE_URL = MEC_API_PATH + "get_message.php";
	
	//MMS system APIS
	public static String ROOT_PATH = "/rootcs/2.0/";
	/**
	 * These three join ROOT_PATH with their script, so changing ROOT_PATH moves each of them.
	 */
	public static String ROOT_GET_CS_ADDR_URL = ROOT_PATH + "get_cs_address.php";
	public static String ROOT_GET_NOTICE_URL = ROOT_PATH + "get_pms.php";
	public static String ROOT_UPLOAD_DEBUG_URL = ROOT_PATH + "updb.php";

	//CS APIS
	public static String CS_PATH = "/cs/2.0/";
	/**
	 * Every CS_ URL below is CS_PATH plus a script, so each resolves under "/cs/2.0/".
	 */
	public static String CS_VALIDATE_URL = CS_PATH + "sms_validate.php";
	public static String CS_LOGIN_URL = CS_PATH+"login.php";
	public static String CS_LOGIN_ACCOUNT_URL = CS_PATH+"login_account.php";
	public static String CS_CHECK_PROFILE_URL = CS_PATH+"get_my_profile.php";
	public static String CS_CHECK_UPGRADE_URL = CS_PATH+"check_update.php";
	public static String CS_FORGET_PASSWORD_URL = CS_PATH+"forget_password.php";
	public static String CS_RESET_PASSWORD_URL = CS_PATH+"reset_password.php";
	public static String CS_CHANGE_PASSWORD_URL = CS_PATH+"change_password.php";
	public static String CS_CHECK_ACCOUNT_URL = CS_PATH+"check_account.php";
	public static String CS_REGISTER_ACCOUNT_URL = CS_PATH+"register_account.php";
	public static String CS_VALIDATE_PINCODE_URL = CS_PATH+"validate_pincode.php";
	public static String CS_APPLY_EMAIL_URL = CS_PATH+"apply_email.php";
	public static String CS_VALIDATE_EMAIL_URL = CS_PATH+"validate_email.php";
	public static String CS_UPDATE_EMAIL_URL = CS_PATH+"update_email.php";
	public static String CS_UPLOAD_LOG_URL = CS_PATH+"upload_log.php";
	public static String CS_VOICE_VAL_REG_URL = CS_PATH + "get_voice_pincode.php";
	public static String CS_NO_VAL_REG_URL = CS_PATH + "register_direct.php";
	public static String CS_SMS_VAL_REG_URL = CS_PATH + "register_noverify.php";
	/**
	 * Unlike the CS entries above, these two are declared final, which changes nothing since
	 * interface fields are final anyway.
	 */
	public static final String CS_SQUARE_ITEM_GET_URL = CS_PATH + "square_items_get.php";
	public static final String CS_SQUARE_ITEM_CILCK_URL = CS_PATH + "square_items_click.php";

	//MOBILE APIS
	public static String MOBILE_API_PATH = "/freeppmobile/2.0/";
	/**
	 * Each MOBILE_ URL below resolves under "/freeppmobile/2.0/", the prefix also reused for the
	 * FRIENDS_ profile URLs further down.
	 */
	public static String MOBILE_REPORT_URL = MOBILE_API_PATH + "mobile_report.php";
	public static String MOBILE_PREPARE_CLL = MOBILE_API_PATH + "prepare_call.php";
	public static String MOBILE_DIAL_URL = MOBILE_API_PATH + "new_call.php";
	public static String MOBILE_FIND_CALLEE_URL = MOBILE_API_PATH + "find_callee.php";
	public static String MOBILE_CHECK_CALLEE_RING_URL = MOBILE_API_PATH + "is_callee_ring.php";
	public static String MOBILE_SYNC_ALL_CONTACT_URL = MOBILE_API_PATH + "uppbzip.php";
	public static String MOBILE_UPDATE_CONTACT_URL = MOBILE_API_PATH + "uppb.php";
	public static String MOBILE_DELETE_CONTACT_URL = MOBILE_API_PATH + "delcp.php";
	public static String MOBILE_SEND_MMS_URL = MOBILE_API_PATH + "send_mms.php";
	public static String MOBILE_SEND_MMG_URL = MOBILE_API_PATH + "send_mms_group.php";
	/**
	 * Both resolve to the same path ending in get_mms.php, so nothing in the path alone tells them
	 * apart.
	 */
	public static String MOBILE_DOWNLOAD_THUMBNAIL_URL = MOBILE_API_PATH + "get_mms.php";
	public static String MOBILE_DOWNLOAD_ATTACHMENT_URL = MOBILE_API_PATH + "get_mms.php";
	public static String MOBILE_DOWNLOAD_STKPKG_URL = MOBILE_API_PATH + "get_sticker_pkg.php";
	public static String MOBILE_DOWNLOAD_STICKER_URL = MOBILE_API_PATH + "get_sticker.php";
	public static String MOBILE_GET_SERVICE_INFO_URL = MOBILE_API_PATH + "get_service_number_info.php";
	public static String MOBILE_CALL_LOG_URL = MOBILE_API_PATH + "call_log.php";
	public static String MOBILE_GET_STKPKG_INFO_URL = MOBILE_API_PATH + "get_stickerpkg_info.php";
	public static String MOBILE_GET_CONV_INFO_URL = MOBILE_API_PATH + "get_mms_group_info.php";
	public static String MOBILE_CREATE_CONV_URL = MOBILE_API_PATH + "create_mms_group.php";
	public static String MOBILE_INVITE_TO_CONV_URL = MOBILE_API_PATH + "join_mms_group.php";
	public static String MOBILE_LEAVE_CONV_URL = MOBILE_API_PATH + "leave_mms_group.php";
	public static String MOBILE_LOAD_VCARD_URL = MOBILE_API_PATH + "get_user_profile.php";
	public static String MOBILE_UPDATE_PHOTO = MOBILE_API_PATH + "update_avatar.php";
	public static String MOBILE_UPDATE_NICKNAME = MOBILE_API_PATH + "update_nickname.php";
	public static String MOBILE_GET_VIA = MOBILE_API_PATH + "get_enterprise_info.php";
	public static String MOBILE_GET_LAUNCH_IAMGE = MOBILE_API_PATH + "get_launch_image.php";

	/**
	 * A single CGI path, not joined to any group prefix.
	 */
	public static String JOIN_ME_CGI = "/cgi-bin/rtmp_uploader.cgi";

	//FRIENDS APIS
	public static String FRIENDS_API_PATH = "/friends/2.0/";

	/**
	 * These eleven moment URLs are built on FRIENDS_API_PATH, so they resolve under
	 * "/friends/2.0/".
	 */
	public static String FRIENDS_UPLOAD_MOMENT_ATTACHMENT_URL = FRIENDS_API_PATH + "upload_moment_attachment.php";
	public static String FRIENDS_DOWNLOAD_MOMENT_ATTACHMENT_URL = FRIENDS_API_PATH + "download_moment_attachment.php";
	public static String FRIENDS_SEND_MOMENT_URL = FRIENDS_API_PATH + "send_moment.php";
	public static String FRIENDS_GET_MOMENTS = FRIENDS_API_PATH + "get_moments.php";
	public static String FRIENDS_GET_FRIEND_MOMENTS_URL = FRIENDS_API_PATH + "get_friend_moments.php";
	public static String FRIENDS_GET_USER_MOMENTS_URL = FRIENDS_API_PATH + "get_user_moments.php";
	public static String FRIENDS_DELETE_MOMENT_URL = FRIENDS_API_PATH + "delete_moment.php";
	public static String FRIENDS_SEND_MOMENT_COMMENT_URL = FRIENDS_API_PATH + "send_moment_comment.php";
	public static String FRIENDS_DELETE_MOMENT_COMMENT_URL = FRIENDS_API_PATH + "delete_moment_comment.php";
	public static String FRIENDS_SET_MOMENT_LIKE_URL = FRIENDS_API_PATH + "set_moment_like.php";
	public static String FRIENDS_PREPARE_UPLOAD_MOMENT_URL = FRIENDS_API_PATH + "prepare_upload_moment.php";

	/**
	 * These seven friend and profile URLs are built on MOBILE_API_PATH, not FRIENDS_API_PATH, so
	 * they resolve under "/freeppmobile/2.0/".
	 */
	public static String FRIENDS_SET_USERNAME_URL = MOBILE_API_PATH + "set_username.php";
	public static String FRIENDS_SET_USER_SEX_URL = MOBILE_API_PATH + "set_user_sex.php";
	public static String FRIENDS_GET_USER_PRIVACY_URL = MOBILE_API_PATH + "get_user_privacy.php";
	public static String FRIENDS_SET_USER_PRIVACY_URL = MOBILE_API_PATH + "set_user_privacy.php";
	public static String FRIENDS_GET_FRIENDS_URL = MOBILE_API_PATH + "get_friends.php";
	public static String FRIENDS_SET_FRIENDS_URL = MOBILE_API_PATH + "set_friends.php";
	public static String FRIENDS_DELETE_FRIENDS_URL = MOBILE_API_PATH + "del_friends.php";


	//ROOT APIS
	public static final String ROOT_HOST_NAME = "http://msgbot-root.example/msgbot/jsc/v1/funcs/";
	public static final String ROOT_REQUEST = "https://" + HttpUtil.getCurrentHttpHost() + ":" + HttpUtil.getCurrentPort() +
			"/rest/usr";
	/**
	 * Same host and port as ROOT_REQUEST with the upload path, matching NEW_IM_UPLOAD.
	 */
	public static final String ROOT_REQUEST_UPLOAD = "https://" + HttpUtil.getCurrentHttpHost() + ":" + HttpUtil.getCurrentPort() +
			"/rest/usr/upload";

	/**
	 * Same base with the sys path, matching NEW_IM_SYS, the path GetPwSalt targets.
	 */
	public static final String ROOT_REQUEST_SYS = "https://" + HttpUtil.getCurrentHttpHost() + ":" + HttpUtil.getCurrentPort() +
			"/rest/sys";

	/**
	 * A fixed alternate base URL for the usr path; unlike ROOT_REQUEST it does not depend on
	 * HttpUtil.
	 */
	public static final String ROOT_HOST_NAME_AT = "http://at-cluster.example/rest/usr";

	// The request kit's calls (HttpKit): a JSON command posted to an api path of the gateway, on
	// the normal pool, a chosen pool, with one file, or with extra data; and the JSC calls.
	void doCommand(int event, int msgID, String api, JSONObject json);

	/**
	 * threadType picks the pool; GetPwSalt makes a call of this shape with
	 * HttpKit.THREAD_TYPE_SINGLE, passing its tag, its api type, NEW_IM_SYS and its JSON in that
	 * order.
	 */
	void doCommand(int event, int msgID, String api, JSONObject json, int threadType);

	void doCommand(int event, int msgID, String api, JSONObject json, File file);

	void doCommand(int event, int msgID, String api, JSONObject json, Map<String, Object> extras, int threadType);

	/**
	 * The JSC calls take query parameters as a string map; GET carries no JSON body, while POST
	 * and DELETE carry one.
	 */
	void doJscGetCommand(int event, int msgID, String api, Map<String, String> query);

	void doJscPostCommand(int event, int msgID, String api, JSONObject json, Map<String, String> query);

	void doJscDeleteCommand(int event, int msgID, String api, JSONObject json, Map<String, String> query);
}
