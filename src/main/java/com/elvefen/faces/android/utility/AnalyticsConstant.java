/*
 * Fixed event names for analytics, grouped by screen with comment headings. Each value is the
 * string that gets recorded, prefixed UI_, BG_ or BL_.
 */
package com.elvefen.faces.android.utility;

/**
 * Holds only public static final String constants and no behaviour.
 */
public class AnalyticsConstant {

    public static final String ANALYTICS_UI_LAUNCH_IMAGE = "UI_LAUNCH_IMAGE";
    public static final String ANALYTICS_UI_SESSION_CLOSE = "UI_SESSION_CLOSE";

    //-- welcome page
    public static final String ANALYTICS_UI_WELCOME_CONTINUE = "UI_WELCOME_CONTINUE";

    //-- login page
    public static final String ANALYTICS_UI_LOGIN_LOGIN = "UI_LOGIN_LOGIN";
    /**
     * A re-login started from the session screen, kept with the login events.
     */
    public static final String ANALYTICS_UI_SESSION_RELOGIN = "UI_SESSION_RELOGIN";
    /**
     * The BG_ value is recorded for the login step, alongside the UI_ event for the button tap.
     */
    public static final String ANALYTICS_BG_LOGIN_LOGINACCOUNT = "BG_LOGIN_LOGINACCOUNT";

    //-- register page
    public static final String ANALYTICS_UI_REGISTER_SETPASSWORD = "UI_REGISTER_SETPASSWORD";
    public static final String ANALYTICS_BG_REGISTER_LOGINACCOUNT = "BG_REGISTER_LOGINACCOUNT";
    //-- nickname set
    public static final String ANALYTICS_UI_REGISTER_NICKNAME_SET = "UI_REGISTER_NICKNAME_SET";
    public static final String ANALYTICS_UI_REGISTER_NICKNAME_SKIP = "UI_REGISTER_NICKNAME_SKIP";
    //-- email set
    public static final String ANALYTICS_UI_EMAIL_SET = "UI_EMAIL_SET";
    public static final String ANALYTICS_UI_EMAIL_SKIP = "UI_EMAIL_SKIP";

    //-- reset password page
    public static final String ANALYTICS_UI_PASSWORDRESET_APPLY = "UI_PASSWORDRESET_APPLY";
    public static final String ANALYTICS_UI_PASSWORDRESET_VALIDATEPINCODE = "UI_PASSWORDRESET_VALIDATEPINCODE";
    public static final String ANALYTICS_UI_PASSWORDRESET_RESEND = "UI_PASSWORDRESET_RESEND";
    public static final String ANALYTICS_UI_PASSWORDRESET_SETPASSWORD = "UI_PASSWORDRESET_SETPASSWORD";
    public static final String ANALYTICS_BG_PASSWORDRESET_LOGINACCOUNT = "BG_PASSWORDRESET_LOGINACCOUNT";
    /**
     * These account password events sit under the reset heading but carry ACCOUNT in their values.
     */
    public static final String ANALYTICS_UI_ACCOUNT_SETPASSWORD = "UI_ACCOUNT_SETPASSWORD";
    public static final String ANALYTICS_BG_ACCOUNT_LOGINACCOUNT = "BG_ACCOUNT_LOGINACCOUNT";

    //-- logout account page
    public static final String ANALYTICS_UI_LOGOUT_CONFIRM = "UI_LOGOUT_CONFIRM";

    //-- background
    public static final String ANALYTICS_UI_MMS_BACKGROUND = "UI_MMS_BACKGROUND";
    /**
     * The constant name starts with UI_BG_, but the recorded value starts with BG_, so reports
     * show BG_MMS_SYSTEMBACKGROUND.
     */
    public static final String ANALYTICS_UI_BG_MMS_SYSTEMBACKGROUND = "BG_MMS_SYSTEMBACKGROUND";
    public static final String ANALYTICS_UI_BG_MMS_CUSTOMBACKGROUND = "BG_MMS_CUSTOMBACKGROUND";

    //-- message / chat room page
    public static final String ANALYTICS_UI_MMS_HANDWRITE_ENTER = "UI_MMS_HANDWRITE_ENTER";
    public static final String ANALYTICS_UI_MMS_HANDWRITE_SENT = "UI_MMS_HANDWRITE_SENT";
    public static final String ANALYTICS_UI_MMS_GRAFFITI_ENTER = "UI_MMS_GRAFFITI_ENTER";
    public static final String ANALYTICS_UI_MMS_GRAFFITI_SENT = "UI_MMS_GRAFFITI_SENT";
    public static final String ANALYTICS_UI_MMS_STICKER_SENT = "UI_MMS_STICKER_SENT";
    public static final String ANALYTICS_UI_MMS_MEMBER_CALL = "UI_MMS_MEMBER_CALL";
    /**
     * BL_ values form a third prefix group beside UI_ and BG_, listed with the chat room events.
     */
    public static final String ANALYTICS_BL_CALL_GSM = "BL_CALL_GSM";
    public static final String ANALYTICS_BL_USER_ENTER = "BL_USER_ENTER";
    public static final String ANALYTICS_UI_MMS_VOICEPLAY = "UI_MMS_VOICEPLAY";
    public static final String ANALYTICS_UI_MMS_MESSAGE_CLEARALL = "UI_MMS_MESSAGE_CLEARALL";

}
