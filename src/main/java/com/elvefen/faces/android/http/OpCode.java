/*
 * Defines the integer result codes that responses carry and client code compares against, mostly
 * grouped by banner comments into common, cs, ps, https, mms, ncl, user, group and pushservice
 * blocks. Every member is a public static final int, so each is a compile-time constant that can
 * serve as a switch case label. Several names share one value, for example API_ILLEGAL_EMAIL and
 * AUDIO_NOT_MOD are both 1033. A switch may therefore list only one name per value, and the code
 * alone cannot tell such aliases apart.
 */
package com.elvefen.faces.android.http;

public class OpCode {

    /**
     * OK and SUCCESS are both 0, so either name matches a successful result, but a switch may use
     * only one of them.
     */
    public static final int OK = 0;

    // common
    public static final int SUCCESS = 0;

    /**
     * SYSTEM_ERR is 9999 while IO_ERROR below is -9999, so the two differ only by sign and
     * comparisons must keep the sign.
     */
    public static final int SYSTEM_ERR = 9999;

    /**
     * PARAM_ERR shares 1007 with API_ERR_MISSED_PARAMATER further down.
     */
    public static final int PARAM_ERR = 1007;

    /**
     * SERVER_ERROR and IO_ERROR are the only negative codes in the class, so a test such as code <
     * 0 picks out just these two.
     */
    public static final int SERVER_ERROR = -404;

    public static final int IO_ERROR = -9999;

    /** 服务器繁忙 */
    public static final int SERVER_BUSY = 1000;

    /** 服务器正在维护中... */
    public static final int SERVER_MAINTAIN = 22000;

    // ======================================
    // cs
    public static final int CS_ILLEGAL_SESSION = 300001;

    /**
     * CS_INVALID_FREEPP equals INVALID_FREEPP (300002) in the user block, while
     * API_ERR_INVALID_FREEPP is the different value 1031.
     */
    public static final int CS_INVALID_FREEPP = 300002;

    public static final int CS_INVALID_PWD = 300003;

    public static final int CS_LOGIN_FAIL = 300004;

    /** 参数错误 */
    public static final int CS_PARAM_ERR = 399998;

    /** 系统错误 */
    public static final int CS_SYSTEM_ERR = 399999;

    // ======================================
    // ps
    public static final int API_ERR_CHECK_PINCODE_TIMEOUT = 1015;

    public static final int API_ERR_CHECK_PINCODE_ERROR = 1005;

    public static final int API_ERR_CHECK_PINCODE_EXCEED = 1003;

    public static final int API_ERR_PINCODE_NOT_EXIST = 1004;

    public static final int API_ERR_SEND_PINCODE_EXCEED = 1002;
    
    public static final int API_ERR_SEND_SMS_FAILED = 1001;

    /**
     * These repeat the pincode codes above: 1002 is also API_ERR_SEND_PINCODE_EXCEED, 1003
     * API_ERR_CHECK_PINCODE_EXCEED, 1004 API_ERR_PINCODE_NOT_EXIST and 1005
     * API_ERR_CHECK_PINCODE_ERROR, so each pair reports the same result.
     */
    public static final int PINCODE_OVERCOUNT = 1002;

    public static final int VALIDATION_OVERCOUNT = 1003;

    public static final int VALIDATION_PINCODE_NOT_EXIST = 1004;

    public static final int VALIDATION_PINCODE_ERROR = 1005;

    public static final int API_ERR_INVALID_ACTIVATE_CODE = 1006;

    public static final int BANNED_USER = 1019;

    /**
     * ILLEGAL_NUMBER and API_ERR_INVALID_MOBILE_NUMBER are both 1008.
     */
    public static final int ILLEGAL_NUMBER = 1008;
    
    public static final int API_ERR_INVALID_MOBILE_NUMBER = 1008;

    /**
     * ILLEGAL_SESSION, INVALID_SESSION and API_ERR_INVALID_CS_SESSION are all 1011, and
     * ProcessCommonHttpResult handles that value by calling SessionManager.kicked().
     */
    public static final int ILLEGAL_SESSION = 1011;

    public static final int INVALID_SESSION = 1011;

