/*
 * Names the numeric result codes that requests can report, with 0 meaning success. Many values
 * carry more than one name; 1011, for example, is ILLEGAL_SESSION, INVALID_SESSION and
 * API_ERR_INVALID_CS_SESSION, so comparing a code against any of them gives the same answer.
 * Because of these shared values, two names for one number cannot both be case labels in a single
 * switch, which Java rejects as a duplicate label.
 */
package com.quarovex.freeppmobile.android.http;

public class OpCode {
	public static final int SUCCESS = 0x00000000;

	/**
	 * Alias of SUCCESS; both are 0.
	 */
	public static final int OK = SUCCESS;
	
	public static final int SERVER_BUSY = 1000;
	/**
	 * Same value as API_ERR_SEND_PINCODE_EXCEED (1002). VALIDATION_OVERCOUNT matches
	 * API_ERR_CHECK_PINCODE_EXCEED, written below as 0x03EB, which is 1003.
	 */
	public static final int PINCODE_OVERCOUNT = 1002;
	public static final int VALIDATION_OVERCOUNT = 1003;
	public static final int ILLEGAL_NUMBER = 1008;
	public static final int ILLEGAL_SESSION = 1011;
	public static final int PARAM_ERR = 1007;
	public static final int INVALID_SESSION =   1011;
	/**
	 * The two negative codes cannot collide with any positive code in this class.
	 */
	public static final int IO_ERROR = -9999;
	public static final int SERVER_ERROR = -404;
	public static final int UNFREEPP_USER = 1012;
	public static final int BANNED_USER=1019;
	/**
	 * Shares 300002 with CS_INVALID_FREEPP, inside the 300001 to 399999 range of the CS_ codes.
	 */
	public static final int INVALID_FREEPP = 300002;
	/**
	 * 10012, shared with API_ERR_PS_MESSAGE_ACK_HAVE_MESSAGE.
	 */
	public static final int MORE_MESSAGE = 10012;
	/**
	 * 5020 is also API_ERR_CLIENT_IP_ERROR.
	 */
	public static final int PROHIBIT_KICKING = 5020;
	public static final int SERVER_MAINTAIN = 22000;
	public static final int CLIENT_PROTOCOL_ERROR = 9998;
	public static final int SERVICE_NUMBER_NOT_EXISTS = 5030;
	public static final int VALIDATION_PINCODE_NOT_EXIST = 1004;
	public static final int VALIDATION_PINCODE_ERROR = 1005;
	
