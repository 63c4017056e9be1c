/*
 * Runs a list of commands in parallel under one api type chosen by the caller. An optional
 * listener decides the result for each response.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.utility.Print;

import java.util.List;

public class SimpleParallelCommands extends ParallelCommands {
    public interface HandleResponseListener {
        public boolean onHandleResponse(NIMReqResponse reqResponse);
    }

    private HandleResponseListener mListener = null;
    private int mApiType = 0;

    public SimpleParallelCommands(int apiType, List<Command> commands) {
        super(commands);
        mApiType = apiType;
        // The inherited response object carries this api type as its request id from construction
        // on.
        reqResponse.setRequestId(mApiType);
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        Print.d(TAG, "[SimpleParallelCommand]" + response.getRequestId());
        // With no listener set, every response yields true; otherwise the listener's answer is
        // returned unchanged.
        if (mListener != null)
            return mListener.onHandleResponse(response);
        else
            return true;
    }

    @Override
    public int getApiType() {
        return mApiType;
    }

    public void setHandleResponseListener(HandleResponseListener listener) {
        mListener = listener;
    }
}
