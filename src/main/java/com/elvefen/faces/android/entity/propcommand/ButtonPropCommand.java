/*
 * Produces a button-click command: generateOpJson ignores the value argument and builds an op
 * naming the component and property, with a Button.Click option whose value is an empty object.
 */
package com.elvefen.faces.android.entity.propcommand;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonPropCommand extends BasePropCommand {

    public ButtonPropCommand(String pid, String rid, String gid, boolean isOwner, boolean isThroughGatewayOnly, int compId, String propType, Object value) {
        super(pid, rid, gid, isOwner, isThroughGatewayOnly, compId, propType, value);
    }

    @Override
    JSONObject generateOpJson(int compId, String propType, Object value) throws JSONException {
        return generateButtonOpJson(compId, propType);
    }

    /**
     * Result shape: {"compId":n,"prop":p,"op":{"type":"Button.Click","value":{}}}, plus "only" set
     * to the pid when the command is gateway-only.
     */
    protected JSONObject generateButtonOpJson(int compId, String propType) throws JSONException {
        JSONObject options = null;
        JSONObject value = null;
        JSONObject json = null;

        options = new JSONObject();
        options.put("type", PropCommandOptionType.BUTTON_CLICK);
        value = new JSONObject();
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
