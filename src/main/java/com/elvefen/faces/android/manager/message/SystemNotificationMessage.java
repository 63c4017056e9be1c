/*
 * System event codes offset from a private base of 9100000, using 9100001 to 9100004 with none
 * skipped.
 */
package com.elvefen.faces.android.manager.message;

public class SystemNotificationMessage {
    private static final int MSG_BASE                   = 9100000;
    public static final int START_WORK_WHAT             = MSG_BASE + 1;
    
    public static final int HEARTBEAT_6H_WHAT           = MSG_BASE + 2;
    public static final int USERCHANGED_CLEAROLDDATA    = MSG_BASE + 3;
    
    public static final int USER_LOGOUT                 = MSG_BASE + 4;
}
