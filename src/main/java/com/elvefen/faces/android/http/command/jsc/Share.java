/*
 * Assigns a shared item with a GET on "/jsc/v1/share/assign" carrying pid, gid and one id in the
 * query.
 */
package com.elvefen.faces.android.http.command.jsc;

public class Share extends JscCommand {
    private String mPid;
    private String mGid;
    private String mRuleId;
    private String mType;
    
    public Share(String pid, String gid, String ruleId, String type) {
        super();
        mPid = pid;
        mGid = gid;
        mRuleId = ruleId;
        mType = type;
    }

    @Override
    protected String buildParams() {
        // mType becomes the query key itself. For example, type "ruleId" and id "r1" give
        // "?pid=p&gid=g&ruleId=r1".
        return "?" +
                PARAM_KEY_PID + "=" + mPid + "&" +
                PARAM_KEY_GID + "=" + mGid + "&" +
                mType + "=" + mRuleId;
    }

    @Override
    public String getType() {
        return Share.class.getSimpleName();
    }

    @Override
    protected String getApiCommand() {
        return JscConsts.Api.SHARE_ASSIGN;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_SHARED;
    }
}
