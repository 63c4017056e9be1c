/*
 * Lists rules for either a profile or a group. The constructor classifies the id with
 * Util.getIDType and picks the criterion. buildParams then sends the id under pid or gid to match.
 */
package com.elvefen.faces.android.http.command.jsc;

import com.elvefen.faces.android.utility.Util;

public class Rules extends JscCommand {
    private String mId;
    private String mCriterion;
    private int mIdType;

    public Rules(String id) {
        super();
        mId = id;
        // The type is stored so that buildParams can choose the key later without classifying the
        // id again.
        mIdType = Util.getIDType(mId);
        // 5: profile id, 7: group id
        if (mIdType == 5) {
            mCriterion = PARAM_CRITERION_PROFILE;
        } else if (mIdType == 7) {
            mCriterion = PARAM_CRITERION_GROUP;
        } else {
            // Any other id type fails when the command is constructed, before any request is
            // queued.
            throw new RuntimeException("No Supported Id!!!");
        }
    }

    @Override
    protected String buildParams() {
        // For a type-7 id "g9", the query is "?criterion=group&gid=g9".
        return "?" +
                PARAM_KEY_CRITERION + "=" + mCriterion + "&" +
                (mIdType == 5 ? PARAM_KEY_PID : PARAM_KEY_GID) + "=" + mId;
    }

    @Override
    public String getType() {
        return Rules.class.getSimpleName();
    }

    @Override
    protected String getApiCommand() {
        return JscConsts.Api.RULES;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_RULES;
    }
}
