/*
 * Builds the GET query for an applet lookup. Each constructor fixes which optional ids are set,
 * and it sets the rest to null. buildParams then appends only the ids that are non-empty. The
 * request itself is sent by the inherited JscCommand.doCommand, so it goes through the same token
 * check as the other commands.
 */
package com.elvefen.faces.android.http.command.jsc;

import android.text.TextUtils;

public class Applet extends JscCommand {
    private String mCriterion;
    private String mPid;
    private String mGid;
    private String mServiceId;
    private String mActionId;
    private String mTriggerId;

    public Applet(String criterion, String pid) {
        super();
        mCriterion = criterion;
        mPid = pid;
        mGid = null;
        mServiceId = null;
        mActionId = null;
        mTriggerId = null;
    }

    public Applet(String criterion, String pid, String gid) {
        super();
        mCriterion = criterion;
        mPid = pid;
        mGid = gid;
        mServiceId = null;
        mActionId = null;
        mTriggerId = null;
    }

    public Applet(String criterion, String pid, String gid, String serviceId) {
        super();
        mCriterion = criterion;
        mPid = pid;
        mGid = gid;
        mServiceId = serviceId;
        mActionId = null;
        mTriggerId = null;
    }

    /**
     * The trigger id comes before the action id here, but buildParams appends actionId before
     * triggerId. Passing the two in the wrong order swaps them silently.
     */
    public Applet(String criterion, String pid, String gid, String triggerId, String actionId) {
        super();
        mCriterion = criterion;
        mPid = pid;
        mGid = gid;
        mServiceId = null;
        mActionId = actionId;
        mTriggerId = triggerId;
    }

    @Override
    protected String buildParams() {
        // Criterion and pid are always appended, and Java concatenation turns a null into the text
        // null. For example, criterion "group", pid "p1" and gid "g1" with no other ids give
        // "?criterion=group&pid=p1&gid=g1".
        String params =  "?" +
                        PARAM_KEY_CRITERION + "=" + mCriterion + "&" +
                        PARAM_KEY_PID + "=" + mPid;

        // TextUtils.isEmpty treats null and "" alike, so either one leaves the key out of the
        // query.
        if(!TextUtils.isEmpty(mGid)) {
            params += "&" + PARAM_KEY_GID + "=" + mGid;
        }

        if(!TextUtils.isEmpty(mServiceId)) {
            params += "&" + PARAM_KEY_SERVICE_ID + "=" + mServiceId;
        }

        if(!TextUtils.isEmpty(mActionId)) {
            params += "&" + PARAM_KEY_ACTION_ID + "=" + mActionId;
        }

        if(!TextUtils.isEmpty(mTriggerId)) {
            params += "&" + PARAM_KEY_TRIGGER_ID + "=" + mTriggerId;
        }

        return params;
    }

    @Override
    public String getType() {
        return Applet.class.getSimpleName();
    }

    @Override
    protected String getApiCommand() {
        return JscConsts.Api.APPLET;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_APPLET;
    }
}
