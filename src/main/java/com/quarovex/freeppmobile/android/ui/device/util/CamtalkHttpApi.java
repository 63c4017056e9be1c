/*
 * Holds the server host name and request paths as constants. Fields of an interface are implicitly
 * public, static and final, and each path is built by compile-time concatenation of a base path
 * and a script name. The paths are grouped under root, CS, mobile, push and file-service bases and
 * carry no host, so the HTTP client pairs each one with whichever host it has configured.
 * CamtalkHttpKit implements this interface so that it can use these names unqualified.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

public interface CamtalkHttpApi {
    /**
     * Default root host, returned by CamtalkHttpKit.getRootHostIP when the config has no stored
     * root address.
     */
    String ROOT_HOST_NAME = "rootcs.messenger.example";
    String ROOT_PATH = "/rootcs/2.0/";
    /**
     * Each root path is ROOT_PATH plus a script name, e.g. "/rootcs/2.0/get_cs_address.php".
     */
    String ROOT_GET_CS_ADDR_URL = ROOT_PATH + "get_cs_address.php";
    String ROOT_UPLOAD_DEBUG_URL = ROOT_PATH + "updb.php";
    String ROOT_GET_NOTICE_URL = ROOT_PATH + "get_pms.php";
    String CS_PATH = "/cs/2.0/";

    String CS_CHECK_ACCOUNT_URL = CS_PATH + "check_account.php";
    String CS_REGISTER_ACCOUNT_URL = CS_PATH + "register_account.php";
    String CS_LOGIN_ACCOUNT_URL = CS_PATH + "login_account.php";
    String CS_APPLY_EMAIL_URL = CS_PATH + "apply_email.php";
    String CS_CHECK_PROFILE_URL = CS_PATH + "get_my_profile.php";
    String CS_VALIDATE_URL = CS_PATH + "sms_validate.php";
    String CS_VALIDATE_EMAIL_URL = CS_PATH + "validate_email.php";
    String CS_UPDATE_EMAIL_URL = CS_PATH + "update_email.php";
    String CS_LOGIN_URL = CS_PATH + "login.php";
    String CS_SMS_VAL_REG_URL = CS_PATH + "register_noverify.php";
    String CS_CHANGE_PASSWORD_URL = CS_PATH + "change_password.php";
    String CS_VALIDATE_PINCODE_URL = CS_PATH + "validate_pincode.php";
    String CS_NO_VAL_REG_URL = CS_PATH + "register_direct.php";
    String CS_RESET_PASSWORD_URL = CS_PATH + "reset_password.php";
    String CS_FORGET_PASSWORD_URL = CS_PATH + "forget_password.php";
    String CS_VOICE_VAL_REG_URL = CS_PATH + "get_voice_pincode.php";
    String CS_CHECK_UPGRADE_URL = CS_PATH + "check_update.php";

    String MOBILE_API_PATH = "/freeppmobile/2.0/";
    /**
     * The numbered ID comments below match the request type numbers that CamtalkHttpKit passes to
     * PostRequest with each path, e.g. 20205 for the user profile path.
     */
    String MOBILE_DIAL_URL = MOBILE_API_PATH + "new_call.php";
    /*ID:20205 */
    String MOBILE_GET_USER_PROFILE_URL = MOBILE_API_PATH + "get_user_profile.php";
    /*ID:20206 */
    String MOBILE_SET_FRIENDS_URL = MOBILE_API_PATH + "set_friends.php";
    /*ID:20207 */
    String MOBILE_DEL_FRIENDS_URL = MOBILE_API_PATH + "del_friends.php";
    /*ID:20208 */
    String MOBILE_GET_FRIENDS_URL = MOBILE_API_PATH + "get_friends.php";
    String MOBILE_SYNC_ALL_CONTACT_URL = MOBILE_API_PATH + "uppbzip.php";
    String MOBILE_UPDATE_CONTACT_URL = MOBILE_API_PATH + "uppb.php";
    String MOBILE_UPDATE_PHOTO = MOBILE_API_PATH + "update_avatar.php";
    String MOBILE_UPDATE_NICKNAME = MOBILE_API_PATH + "update_nickname.php";
    /**
     * Spelled out literally instead of being built from MOBILE_API_PATH, so it holds the same
     * value as MOBILE_GET_USER_PROFILE_URL but would not follow a change to the base path.
     */
    String MOBILE_LOAD_VCARD_URL = "/freeppmobile/2.0/get_user_profile.php";
    String MOBILE_FIND_CALLEE_URL = MOBILE_API_PATH + "find_callee.php";

    String MOBILE_PREPARE_CLL = MOBILE_API_PATH + "prepare_call.php";

    String MOBILE_REPORT_URL = MOBILE_API_PATH + "mobile_report.php";
    String MOBILE_GET_SERVICE_INFO_URL = MOBILE_API_PATH + "get_service_number_info.php";

    String MOBILE_CALL_LOG_URL = MOBILE_API_PATH + "call_log.php";

    String MOBILE_DELETE_CONTACT_URL = MOBILE_API_PATH + "delcp.php";

    String MOBILE_CHECK_CALLEE_RING_URL = MOBILE_API_PATH + "is_callee_ring.php";

    String MOBILE_CREATE_CONV_URL = MOBILE_API_PATH + "create_mms_group.php";
    String MOBILE_GET_CONV_INFO_URL = MOBILE_API_PATH + "get_mms_group_info.php";
    String MOBILE_SEND_MMS_URL = MOBILE_API_PATH + "send_mms.php";
    String MOBILE_SEND_MMG_URL = MOBILE_API_PATH + "send_mms_group.php";
    String MOBILE_INVITE_TO_CONV_URL = MOBILE_API_PATH + "join_mms_group.php";
    String MOBILE_LEAVE_CONV_URL = MOBILE_API_PATH + "leave_mms_group.php";
    /**
     * Attachment and thumbnail downloads share the same script, so the path alone does not tell
     * the two requests apart.
     */
    String MOBILE_DOWNLOAD_ATTACHMENT_URL = MOBILE_API_PATH + "get_mms.php";
    String MOBILE_DOWNLOAD_STICKER_URL = MOBILE_API_PATH + "get_sticker.php";
    String MOBILE_DOWNLOAD_THUMBNAIL_URL = MOBILE_API_PATH + "get_mms.php";
    String MOBILE_GET_STKPKG_INFO_URL = MOBILE_API_PATH + "get_stickerpkg_info.php";
    String MOBILE_DOWNLOAD_STKPKG_URL = MOBILE_API_PATH + "get_sticker_pkg.php";

    String MEC_API_PATH = "/pushservice/2.0/";
    String MEC_GET_MESSAGE_URL = MEC_API_PATH + "get_message.php";
    String MEC_ACK_MESSAGE_URL = MEC_API_PATH + "ack_message.php";

    String MEC_SEND_MESSAGE_URL = MEC_API_PATH + "push_message.php";
    String MEC_SEND_MULTI_MESSAGE_URL = MEC_API_PATH + "push_multi_message.php";

    /**
     * These two paths carry no version segment, unlike every other base in this interface.
     */
    String AMAZON_LOAD_SERVER_PATH = "/fileservice/download.php";
    String AMAZON_UPLOAD_SERVER_PATH = "/fileservice/upload.php";
}
