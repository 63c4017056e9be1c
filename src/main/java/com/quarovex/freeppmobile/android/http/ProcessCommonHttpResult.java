/*
 * Recognises server result codes that end the session and reacts to them. For a kicked or banned
 * user it tears down the HTTP client, updates the session state and opens a reminder screen by
 * intent action. process returns whether the code was handled this way, so callers can skip their
 * own handling.
 */
package com.quarovex.freeppmobile.android.http;

import android.content.Intent;

import com.quarovex.freeppmobile.android.manager.impl.SessionManager;
import com.quarovex.freeppmobile.android.system.Freepp;

/**
 * @Description 处理通用的服务器返回异常码
 */
public class ProcessCommonHttpResult {

    /**
     * 处理通用的服务器返回异常码
     * 
     * @param result
     *            服务器返回结果
     * @return 当前这次返回是否属于通用的异常,是服务器统一处理的异常
     */
    public static boolean process(ReqResponse result) {
        // Codes 1011 and 10003 both mean kicked. Any other code except 1019, including -404 from
        // an unreadable response, falls to default and returns false.
        boolean isCommonProcess = true;
        switch (result.getResultCode()) {

            case 1011:
            case 10003: /** 用户被踢下线 */
                Freepp.http_kit.destroyClient();
                SessionManager.kicked();
                startReminder("action.remind.kicked.user");
                break;
            case 1019: /** 用户被禁止使用 */
                Freepp.http_kit.destroyClient();
                SessionManager.forbid();
                startReminder("action.remind.banned.user");
                break;
            default:
                isCommonProcess = false;
                break;
        }
        return isCommonProcess;
    }

    /**
     * Returns true only for 1011 and 1019, with no side effects.
     */
    public static boolean isCommonProcessCode(int code) {
        boolean commonProcess = true;
        switch (code) {
            case 1011:
            case 1019:
                break;
            default:
                commonProcess = false;
                break;
        }
        return commonProcess;
    }

    private static void startReminder(String action) {
        Intent intent = new Intent(action);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Freepp.context.startActivity(intent);
    }
}
