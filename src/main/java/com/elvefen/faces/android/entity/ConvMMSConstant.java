/*
 * Defines shared constants for a messaging client: conversation and message-type codes, send and
 * receive status codes, MIME type strings, sticker download states, size limits and on-device
 * storage directories. Every value is a static final, so the class has no state beyond these
 * constants. The directory strings build on one another, starting from ROOT_PATH. ROOT_PATH is
 * computed once, when the class is initialized, from SDCardUtil.getESDString(), so all the derived
 * paths keep whatever storage location that call returned at first use.
 */
package com.elvefen.faces.android.entity;

import com.elvefen.faces.android.utility.SDCardUtil;

public class ConvMMSConstant {

    /**
     * Conversation kind codes, 1 for a one-to-one chat and 2 for a group chat.
     */
    public static final int CONV_TYPE_SINGLE                               = 1; // 单人会话
    public static final int CONV_TYPE_GROUP                                = 2; // 多人会话
    
    /* WHETHER REMIND 是否提醒可设置 */
    public static final int CONV_IS_REMIND_NO                              = 0; // 不提醒
    public static final int CONV_IS_REMIND_YES                             = 1; // 提醒

    /**
     * Message direction codes; the MMS_TYPE codes below also encode direction, splitting send and
     * receive into separate ranges.
     */
    public static final int MMS_DIRECTION_SEND                             = 1; // 发送方向
    public static final int MMS_DIRECTION_RECEIVE                          = 2; // 接收方向

    /**
     * MIME strings come in pairs: a PREFIX_ constant holds the part before the slash of the full
     * types that follow it, so "image" matches "image/jpg", "image/jpeg" and "image/png", and
     * "audio" matches "audio/amr", "audio/mp3" and "audio/faa".
     */
    public static final String MMS_MIME_NONE = "none";
    
    public static final String PREFIX_MIME_TEXT = "text"; 
    public static final String MMS_MIME_TEXT = "text/plain";  

    public static final String PREFIX_MIME_IMAGE = "image";
    /**
     * Both the "image/jpg" and "image/jpeg" spellings are defined as separate constants, so a JPEG
     * may be labelled with either string.
     */
    public static final String MMS_MIME_IMAGE_JPG = "image/jpg";
    
    public static final String MMS_MIME_IMAGE_JPEG = "image/jpeg";
    public static final String MMS_MIME_IMAGE_PNG  = "image/png";

    public static final String PREFIX_MIME_AUDIO = "audio";
    public static final String MMS_MIME_AUDIO_AMR = "audio/amr";
    
    public static final String MMS_MIME_AUDIO_MP3 = "audio/mp3";
    public static final String MMS_MIME_AUDIO_FAA = "audio/faa";

    /**
     * This prefix has no trailing slash, unlike STICKER_PREFIX_MIME further down, which is
     * "sticker/".
     */
    public static final String PREFIX_MIME_STICKER = "sticker";
    public static final int STICKER_STATUS_NOT_DOWNLOADED                  = 1; // 表情未下载
    public static final int STICKER_STATUS_DOWNLOADED                      = 2; // 表情已下载

    public static final int STICKERPKG_STATUS_INIT                         = 0; // 表情包初始状态
    public static final int STICKERPKG_STATUS_NOT_DOWNLOADED               = 1; // 表情包待下载
    public static final int STICKERPKG_STATUS_DOWNLOADED                   = 2; // 表情包已下载

    //水印
    public static final String ASSETS_RECOMMEND_BGIMG_PATH                 = "recommendimgs";//assets下面的水印存储路径
    
    public static final String PREFIX_MIME_ATTACHMENT = "application"; // MINE首部：附件

    public static final String MMS_MIME_ATTACHMENT = "application/octet-stream";

    /**
     * Group membership event types; they share their names with MMS_TYPE_EVENT_JOIN (13) and
     * MMS_TYPE_EVENT_LEAVE (14).
     */
    public static final String MMS_MIME_EVENT_JOIN = "event/join";
    public static final String MMS_MIME_EVENT_LEAVE = "event/leave";
    
    /**
     * Send types are 0 to 4 and receive types are 5 to 9, in the same order: text, image, audio,
     * attachment, sticker. Each receive code is therefore its send code plus 5, for example image
     * 1 + 5 = 6 and sticker 4 + 5 = 9. Codes 10 to 14 carry no direction.
     */
    public static final int MMS_TYPE_SEND_TEXT                             = 0; // 发送文本
    public static final int MMS_TYPE_SEND_IMAGE                            = 1; // 发送图片
    public static final int MMS_TYPE_SEND_AUDIO                            = 2; // 发送音频
    public static final int MMS_TYPE_SEND_ATTACHMENT                       = 3; // 发送附件
    public static final int MMS_TYPE_SEND_STICKER                          = 4; // 发送表情
    public static final int MMS_TYPE_RECEIVE_TEXT                          = 5; // 接收文本
    public static final int MMS_TYPE_RECEIVE_IMAGE                         = 6; // 接收图片
    public static final int MMS_TYPE_RECEIVE_AUDIO                         = 7; // 接收音频
    public static final int MMS_TYPE_RECEIVE_ATTACHMENT                    = 8; // 接收附件
    public static final int MMS_TYPE_RECEIVE_STICKER                       = 9; // 接收表情
    public static final int MMS_TYPE_NOTIFY                                = 10; // 信息提示
    public static final int MMS_TYPE_SMALLIMG                              = 11; // 小喇叭消息
    public static final int MMS_TYPE_TIMETIP                               = 12; // 时间提示
    public static final int MMS_TYPE_EVENT_JOIN                            = 13;
    public static final int MMS_TYPE_EVENT_LEAVE                           = 14;

