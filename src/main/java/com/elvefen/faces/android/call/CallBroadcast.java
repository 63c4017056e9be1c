/*
 * Only three public string constants, the intent actions whose comments tie them to opening the
 * incoming-call screen and the outgoing call and video screens.
 */
package com.elvefen.faces.android.call;

public class CallBroadcast {

    /** 打开视频通话呼入界面 */
    public static final String ACTION_OPEN_INCOMING_CALL_UI = "com.quarovex.freeppmobile.android.open.incoming.call.ui";
    /** 切换拨出界面 */
    public static final String ACTION_OPEN_PREPARING_CALL_UI = "com.quarovex.freeppmobile.android.open.preparing.call.ui";
    /** 切换拨出视频界面 */
    public static final String ACTION_OPEN_PREPARING_VIDEO_UI = "com.quarovex.freeppmobile.android.open.preparing.video.ui";
}
