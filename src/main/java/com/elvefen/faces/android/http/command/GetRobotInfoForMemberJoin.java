/*
 * Fetches robot info for a member who has joined a group, as a one-step command sequence. Only
 * when the device layer reports that member as a robot does it pass the saved join details on to
 * the message layer. The constructor queues the single GetRobotInfo request. handleCommandResponse
 * ignores replies whose tag differs from the current command's, then handles the robot check and
 * advances the sequence.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.utility.Print;

public class GetRobotInfoForMemberJoin extends SequenceCommands {

    private String mGid;
    private String mMyPid;
    private String mMemberPid;
    private String mProposer;
    private long mTime;

    public GetRobotInfoForMemberJoin(String gid, String myPid, String memberPid, String proposer, long time) {
        super();

        mGid = gid;
        mMyPid = myPid;
        mMemberPid = memberPid;
        mProposer = proposer;
        mTime = time;

        addCommand(new GetRobotInfo(mMemberPid));
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {
        // A reply for another command in flight is left alone and reported as not consumed.
        if (response.getTag() != getCurrentCommand().getTag()) {
            return false;
        }

        int api = response.getRequestId();
        Print.d(TAG, "apiType:" + api);
        switch (api) {
        case HttpUiMessage.TYPE_GET_ROBOT_INFO:
            boolean isRobot = DeviceManager.getInstance().handleGetRobotInfoResponse(response);
            // The sub-command's result is copied onto the sequence's own response before
            // branching, so callers see it on both the robot and non-robot paths.
            reqResponse.setResult(response.getResult());
            if (isRobot) {
                MessageManager.getInstance().handleSearchForMemberJoinedResponse(mGid, mMyPid, mMemberPid, mProposer,
                        mTime);
            } else {
                handleCommandError(Command.COMMAND_ERROR_GET_DEVICE_INFO_AND_ROBOTS);
            }
            break;
        }

        // Runs for any request id that passed the tag check, so the sequence moves on even when
        // the switch matched nothing.
        doNextCommand();

        return false;
    }

    @Override
    public int getApiType() {
        return HttpUiMessage.TYPE_GET_ROBOT_INFO_FOR_MEMBER_JOIN;
    }
}
