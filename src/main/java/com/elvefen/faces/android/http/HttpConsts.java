/*
 * Groups string constants into two nested interfaces: ActionType holds capitalised action words
 * and JsonKey holds lower-case key names. Fields declared in an interface are implicitly public,
 * static and final, so every value here is a compile-time constant that is copied into the classes
 * that read it.
 */
package com.elvefen.faces.android.http;

public interface HttpConsts
{
    /**
     * The same word can appear in both groups with a different case, such as ActionType.MACRO
     * "Macro" and JsonKey.MACRO "macro". Java string comparison is case-sensitive, so the two are
     * not interchangeable.
     */
    public interface ActionType
    {
        public static final String MACRO = "Macro";
        public static final String MENU = "Menu";
        public static final String POSTBACK = "Postback";
        public static final String MSG = "Message";
        public static final String URI = "Uri";

    }

    /**
     * Most keys are lower-case full words, but a few are short codes such as "rlt", "rsp", "pid"
     * or the single letter "l", and must be kept exactly as written.
     */
    public interface JsonKey
    {
        public static final String LABEL = "label";
        public static final String ACTIONS = "actions";
        public static final String MENU = "menu";
        public static final String IS_LAST_PROFILE = "is_last_profile";
        public static final String TIME = "time";
        public static final String TITLE = "title";
        public static final String TEXT = "text";
        public static final String IMAGE = "image";
        public static final String MACRO = "macro";
        public static final String POSTBACK = "postback";
        public static final String DESCRIPTION = "description";
        public static final String DATA = "data";
        public static final String NAME = "name";
        public static final String RLT = "rlt";
        public static final String TYPE = "type";
        public static final String URI = "uri";
        public static final String RSP = "rsp";
        public static final String VER = "ver";
        public static final String INFO = "info";
        public static final String L = "l";
        public static final String PID = "pid";
        public static final String VALUE = "value";
        public static final String IS_NEED_GET_MEMBER = "is_need_get_member";
        public static final String TAG = "tag";
        public static final String AVATAR = "avatar";
        public static final String GID = "gid";
        public static final String AGID = "agid";
        public static final String UID = "uid";
        public static final String QUICK_CMD = "quickcmd";
        public static final String IS_GET_LOST = "is_get_lost";


    }

}
