/*
 * Handles the session and ban result codes in one place: it destroys the shared HTTP client,
 * updates SessionManager and opens a reminder activity, then returns true so the caller can skip
 * its own handling.
 */
package com.elvefen.faces.android.http;

import android.content.Intent;

import com.elvefen.faces.android.manager.impl.SessionManager;
import com.elvefen.faces.android.system.Freepp;

public class ProcessCommonHttpResult {
    
    public static boolean process(ReqResponse response) {
        switch (response.getResultCode()) {
            case OpCode.ILLEGAL_SESSION:
            case OpCode.API_ERR_PS_SESSION_ERROR:
                Freepp.httpKit.destroyClient();
                SessionManager.kicked();
                startReminder("com.quarovex.freeppmobile.android.remind.kicked.user");
                return true;
            case OpCode.BANNED_USER:
                Freepp.httpKit.destroyClient();
                SessionManager.forbid();
                startReminder("com.quarovex.freeppmobile.android.remind.banned.user");
                return true;
            default:
                return false;
        }
    }
    
    private static void startReminder(String action) {
        Intent intent = new Intent(action);
        // FLAG_ACTIVITY_NEW_TASK lets Android start the activity from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Freepp.context.startActivity(intent);
    }
    
    /**
     * Covers 1011 and 1019 only, so for 10003 process acts but this returns false.
     */
    public static boolean isCommonProcessCode(int code) {
        switch (code) {
            case OpCode.ILLEGAL_SESSION:
            case OpCode.BANNED_USER:
                return true;
        }
        return false;
    }
}
