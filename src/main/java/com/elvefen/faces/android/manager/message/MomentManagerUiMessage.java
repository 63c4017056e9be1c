/*
 * Moment and timeline codes written as literal values from 9070001 to 9070025 rather than as
 * offsets from a named base, which keeps them in the 9070000 range between the call and friend
 * classes.
 */
package com.elvefen.faces.android.manager.message;

public class MomentManagerUiMessage {

    /**
     * Codes count up by one from 9070001; with no base constant to derive from, a new code must be
     * checked against these literals so it reuses none of them.
     */
    public static final int WHAT_MOMENTS_REFRESH = 9070001;
    public static final int WHAT_MOMENTS_HISTORY = 9070002;
    public static final int WHAT_MOMENTS_DELETE = 9070003;
    public static final int WHAT_MOMENTS_COMMENT_DELETE = 9070004;
    public static final int WHAT_TIMELINE_CHANGE = 9070005;
    public static final int WHAT_FMN = 9070006;
    public static final int WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE = 9070007;
    public static final int WHAT_MOMENTS_REQUEST_FAIL = 9070008;
    public static final int WHAT_MOMENTS_NOT_EACH_OTHER_FRIEND = 9070009;
    public static final int WHAT_MOMENTS_PRIVACY = 9070010;
    public static final int WHAT_MOMENT_ATTACH_DOWNLOAD_FAILED = 9070011;
    public static final int WHAT_MOMENTS_CREATE = 9070012;
    public static final int WHAT_MOMENTS_CREATE_FAIL = 9070013;
    public static final int WHAT_MOMENTS_PLAY_AUDIO = 9070014;
    public static final int WHAT_MOMENTS_THUMB_DOWNLOADED = 9070015;
    public static final int WHAT_MOMENTS_COVER_UPLOAD = 9070016;
    public static final int WHAT_MOMENT_HAVE_NEW_NOTIFY = 9070017;
    /**
     * The sequence skips 9070018 and 9070019, so those two values are free.
     */
    public static final int WHAT_MOMENTS_DELETE_STOP_AUDIO = 9070020;
    public static final int WHAT_MOMENTS_PUBLICTYPE_REFRESH = 9070021;
    public static final int WHAT_MOMENTS_PLAY_VIDEO = 9070022;
    public static final int WHAT_MOMENTS_MODIFY = 9070023;
    public static final int WHAT_MOMENTS_MODIFY_FAIL = 9070024;
    public static final int WHAT_MOMENTS_IMAGE_DOWNLOADED = 9070025;
}
