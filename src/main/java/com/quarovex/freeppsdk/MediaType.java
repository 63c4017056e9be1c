/*
 * Integer media type codes for calls and conferences, with a check that accepts only the four
 * basic ones.
 */
package com.quarovex.freeppsdk;

public class MediaType {
    public final static int MEDIA_AUDIO = 1;
    public final static int MEDIA_VIDEO = 2;
    public final static int MEDIA_AUDIO_CONFERENCE = 3;
    public final static int MEDIA_VIDEO_CONFERENCE = 4;
    public final static int CALL_AUDIO_TALK = 7;

    /**
     * 类型：预留媒体类型，validateMediaType 不接受
     */
    public final static int MEIDA_AUDIO_BAND = 5;
    /**
     * 类型：预留媒体类型，validateMediaType 不接受
     */
    public final static int MEIDA_VIDEO_BAND = 6;

    /**
     * Accepts 1 to 4 only. CALL_AUDIO_TALK (7) and the reserved 5 and 6 fall to default, so
     * validateMediaType(7) returns false.
     */
    public static boolean validateMediaType(int callType) {
        switch (callType) {
            case MEDIA_AUDIO:
            case MEDIA_VIDEO:
            case MEDIA_AUDIO_CONFERENCE:
            case MEDIA_VIDEO_CONFERENCE:
                return true;
            default:
                return false;
        }
    }
}
