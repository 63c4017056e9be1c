/*
 * Produces a switch-set command whose op carries an on/off flag wrapped as a typed Boolean. The
 * base class then wraps this op in the full signal envelope.
 */
package com.elvefen.faces.android.entity.propcommand;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchPropCommand extends BasePropCommand {

    public SwitchPropCommand(String pid, String rid, String gid, boolean isOwner, boolean isThroughGatewayOnly, int compId, String propType, Object value) {
        super(pid, rid, gid, isOwner, isThroughGatewayOnly, compId, propType, value);
    }

    @Override
    JSONObject generateOpJson(int compId, String propType, Object value) throws JSONException {

        // The value must be a Boolean: another type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        return generateSwitchOpJson(compId, propType, (Boolean) value);
    }

    /**
     * Example with on=true:
     * {"compId":n,"prop":p,"op":{"type":"Switch.Set","value":{"value":{"type":"Boolean","value":true}}}},
     * with "only":pid added when the command is gateway-only.
     */
    protected JSONObject generateSwitchOpJson(int compId, String propType, boolean on) throws JSONException {
        JSONObject options = null;
        JSONObject value = null;
        JSONObject bool = null;
        JSONObject json = null;

        bool = new JSONObject();
        bool.put("type", "Boolean");
        bool.put("value", on);

        value = new JSONObject();
        value.put("value", bool);

        options = new JSONObject();
        options.put("type", PropCommandOptionType.SWITCH_SET);
        options.put("value", value);

        json = new JSONObject();
        json.put("compId", compId);
        json.put("prop", propType);
        json.put("op", options);
        if(mIsOnly){
            json.put("only", mPid);
        }

        return json;
    }
}