    /**
     * Send statuses take 1 to 5 and receive statuses take 8 to 15 plus 17; no constant in this
     * class uses 6, 7 or 16.
     */
    public static final int MMS_STATUS_SEND_SENDING                        = 1; // 发送中
    public static final int MMS_STATUS_SEND_SENDED                         = 2; // 已发送
    public static final int MMS_STATUS_SEND_ARRIVED                        = 3; // 已送达
    public static final int MMS_STATUS_SEND_READED                         = 4; // 已阅读(群聊的情况下)
    public static final int MMS_STATUS_SEND_FAILED                         = 5; // 发送失败
    public static final int MMS_STATUS_RECEIVE_RECEIVED                    = 8; // 已收到
    public static final int MMS_STATUS_RECEIVE_THUMB_DOWNING               = 9; // 正在下载缩略图
    public static final int MMS_STATUS_RECEIVE_THUMB_DOWNED                = 10; // 缩略图已下载
    public static final int MMS_STATUS_RECEIVE_THUMB_DOWNFAILED            = 11; // 缩略图下载失败
    public static final int MMS_STATUS_RECEIVE_ATTACH_DOWNING              = 12; // 正在下载附件
    public static final int MMS_STATUS_RECEIVE_ATTACH_DOWNED               = 13; // 附件已下载
    public static final int MMS_STATUS_RECEIVE_ATTACH_DOWNFAILED           = 14; // 附件下载失败
    public static final int MMS_STATUS_RECEIVE_READED                      = 15; // 已阅读
    public static final int MMS_STATUS_RECEIVE_ATTACH_DOWNED_WIFI          = 17; // 附件已下载（wifi）

    /**
     * Doodle flag, 0 when the message has no doodle and 1 when it has one.
     */
    public static final int MMS_IS_DOODLE_NO                               = 0;//无涂鸦
    public static final int MMS_IS_DOODLE_YES                              = 1;//有涂鸦

    public static final String STICKER_PREFIX_MIME      = "sticker/";
    public static final String STICKER_PACKAGE_SPLIT_FLAG = "_";//表情包MD5与下载地址的分隔符
    public static final String STICKER_STATIC_TYPE      = "stk";
    public static final String STICKER_ANIMATION_TYPE   = "ani";
    public static final String STICKER_TEMP_PKG_NAME    = "temp_pkg";

	/**
	 * "spec" is the same text as the directory name used in SPECIAL_SERVICE_PATH.
	 */
	public static final String PREFIX_SPEC_SERVICE = "spec";
	public static final String PREFIX_SPECIAL_NUMBER = "+888";

    /**
     * Measured in seconds, as a float so that the half-second limit can be expressed.
     */
    public static final float AUDIO_MIN_DURATION                           = 0.5f;                             // 音频最短不能短于0.5秒
    public static final String FILE_NOMEDIO                                = ".nomedia";                      // 扫描时过滤用
    public static final int GROUPNAME_MAX_LENGTH                           = 20;                              // 创建群时群名称最多填多少个字符
    /**
     * Joins the external storage string with "/freepp/mobile/", so for a storage string S the root
     * is S/freepp/mobile/. Because the root ends in a slash, each path below appends only a
     * directory name plus its own trailing slash.
     */
    public static final String ROOT_PATH                                   = String.format("%s%s",SDCardUtil.getESDString(),"/freepp/mobile/"); // 根目录


    public static final String SAVE_IMAGE_NEW_PATH                         = String.format("%sCamera/", ROOT_PATH);                                    // 相机拍摄新图存放路径
    public static final String IMAGE_PATH                                  = String.format("%simages/", ROOT_PATH);                                    // 非拍照图片存放路径
    /**
     * This path resolves to the same directory as IMAGE_PATH, so doodle output and other
     * non-camera images share one folder.
     */
    public static final String GRAFFITI_SAVE_PATH                          = String.format("%simages/", ROOT_PATH);                                    // 非拍照图片存放路径，涂鸦路径设定
    public static final String AUDIO_PATH                                  = String.format("%saudio/", ROOT_PATH);                                     // 录音音频存放路径
    public static final String FILE_PATH                                   = String.format("%sfile/", ROOT_PATH);                                      // 下载文件存放路径
    public static final String VCARD_AVANTAR_PATH                          = String.format("%svcard_avantars/", ROOT_PATH);                            // 名片头像缓存路径
    public static final String SPECIAL_SERVICE_PATH						   = String.format("%sspec/", ROOT_PATH);									   //特殊服务APK路径
    /**
     * Built by concatenation rather than String.format, but the result has the same shape:
     * ROOT_PATH followed by "sticker/" or "thumbnail/".
     */
    public static final String STICKER_PATH = ROOT_PATH + "sticker/";
    public static final String THUMBNAIL_PATH = ROOT_PATH + "thumbnail/";


    /**
     * Nested under the sticker folder, so this gives ROOT_PATH + "sticker/temp/".
     */
    public static final String STICKER_TEMPFILE_PATH = String.format("%stemp/", STICKER_PATH);
    
    /**
     * Default width and height of 1920 pixels; the two ENSURE_SEND values of 120 set the minimum
     * size an image must have to be sent.
     */
    public static final int IMAGE_DEFAULT_WIDTH                            = 1920;                             // 图片默认长宽
    public static final int IMAGE_DEFAULT_HEIGHT                           = 1920;
    public static final int IMAGE_ENSURE_SEND_WIDTH                        = 120;                              // 确保图片发送长宽的最低要求
    public static final int IMAGE_ENSURE_SEND_HEIGHT                       = 120;         

    public static final int MSG_CONTENT_MAX_CHAR_LENGTH                    = 1024;                             // 每条消息的文本部分长度限制
}