	public static final int DOWNLOAD_STICKER_NO_PERMISSIONS = 1023;
	public static final int CS_ILLEGAL_SESSION = 300001;
	public static final int CS_INVALID_FREEPP =   300002;
	public static final int CS_INVALID_PWD =       300003;
	public static final int CS_LOGIN_FAIL =        300004;
	public static final int CS_PARAM_ERR =       399998;
	public static final int CS_SYSTEM_ERR =    399999;    
	/**
	 * The API_ERR_PS_ codes and their neighbours take 10000 to 10013. 10009 is named twice, here
	 * as API_ERR_ALOWIPS and later as API_PUSHSERVICE_ERR_CLIENT_IP_ERROR.
	 */
	public static final int API_ERR_PS_INVALID_FREEPP = 10000;
	public static final int API_ERR_PS_SESSION_ERROR = 10003;
	public static final int API_ERR_PS_MESSAGE_SEND_ERROR = 10004;
	public static final int API_ERR_PS_SESSION_DEL_ERROR = 10005;
	public static final int API_ERR_PS_MESSAGE_GET_ERROR = 10006;
	public static final int API_ERR_PS_MESSAGE_ACK_ERROR = 10007;
	public static final int API_ERR_PS_MESSAGE_SEND_PART_ERROR = 10008;
	public static final int API_ERR_PS_SENDER_ERROR = 10010;
	public static final int API_ERR_PS_MESSAGE_ACK_HAVE_MESSAGE = 10012;
	public static final int API_ERR_ALOWIPS = 10009;
	public static final int API_ERR_USER_NOT_EXISTS = 10011;
	public static final int API_BATCH_HAD_DISABLE = 10013;
	public static final int HTTP_RESOLVING_ERROR = 9997;
	public static final int SYSTEM_ERR = 9999;
	public static final int API_ERR_PS_ERR_SYSTEM = 19998;
	public static final int API_ERR_PS_ERR_PARAM = 19999;
	public static final int API_ERR_SEND_SMS_FAILED = 1001;
	public static final int API_ERR_PINCODE_NOT_EXIST = 1004;
	/**
	 * Hex literals are ordinary ints. 0x03EB is 1003 and 0x03ED is 1005, the same as
	 * VALIDATION_PINCODE_ERROR. 0x03EE is 1006 and 0x03EF is 1007, the same as PARAM_ERR. 0x03F1
	 * is 1009 and 0x03F2 below is 1010.
	 */
	public static final int API_ERR_CHECK_PINCODE_EXCEED = 0x03EB;
	public static final int API_ERR_CHECK_PINCODE_ERROR = 0x03ED;
	public static final int API_ERR_INVALID_ACTIVATE_CODE = 0x03EE;
	public static final int API_ERR_MISSED_PARAMATER = 0x03EF;
	public static final int API_ERR_INVALID_COUNTRY_CODE = 0x03F1;
	/**
	 * 1012 and 1019 repeat UNFREEPP_USER and BANNED_USER.
	 */
	public static final int API_ERR_UNINSTALL_FREEPP_MOBILE = 1012;
	public static final int API_ERR_NOT_FOUND_UPADTE = 1014;
	public static final int API_ERR_PROHIBIT_FREEPP_MOBILE = 1019;
	/**
	 * 1031 here is a different value from INVALID_FREEPP (300002).
	 */
	public static final int API_ERR_INVALID_FREEPP = 1031;
	public static final int API_ERR_CHECK_PINCODE_TIMEOUT = 1015;
	public static final int API_ERR_EMAIL_EXIST = 1016;
	public static final int API_ERR_UNREGISTER_PUSH_SERVICE = 1017;
	public static final int API_ERR_SET_PROFILE_FAIL = 1013;
	public static final int API_ERR_RINGFILE_FORMAT = 1021;
	public static final int API_ERR_NOTICEFILE_FORMAT = 1022;
	public static final int API_ERR_CHALLENGE = 1020;
	public static final int API_ERR_CLIENT_IP_ERROR = 5020;
	public static final int API_ERR_ALLOCATE_NUMBER_ERROR = 0x03F2;
	/**
	 * 0x044D through 0x0451 run from 1101 to 1105.
	 */
	public static final int API_ERR_NON_BOX_EQUIPMENT = 0x044D;
	public static final int API_ERR_ALREADY_FREEPP_MOBILE = 0x044E;
    public static final int API_ERR_ALREADY_BOX_BIND = 0x044F;
    public static final int API_ERR_NOT_APPLY_BOX_BIND = 0x0450;
    public static final int API_ERR_NOT_BOX_BIND = 0x0451;
    public static final int API_REGISTERED_FREEPP = 1030;
    public static final int API_ERR_INVALID_MOBILE_NUMBER = 1008;
    public static final int API_ERR_BOX_VERSION_ERROR = 1035;
    public static final int API_ERR_BOX_SEND_MESSAGE_LOGIN = 1036;
    public static final int API_ERR_ENTERPRISE_USER = 1037;
    public static final int API_ERR_MD5_ERROR = 1034;
    /**
     * 1033 and 1032 each carry two names: AUDIO_NOT_MOD and API_ILLEGAL_EMAIL, and
     * AVATAR_IMG_TOO_LARGE and API_IMG_TOO_LARGE.
     */
    public static final int AUDIO_NOT_MOD = 1033;
    public static final int AVATAR_IMG_TOO_LARGE = 1032;
    public static final int API_ILLEGAL_EMAIL = 1033;
    public static final int API_IMG_TOO_LARGE = 1032;
    public static final int API_ERR_COMPARE_OLDPASSWORD = 1050;
    public static final int API_UNCTEATE_EMAIL = 1051;
    public static final int API_HADVALIDATE_EMAIL = 1052;
    public static final int API_ERR_CALLEE_NO_AUDIO = 3004;
	public static final int FILE_SEND_ERR = 2010;
	public static final int GROUP_MAX_LIMIT = 5003;
	public static final int GROUPUSERS_MAXIMUM_LIMIT = 5002;
	public static final int MEMBER_PART_NOT_EXIST = 5001;
	public static final int CREATE_GROUP_ERROR = 5004;
	public static final int API_ERR_SEND_PINCODE_EXCEED = 1002;
	public static final int API_ERR_INVALID_CS_SESSION = 1011;
    public static final int API_PUSHSERVICE_ERR_CLIENT_IP_ERROR = 10009;
    public static final int MESSAGE_SEND_ERROR = 5012;
    /**
     * 5012 is both MESSAGE_SEND_ERROR and PERMISSION_ERROR, and 5010 below is both
     * GROUP_NOT_EXIST_ERROR and GROUPNUM_NOT_EXIST.
     */
    public static final int PERMISSION_ERROR = 5012;
    public static final int JOIN_GROUP_ERROR = 5013;
    public static final int GROUP_NOT_EXIST_ERROR = 5010;
    public static final int NOT_GROUP_USER = 5011;
    public static final int GROUPNUM_NOT_EXIST = 5010;
	public static final int NCL_SEND_ERR = 4001;
	public static final int MMS_SEND_ERR = 3001;
	public static final int ILLEGAL_MMS_FILE = 3002;
	public static final int ILLEGAL_SERVICE_SUPPORT = 3003;

	
	
	
	/**
	 * Contact and file codes in the 2000s, none of them shared with another name.
	 */
	public static final int CONTACT_ERR = 2005;
	public static final int ADD_CONTACT_ERR = 2007;
	public static final int DEL_CONTACT_ERR= 2008;
	public static final int EDIT_CONTACT_ERR= 2013;
	public static final int ILLEGAL_VMS_FILE = 2012;
	public static final int FILE_TOO_LARGE = 2014;
	
}
