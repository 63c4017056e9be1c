/*
 * Integer call-event codes, each defined as an offset from MSG_BASE, so the whole set sits in the
 * 9060000 range, which no other message class in this package uses.
 */
package com.elvefen.faces.android.manager.message;

public class CallUiMessage {
    /**
     * The other message classes start at their own multiples of 10000 (9010000, 9030000, 9050000
     * and so on), so keeping offsets below 10000 keeps codes unique across classes.
     */
    public static final int MSG_BASE                        = 9060000;
    
    /**
     * Call-flow codes occupy offsets 81 to 92, so TYPE_START_HINT is 9060081 and
     * TYPE_QUIT_SYSTEM_CALL is 9060092.
     */
    public static final int TYPE_START_HINT                 = MSG_BASE + 81;
    public static final int TYPE_START_TALK                 = MSG_BASE + 82;
    public static final int TYPE_QUIT_INCALL                = MSG_BASE + 83; //Exit because incoming calls
    public static final int TYPE_OPEN_CALL                  = MSG_BASE + 84;
    public static final int TYPE_QUIT_CALL                  = MSG_BASE + 85;
    public static final int TYPE_HOLD_CALL                  = MSG_BASE + 86;
    public static final int TYPE_RESUME_CALL                = MSG_BASE + 87;
    public static final int TYPE_QUIT_HINT                  = MSG_BASE + 88;
    public static final int TYPE_CALLER_PREPARE             = MSG_BASE + 89;
    public static final int TYPE_CALLEE_CONNECTING          = MSG_BASE + 90;
    
    //enter or quit system in call activity
    public static final int TYPE_ENTER_SYSTEM_CALL          = MSG_BASE + 91;
    public static final int TYPE_QUIT_SYSTEM_CALL           = MSG_BASE + 92;
    
    /**
     * Level and video codes jump to separate hundreds (100, 200, 300), leaving the offsets in
     * between free for new codes.
     */
    public static final int TYPE_UPDATE_SIGNAL_LEVLE        = MSG_BASE + 100;  //the level of IAX call
    public static final int TYPE_UPDATE_VIDEO_LEVLE         = MSG_BASE + 101;  //the level of video call (local)
    public static final int TYPE_START_VIDEO                = MSG_BASE + 200;
    /**
     * Video and quality codes run without gaps from 300 to 308, e.g. TYPE_CALL_QUALITY is 9060308.
     */
    public static final int TYPE_VIDEO_INIT                 = MSG_BASE + 300;
    public static final int TYPE_VIDEO_UI_START             = MSG_BASE + 301;
    public static final int TYPE_VIDEO_UI_STOP              = MSG_BASE + 302;
    public static final int TYPE_VIDEO_REMOTE_START         = MSG_BASE + 303;
    public static final int TYPE_VIDEO_REMOTE_STOP          = MSG_BASE + 304;
    public static final int TYPE_VOICE_NET_TIP              = MSG_BASE + 305;
    public static final int TYPE_VIDEO_NET_TIP              = MSG_BASE + 306;
    public static final int TYPE_VIDEO_CAPABY_CHANGE        = MSG_BASE + 307;
    public static final int TYPE_CALL_QUALITY               = MSG_BASE + 308;
}
