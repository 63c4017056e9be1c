/*
 * Runs two requests in turn through SequenceCommands: DeleteFriend with block false, then
 * DeleteBlackListEntry for the same pair of profiles. Each response is routed by its request id. A
 * failure records its result, completes the sequence, clears the queued commands and shows a
 * toast. Success of the blacklist step deletes the local friend data and marks the server friend
 * and black lists as changed.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

public class DeleteFriendAndDeleteBlockEntry extends SequenceCommands {

    private String myPid;
    private String operatePid;

    public DeleteFriendAndDeleteBlockEntry(String pid, String operatePid) {
        myPid = pid;
        this.operatePid = operatePid;

        // The combined response carries this sequence's own api type, while each step's own result
        // type is written into it as it arrives.
        reqResponse.setRequestId(getApiType());

        // Friend deletion is added first and blacklist removal second, and both use the same two
        // pids.
        addCommand(new DeleteFriend(myPid, this.operatePid, false));
        addCommand(new DeleteBlackListEntry(myPid, this.operatePid));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        int apiType = response.getRequestId();
        FileLog.log(TAG, "tag : " + response.getTag() + " apiType : " + apiType);
        // A response whose tag belongs to no queued command is ignored. Both branches return
        // false.
        if (getCommandMap().containsKey(response.getTag())) {
            switch (apiType) {
                case HttpUiMessage.TYPE_DELETE_FRIEND:
                    handleDeleteFriendResponse(response);
                    break;

                case HttpUiMessage.TYPE_DELETE_BLACK_LIST_ENTRY:
                    handleDeleteBlackListEntryResponse(response);
                    break;
            }
            // doNextCommand is called after every matched response, including one that just
            // cleared the remaining commands.
            doNextCommand();
        } else {
            return false;
        }
        return false;
    }

    @Override
    protected void beforeCompleteCommand() {
        super.beforeCompleteCommand();
    }

    private void handleDeleteFriendResponse(NIMReqResponse response) {
        String result = response.getResult().getType();
        reqResponse.createResult(result);
        switch (result) {
            // FriendNotFound counts as success, so the blacklist step still runs when the
            // friendship is already gone.
            case "DeleteFriend.Success":
            case "DeleteFriend.FriendNotFound":
                break;

            default:
                // Completing before removing the commands ends the sequence, so the blacklist step
                // never runs after a failed friend deletion.
                beforeCompleteCommand();
                removeAllCommands();
                Print.toastForHttpCallback(result, "DeleteProfile");
                break;
        }
    }

    private void handleDeleteBlackListEntryResponse(NIMReqResponse response) {
        String result = response.getResult().getType();
        reqResponse.createResult(result);

        switch (result) {
            case "DeleteBlackListEntry.Success":
                // Local friend data is removed only here, after both steps succeeded.
                NIMFriendManager.getInstance().deleteFriendData(myPid, operatePid);
                NIMFriendManager.getInstance().setIsServerFriendListChange(myPid, true);
                NIMFriendManager.getInstance().setIsServerBlackListChange(true);
                beforeCompleteCommand();
                break;

            default:
                beforeCompleteCommand();
                removeAllCommands();
                Print.toastForHttpCallback(result, "DeleteBlackListEntry");
                break;
        }
    }

    @Override
    public int getApiType() {
        return API_TYPE_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY;
    }
}
