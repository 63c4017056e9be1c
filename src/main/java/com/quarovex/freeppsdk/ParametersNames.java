/*
 * String keys for FreeppSDK.setParameter and getParameter. Only the string values reach the API,
 * so a constant's name need not match its key. A mistyped literal used in place of these constants
 * would not be caught at compile time.
 */
package com.quarovex.freeppsdk;

public interface ParametersNames {
    public final static String VERSION = "version";
    /**
     * The name and the key differ here: AUTO_SEND_VDEO_MODE sends the key auto_send_video, so look
     * it up by that string.
     */
    public final static String AUTO_SEND_VDEO_MODE = "auto_send_video";
    public final static String VIDEO_CONFERENCE_MODE = "video_conference_mode";
    public final static String SDK_DB_PATH = "db_path";
    public final static String MAX_GROUP_MEMBER = "max_group_member";
    public final static String ROOTCS_SERVER = "rootcs";
    public final static String KEY_SESSION = "session";
    /**
     * 类型：预留接口 声音 2G or 3G
     */
    public final static String AUDIO_MODE = "key.audio.mode";

    /**
     * mobile_server_address
     */

    public final static String KEY_MOBILE_SERVER = "mobile_server";

    /**
     * mobile_server_port
     */
    public final static String KEY_MOBILE_SERVER_PORT = "mobile_server_port";

    public static final String KEY_AUDIO_PROCESS_CAP = "audio_process_capability";

    public final static String KEY_DEBUG_ENABLE = "enable_debug";

    public final static String KEY_HANDLE_GSM_STATE = "handle_gsm_state";

    /**
     * CAll_TIME
     */
    public final static String CALL_TIME = "call_timeout";

    public static final String KEY_VIDEO_CAMERA_MODE = "video_camera_mode";

    public static final String KEY_VIDEO_ORIENT_MODE = "video_orient_mode";

    /**
     * Width and height are separate keys, and each is set through its own setParameter call.
     */
    public static final String KEY_VIDEO_FRAME_WIDTH = "video_frame_width";

    public static final String KEY_VIDEO_FRAME_HEIGHT = "video_frame_height";

    public static final String KEY_AUDIO_INPUT_VOLUME_LEVEL = "audio_input_volume_level";

    public static final String KEY_AUDIO_OUTPUT_VOLUME_LEVEL = "audio_output_volume_level";

    public static final String KEY_VIDEO_ORIENTATION = "video_orientation";
}