    public static final int API_ERR_SET_PROFILE_FAIL = 1013;

    public static final int API_ERR_NOT_FOUND_UPADTE = 1014;
    
    /**请检查新密码是否与原密码相同*/
    public static final int API_ERR_COMPARE_OLDPASSWORD = 1050;
    
    /**邮箱不可用或者已经被验证过*/
    public static final int API_UNCTEATE_EMAIL = 1051;
    
    /**验证邮箱已经被其他用户使用*/
    public static final int API_HADVALIDATE_EMAIL = 1052;
    
    
    // ======================================
    // https

    /** 服务器返回无法解析 */
    public static final int HTTP_RESOLVING_ERROR = 9997;

    /** 客户端协议解析错 */
    public static final int CLIENT_PROTOCOL_ERROR = 9998;

    // ======================================
    // mms
    public static final int MMS_SEND_ERR = 3001;

    public static final int ILLEGAL_MMS_FILE = 3002;

    public static final int ILLEGAL_SERVICE_SUPPORT = 3003;

    public static final int API_ERR_CALLEE_NO_AUDIO = 3004;

    // ======================================
    // ncl
    public static final int NCL_SEND_ERR = 4001;

    // ======================================
    // user
    public static final int INVALID_FREEPP = 300002;

    /**
     * Unlike INVALID_FREEPP above, the remaining user codes lie in 2005 to 2014.
     */
    public static final int CONTACT_ERR = 2005;

    public static final int ADD_CONTACT_ERR = 2007;

    public static final int DEL_CONTACT_ERR = 2008;

    public static final int EDIT_CONTACT_ERR = 2013;

    public static final int FILE_SEND_ERR = 2010;

    public static final int ILLEGAL_VMS_FILE = 2012;

    public static final int FILE_TOO_LARGE = 2014;

    // ======================================
    // group
    public static final int MEMBER_PART_NOT_EXIST = 5001;

    public static final int GROUPUSERS_MAXIMUM_LIMIT = 5002;

    public static final int GROUP_MAX_LIMIT = 5003;

    public static final int CREATE_GROUP_ERROR = 5004;

    public static final int JOIN_GROUP_ERROR = 5013;

    public static final int GROUP_NOT_EXIST_ERROR = 5010;

    public static final int PERMISSION_ERROR = 5012;

    /**
     * MESSAGE_SEND_ERROR repeats PERMISSION_ERROR's 5012, and GROUPNUM_NOT_EXIST below repeats
     * GROUP_NOT_EXIST_ERROR's 5010.
     */
    public static final int MESSAGE_SEND_ERROR = 5012;

    public static final int GROUPNUM_NOT_EXIST = 5010;

    public static final int NOT_GROUP_USER = 5011;

    public static final int PROHIBIT_KICKING = 5020;

    /**
     * API_ERR_CLIENT_IP_ERROR shares 5020 with PROHIBIT_KICKING and differs from
     * API_PUSHSERVICE_ERR_CLIENT_IP_ERROR, which is 10009.
     */
    public static final int API_ERR_CLIENT_IP_ERROR = 5020;

    public static final int SERVICE_NUMBER_NOT_EXISTS = 5030;

    // ======================================
    // pushservice
    /** PS 无效的 Freepp 号码 */
    public static final int API_ERR_PS_INVALID_FREEPP = 10000;

    /** PS 会话错误 */
    public static final int API_ERR_PS_SESSION_ERROR = 10003;

    /** PS 发送消息错误 */
    public static final int API_ERR_PS_MESSAGE_SEND_ERROR = 10004;

    /** PS 释放会话错误 */
    public static final int API_ERR_PS_SESSION_DEL_ERROR = 10005;

    /** PS 获取下行消息错误 */
    public static final int API_ERR_PS_MESSAGE_GET_ERROR = 10006;

    /** PS 确认消息错误 */
    public static final int API_ERR_PS_MESSAGE_ACK_ERROR = 10007;

    /** PS 消息部分发送失败 */
    public static final int API_ERR_PS_MESSAGE_SEND_PART_ERROR = 10008;

    /** IP不在允许列表 */
    public static final int API_PUSHSERVICE_ERR_CLIENT_IP_ERROR = 10009;

