/*
 * Issues a GET to "/jsc/v1/services?criterion=...&pid=..." through the inherited token check and
 * doCommand.
 */
package com.elvefen.faces.android.http.command.jsc;

public class RecommendService extends JscCommand {
    private String mCriterion;
    private String mPid;

    public RecommendService(String criterion, String pid) {
        super();
        mCriterion = criterion;
        mPid = pid;
    }

    @Override
    protected String buildParams() {
        // Both values are always appended, even when they are null or empty.
        return "?" +
                PARAM_KEY_CRITERION + "=" + mCriterion + "&" +
                PARAM_KEY_PID + "=" + mPid;
    }

    @Override
    public String getType() {
        return RecommendService.class.getSimpleName();
    }

    @Override
    protected String getApiCommand() {
        return JscConsts.Api.RECOMMEND_SERVICE;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_RECOMMEND_SERVICE;
    }
}
