/*
 * Fetches a group's menu and shortcut lists as two requests run in order, and merges both results
 * into one map that becomes the response's transmission value. The constructor queues the menu
 * request, then the shortcut request. handleCommandResponse sends each matching reply to its
 * handler, which turns the JSON "info" array into a map keyed by agid and then moves the sequence
 * on. A non-success reply or a JSON parse failure calls reset, which sleeps for a growing delay
 * and requeues both requests from the start, giving up through handleCommandError once three
 * attempts have failed.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.GroupMenu;
import com.elvefen.faces.android.entity.nim.GroupShortcut;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupMenuInfo extends SequenceCommands {
    public static final String GET_GROUP_MENU_INFO_SUCCESS = "GetGroupMenuInfo.Success";
    public static final String GET_GROUP_MENU_INFO_ERROR = "GetGroupMenuInfo.Error";
    /**
     * Keys of mGroupMenuInfo; each maps to a map keyed by agid, and a key is absent when its reply
     * had no entries.
     */
    public static final String KEY_MENU = "menu";
    public static final String KEY_SHORTCUT = "shortcut";

    private String mPid;
    private String mGid;
    /**
     * Result shared by both handlers across the sequence; reset does not clear it, so entries from
     * an earlier attempt stay until a later attempt overwrites the same key.
     */
    private Map<String, Object> mGroupMenuInfo;
    /**
     * Counts failed attempts and is never set back to zero, so the three-attempt limit covers the
     * whole life of the instance.
     */
    private int retryCount = 0;

    public GetGroupMenuInfo(String pid, String gid) {
        mPid = pid;
        mGid = gid;
        mGroupMenuInfo = new HashMap<String, Object>();
        addGroupMenuInfoCommand();
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse clientResponse) {
        final int tag = clientResponse.getTag();
        // A reply whose tag differs from the command now in flight belongs to another request, so
        // it is left for other handlers by returning false.
        if (getCurrentCommand() == null || tag != getCurrentCommand().getTag()) {
            return false;
        }

        boolean isError = true;
        // The request id carries the child command's api type as decimal text; Integer.valueOf
        // throws NumberFormatException on anything else.
        final int apiType = Integer.valueOf(clientResponse.getRequestId());
        final String type = clientResponse.getResult().getType();
        Print.d(TAG, "GetGroupMenuInfo apiType : " + apiType + " type : " + type);
        switch (apiType) {
        case HttpUiMessage.TYPE_GET_GROUP_MENU:
            handleGetGroupMenuResponse(clientResponse);

            break;
        case HttpUiMessage.TYPE_GET_GROUP_SHORTCUT:
            handleGetGroupShortcutResponse(clientResponse);
            break;
        default:
            break;
        }
        return !isError;
    }

    @Override
    protected void handleCommandError(int errorReason) {
        super.handleCommandError(errorReason);
        // Positive reasons return after the base handling; zero or negative ones also drop the
        // queued requests and mark the response with the error type.
        if (errorReason > 0) {
            return;
        }
        removeAllCommands();
        // set error type
        reqResponse.setErrorType(GET_GROUP_MENU_INFO_ERROR);
    }

    @Override
    protected void beforeCompleteCommand() {
        super.beforeCompleteCommand();
    }

    @Override
    public int getApiType() {
        return API_TYPE_GET_GROUP_MENU_INFO;
    }

    private void handleGetGroupMenuResponse(NIMReqResponse clientResponse) {
        Print.d(TAG, "handleGetGroupMenuResponse");
        String type = clientResponse.getResult().getType();
        int erroCode = -1;
        // Only the success type moves on; "Invalid", "Denied" and any unknown type all leave a
        // nonzero code and lead to a retry.
        switch (type) {
        case "GetGroupMenu.Success":
            erroCode = 0;
            break;
        case "GetGroupMenu.Invalid":
            erroCode = 1;
            break;
        case "GetGroupMenu.Denied":
            erroCode = 2;
            break;
        default:
            break;
        }

        if (erroCode != 0) {
            reset();
        } else {
            try {
                String value = clientResponse.getResult().getValue();
                JSONObject infoObj = new JSONObject(value);
                JSONArray infoArray = infoObj.optJSONArray("info");
                Map<String, GroupMenu> groupmenuMap = new HashMap<String, GroupMenu>();
                // A missing "info" array leaves the map empty; entries with the same agid
                // overwrite each other, so the last one in the array wins.
                for (int i = 0; infoArray != null && i < infoArray.length(); i++) {
                    JSONObject menuObj = infoArray.optJSONObject(i);
                    GroupMenu groupMenu = GroupMenu.build(menuObj);
                    groupmenuMap.put(groupMenu.getAgid(), groupMenu);
                }
                if (!groupmenuMap.isEmpty()) {
                    mGroupMenuInfo.put(KEY_MENU, groupmenuMap);
                }
                // Moves on to the shortcut request, which addGroupMenuInfoCommand queued second.
                doNextCommand();
            } catch (JSONException e) {
                e.printStackTrace();
                reset();
            }
        }
    }

    private void handleGetGroupShortcutResponse(NIMReqResponse clientResponse) {
        Print.d(TAG, "handleGetGroupShortcutResponse");
        String type = clientResponse.getResult().getType();
        int erroCode = -1;
        switch (type) {
        case "GetGroupShortcut.Success":
            erroCode = 0;
            break;
        case "GetGroupShortcut.Invalid":
            erroCode = 1;
            break;
        case "GetGroupShortcut.Denied":
            erroCode = 2;
            break;
        default:
            break;
        }

        if (erroCode != 0) {
            reset();
        } else {
            try {
                String value = clientResponse.getResult().getValue();
                JSONObject infoObj = new JSONObject(value);
                JSONArray infoArray = infoObj.optJSONArray("info");
                Map<String, GroupShortcut> shortutMap = new HashMap<String, GroupShortcut>();
                for (int i = 0; infoArray != null && i < infoArray.length(); i++) {
                    JSONObject shortcutObj = infoArray.optJSONObject(i);
                    GroupShortcut groupMShortcut = GroupShortcut.build(shortcutObj);
                    shortutMap.put(groupMShortcut.getAgid(), groupMShortcut);
                }
                if (!shortutMap.isEmpty()) {
                    mGroupMenuInfo.put(KEY_SHORTCUT, shortutMap);
                }
                // set error type
                reqResponse.setErrorType(GET_GROUP_MENU_INFO_SUCCESS);
                // set transmission value
                reqResponse.setTransmissionValue(mGroupMenuInfo);
                doNextCommand();
            } catch (JSONException e) {
                e.printStackTrace();
                reset();
            }
        }
    }

    private void addGroupMenuInfoCommand() {
        // Order matters: the menu handler calls doNextCommand expecting the shortcut request next,
        // and only the shortcut handler reports success.
        addCommand(new GetGroupMenu(mPid, mGid));
        addCommand(new GetGroupShortcut(mPid, mGid));
    }

    private void reset() {
        // The delay is (retryCount + 1) * 2^retryCount seconds: 1 s before the second attempt, 4 s
        // before the third, and 12 s before giving up after the third failure. The sleep blocks
        // the thread running the handler.
        int sleepTime = (int)Math.pow(2.0, retryCount);
        try {
            Thread.sleep((retryCount + 1) * sleepTime * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // set retry count
        retryCount++;
        FileLog.log(TAG, "GetGroupMenuInfo retryCount : " + retryCount + " sleepTime: " + sleepTime);
        // After the third failure the CommandManager lock is cleared before the max-retry error is
        // reported.
        if (retryCount >= 3) {
            CommandManager.getInstance().setLock(false);
            handleCommandError(Command.COMMAND_ERROR_GET_GROUP_MENU_INFO_UP_TO_MAX_RETRY);
        } else {
            Print.w(TAG, "GetGroupMenuInfo before retry");
            // Drops the queued requests and requeues both, so every retry starts again from the
            // menu request.
            removeAllCommands(false);
            addGroupMenuInfoCommand();
            execute();
        }
    }
}