    /** PS 批量操作未开放 */
    public static final int API_BATCH_HAD_DISABLE = 10013;

    /** 发送者错误 */
    public static final int API_ERR_PS_SENDER_ERROR = 10010;

    /** 用户不存在 */
    public static final int API_ERR_USER_NOT_EXISTS = 10011;

    /**
     * MORE_MESSAGE and API_ERR_PS_MESSAGE_ACK_HAVE_MESSAGE both carry 10012.
     */
    public static final int MORE_MESSAGE = 10012;

    public static final int API_ERR_PS_MESSAGE_ACK_HAVE_MESSAGE = 10012;

    /** 网络参数错误 */
    public static final int API_ERR_PS_ERR_PARAM = 19999;

    /** 网络系统错误 */
    public static final int API_ERR_PS_ERR_SYSTEM = 19998;
  

    // ======================================
    
    public static final int API_ERR_UNREGISTER_PUSH_SERVICE = 1017;

    /**
     * API_ERR_PROHIBIT_FREEPP_MOBILE has BANNED_USER's value 1019, so a response with it takes the
     * banned branch in ProcessCommonHttpResult.
     */
    public static final int API_ERR_PROHIBIT_FREEPP_MOBILE = 1019;

    // 认证错误
    public static final int API_ERR_CHALLENGE = 1020;

    public static final int API_ERR_RINGFILE_FORMAT = 1021;

    public static final int API_ERR_NOTICEFILE_FORMAT = 1022;
    
    public static final int DOWNLOAD_STICKER_NO_PERMISSIONS = 1023;

    public static final int API_ERR_MISSED_PARAMATER = 1007;

    public static final int API_ERR_INVALID_CS_SESSION = 1011;

    // 邮箱已存在
    public static final int API_ERR_EMAIL_EXIST = 1016;

    /**
     * API_ERR_ALOWIPS equals API_PUSHSERVICE_ERR_CLIENT_IP_ERROR (10009).
     */
    public static final int API_ERR_ALOWIPS = 10009;

    /** 格式化手机号失败(不支持此手机号) */
    public static final int API_ERR_INVALID_COUNTRY_CODE = 1009;

    /** 分配号码失败 */
    public static final int API_ERR_ALLOCATE_NUMBER_ERROR = 1010;

    /** 绑定box过程中，绑定格式错误的手机号 */
    public static final int API_ERR_INVALID_FREEPP = 1031;

    // 不合格的图片
    public static final int API_IMG_TOO_LARGE = 1032;

    /**
     * AVATAR_IMG_TOO_LARGE and API_IMG_TOO_LARGE are both 1032.
     */
    public static final int AVATAR_IMG_TOO_LARGE = 1032;

    // 不合格的邮箱 / 音频
    public static final int API_ILLEGAL_EMAIL = 1033;
    public static final int AUDIO_NOT_MOD = 1033;

    public static final int API_ERR_MD5_ERROR = 1034;

    public static final int API_ERR_BOX_VERSION_ERROR = 1035;

    public static final int API_ERR_BOX_SEND_MESSAGE_LOGIN = 1036;

    public static final int API_ERR_ENTERPRISE_USER = 1037;

    /**
     * The box binding codes below span 1101 to 1105 but are declared out of numeric order.
     */
    public static final int API_REGISTERED_FREEPP = 1030;

    public static final int API_ERR_NON_BOX_EQUIPMENT = 1101;

    // 已绑定box
    public static final int API_ERR_ALREADY_BOX_BIND = 1103;

    // 号码未绑定box
    public static final int API_ERR_NOT_BOX_BIND = 1105;

    // 未申请绑定
    public static final int API_ERR_NOT_APPLY_BOX_BIND = 1104;
    
    public static final int API_ERR_ALREADY_FREEPP_MOBILE = 1102;
    
    /** 未安装FREEPP的手机号 */
    public static final int API_ERR_UNINSTALL_FREEPP_MOBILE = 1012;

    /**
     * UNFREEPP_USER has the same value, 1012, as API_ERR_UNINSTALL_FREEPP_MOBILE.
     */
    public static final int UNFREEPP_USER = 1012;


}
