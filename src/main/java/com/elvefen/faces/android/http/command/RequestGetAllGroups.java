/*
 * Loads every group of one profile through a sequence of commands driven by server responses. The
 * constructor queues a group-entries request. When its response arrives, handleCommandResponse
 * routes it by request id, and the entries become one RequestGetGroup per gid, run together as a
 * parallel command. At that point, local groups missing from the server list are deleted. When the
 * parallel step finishes, the sequence moves on. Before completing, it drops non-admin local
 * groups whose member list lacks this profile, then clears the shared profile cache.
 */
package com.elvefen.faces.android.http.command;

import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This is Client api, that is composed by command 
 * commands list:
 * 1. get group list
 * 2. get group detail info for some or all groups
 * 3. get group member info for some or all groups
 */
public class RequestGetAllGroups extends GroupCommands {
    /**
     * Total group budget, split across profiles. With 3 profiles, unitOfGetGroup becomes 50 / 3 =
     * 16 by integer division.
     */
    public static final int QUANTUM_OF_GET_GROUP = 50;
    private String   pid;
    private int      limit;
    private int      start;
    private boolean  doCallback;
    private boolean  isNeedGetGroupMember;
    private boolean isLastCommand;
    private int unitOfGetGroup;
    public RequestGetAllGroups(String pid, int limit, int start) {
        int profileCount = NIMAccountManager.getInstance().getCurrentAccount().getProfileIdList().toArray().length;
        // When the account has no profiles, unitOfGetGroup keeps its default 0 and the division is
        // skipped.
        if (profileCount != 0 ) {
            unitOfGetGroup = RequestGetAllGroups.QUANTUM_OF_GET_GROUP / profileCount ;
        }

        this.pid = pid;
        this.limit = limit;
        this.start = start;
        // The short constructor defaults to no callback and to fetching members; the longer
        // constructor overrides both after delegating here.
        this.doCallback = false;
        this.isNeedGetGroupMember = true;
        this.isLastCommand = false;
        addCommand(new RequestGetGroupEntries(pid, limit, start));
    }
    
    public RequestGetAllGroups(String pid, int limit, int start, boolean doCallback, boolean isNeedGetGroupMember) {
        this(pid, limit, start);
        this.doCallback = doCallback;
        this.isNeedGetGroupMember = isNeedGetGroupMember;
    }
    
    
    /**
     * Overrides only getApiType, so the entries response carries COMMANDS_GET_ALL_GROUP_ENTRIES as
     * its request id and hits the matching case below.
     */
    private class RequestGetGroupEntries extends GetGroupEntries {

        public RequestGetGroupEntries(String pid, int limit, int start) {
            super(pid, limit, start);
        }
        
        @Override
        public int getApiType() {

            return COMMANDS_GET_ALL_GROUP_ENTRIES;
        }
        
    }

    @Override
    protected boolean handleCommandResponse(NIMReqResponse response) {

        // Responses whose tag differs from the current sub-command are ignored. The method returns
        // false in every case.
        if (response.getTag() != getCurrentCommand().getTag()){
            return false;
        }
        // The request id is parsed as the api type; a non-numeric id throws NumberFormatException
        // here.
        int apiType = Integer.valueOf(response.getRequestId());
        switch (apiType) {
        // group entries
        case COMMANDS_GET_ALL_GROUP_ENTRIES:
            Print.d(TAG, "[COMMANDS_GET_ALL_GROUP_ENTRIES]");
            handleGetGroupEntriesResponse(response);
            break;
        // parallel get groups
        case ParallelCommands.PARALLEL_GET_GROUPS:
            Print.d(TAG, "[PARALLEL_GET_GROUPS]finish");
            doNextCommand();
            break;
        }

        return false;
    }

    @Override
    protected void beforeCompleteCommand() {
        
        // Iterates a copy of the values taken before any deletion below.
        List<Group> groupList = new ArrayList<Group>(GroupManager.getInstance().getGroups(pid).values());

        for (Group group : groupList) {
            // Groups this profile administers are always kept.
            if (group.getAdminPid().equalsIgnoreCase(pid)) {
                continue;
            }

            String gid = group.getGroupId();
            // Groups with no loaded members are kept unchanged.
            if (GroupManager.getInstance().getGroupMembers(gid).size() == 0) {
                continue;
            }

            // A group is deleted locally only when it has members and this profile is not among
            // them.
            if (GroupManager.getInstance().getGroupMemberProfile(gid, pid) != null) {
                // ignore
            } else {
                GroupManager.getInstance().getGroupDao().deleteGroup(gid, pid);
            }
        }

        RequestGetGroup.ProfileCache.getInstance().clearAll();

        super.beforeCompleteCommand();

    }

    /*
     * after get all groups from server
     * construct a command to getGroup(gid) for all group
     */
    private void handleGetGroupEntriesResponse(NIMReqResponse response) {

        try {
            String type = response.getResult().getType();
            String apiName = "GetGroupEntries";
            switch (type) {
                case "GetGroupEntries.Success":
                    JSONObject msg = new JSONObject(response.getResult().getValue());
                    // Entries without a "gid" are skipped. Without an "entries" key, nothing is
                    // queued and the server-change flag is left as it was.
                    if( msg.has("entries")) {
                        JSONArray entries = msg.getJSONArray("entries");
                        List<Command> allGetGroups = new ArrayList<Command>();
                         List<String> gids= new ArrayList<String>();
                        for (int i = 0; i < entries.length(); i++) {
                             if (entries.getJSONObject(i).has("gid")) {
                                 String gid = entries.getJSONObject(i).getString("gid");
                                 gids.add(gid);
                                 allGetGroups.add(new RequestGetGroup(pid, gid, doCallback,isNeedGetGroupMember));
                             }
                        }
                        // With zero gids, deleteNotExistGroup is not called, so an empty server
                        // list removes no local groups here.
                        if (allGetGroups.size() > 0) {
                            Print.d(TAG, "[group size]"+allGetGroups.size());
                            GroupManager.getInstance().deleteNotExistGroup(pid,gids);
                            addCommand(new SimpleParallelCommands(ParallelCommands.PARALLEL_GET_GROUPS, allGetGroups));
                        }
                        // The flag is cleared whenever "entries" is present, even when it is
                        // empty.
                        GroupManager.getInstance().setIsServerGroupListChange(pid, false);
                    }
                    break;
                // Both named error types fall through to default, so every non-success type gets
                // the same notification and toast.
                case "GetGroupEntries.IndexOutOfRange":
                case "GetGroupEntries.Denied":
                default:
                    createSyncResultBundleAndNotify(GroupUiMessage.MSG_GET_GROUP_LIST_WHAT,type);
                    Print.toastForHttpCallback(type, apiName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkServerErrorAndSendMessage(GroupUiMessage.MSG_GET_GROUP_LIST_WHAT, response.getResult(), "GetGroupEntries");
        }
        // Runs after success, error or exception, so the sequence always advances. On success, it
        // moves to the parallel command just added, if one was.
        doNextCommand();

    }

    @Override
    public int getApiType() {

        return HttpUiMessage.TYPE_REQUEST_GET_ALL_GROUP;
    }

}
