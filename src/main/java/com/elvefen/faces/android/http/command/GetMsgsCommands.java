/*
 * Runs one GetProfileMsgsCommands per object id in order, moving on after each matching reply. A
 * "NoNeedExecute" reply drops every remaining request and marks the response with that type. If
 * the sequence ends with no result, the response is marked "Finish".
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.utility.Print;

public class GetMsgsCommands extends SequenceCommands {

    public GetMsgsCommands(String pid, String timestamp, Object[] oids) {
        for (int i = 0; i < oids.length; i++) {
            // Each child gets the oid, no excluded id, the pid, SyncOfflineDatas.LIMIT and the
            // timestamp, in that order; every element of oids must be a String or the cast throws.
            addMsgCommand((String)oids[i], null, pid, SyncOfflineDatas.LIMIT, timestamp);
        }
    }
    
    @Override
    public boolean handleCommandResponse(NIMReqResponse clientResponse) {
        final int tag = clientResponse.getTag();
        // A reply with a different tag belongs to another request and is not handled here.
        if (getCurrentCommand() == null || tag != getCurrentCommand().getTag()) {
            return false;
        }

        boolean isError = false;
        final int apiType = Integer.valueOf(clientResponse.getRequestId());
        final String type = clientResponse.getResult().getType();
        Print.d(TAG, "GetMsgsCommands apiType : " + apiType + " type : " + type);
        // Replies of any other api type are ignored and do not move the sequence on.
        if (apiType == SyncOfflineDatas.REQUEST_GET_PROFILE_MSGS) {
            if ("NoNeedExecute".equals(type)) {
                Print.w(TAG, "GetMsgsCommands no need execute");
                removeAllCommands();
                reqResponse.setErrorType("NoNeedExecute");
            }
            doNextCommand();
        }

        // Always false, since isError is never set.
        return isError;
    }

    @Override
    protected void beforeCompleteCommand() {
        Print.d(TAG, "beforeCompleteCommand");
        // Marks a sequence that ended with no result, so listeners still get a final type.
        if (reqResponse.getResult() == null) {
            reqResponse.setErrorType("Finish");
        }
        super.beforeCompleteCommand();
    }
    
    @Override
    public int getApiType() {
        return SyncOfflineDatas.REQUEST_GET_MSGS;
    }

    private void addMsgCommand(String oid, String excludeHistoryId, String historyDirection, int limit, String until) {
        addCommand(new GetProfileMsgsCommands(oid, excludeHistoryId, historyDirection, limit, until));
    }
}
