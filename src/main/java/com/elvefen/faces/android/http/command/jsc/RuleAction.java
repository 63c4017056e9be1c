/*
 * Applies an action to one rule with a GET on "/jsc/v1/rules/{ruleId}?action=...". The action
 * string is sent exactly as given.
 */
package com.elvefen.faces.android.http.command.jsc;

public class RuleAction extends JscCommand {
    private String mRuleAction;
    private String mRuleId;

    public RuleAction(String ruleId, String ruleAction) {
        super();
        mRuleAction = ruleAction;
        mRuleId = ruleId;
    }

    @Override
    protected String getApiCommand() {
        // The rule id goes into the path, not the query, so each rule has its own endpoint.
        return JscConsts.Api.RULES + "/" + mRuleId;
    }

    @Override
    public String getType() {
        return RuleAction.class.getSimpleName();
    }

    @Override
    protected String buildParams() {
        return "?" + PARAM_KEY_ACTION + "=" + mRuleAction;
    }

    @Override
    public int getApiType() {
        return JscConsts.ApiType.COMMAND_TYPE_RULE_ACTION;
    }
}
