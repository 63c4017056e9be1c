/*
 * Runs one GetProfileHistoriesCommands per object id in order, moving on after each matching
 * reply. A "NoNeedExecute" reply drops every remaining request and marks the response with that
 * type. If the sequence ends with no result, the response is marked "Finish".
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.utility.Print;

public class GetHistoriesCommands extends SequenceCommands {

    public GetHistoriesCommands(String pid, String timestamp, Object[] oids) {
        // Each child gets the oid, no excluded id, the pid, SyncOfflineDatas.LIMIT and the
        // timestamp, in that order; every element of oids must be a String or the cast throws.
        for (int i = 0; i < oids.length; i++) {
            addHistoriesCommand((String)oids[i], null, pid, SyncOfflineDatas.LIMIT, timestamp);
        }
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse clientResponse) {
        final int tag = clientResponse.getTag();
        if (getCurrentCommand() == null || tag != getCurrentCommand().getTag()) {
            return false;
        }

        boolean isError = false;
        final int apiType = Integer.valueOf(clientResponse.getRequestId());
        final String type = clientResponse.getResult().getType();
        Print.d(TAG, "GetHistoriesCommands apiType : " + apiType + " type : " + type);
        // Replies of any other api type are ignored and do not move the sequence on.
        if (apiType == SyncOfflineDatas.REQUEST_GET_PROFILE_HISTORIES) {
            // On NoNeedExecute, drop the remaining commands
            if ("NoNeedExecute".equals(type)) {
                Print.w(TAG, "GetHistoriesCommands no need execute");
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
        // Marks a sequence that ended with no result, so listeners still get a final type.
        if (reqResponse.getResult() == null) {
            reqResponse.setErrorType("Finish");
        }
        super.beforeCompleteCommand();
    }

    @Override
    public int getApiType() {
        return SyncOfflineDatas.REQUEST_GET_HISTORIES;
    }

    private void addHistoriesCommand(String oid, String excludeHistoryId, String historyDirection, int limit, String until) {
        addCommand(new GetProfileHistoriesCommands(oid, excludeHistoryId, historyDirection, limit, until));
    }
}
