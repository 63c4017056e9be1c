/*
 * Builds the JSON text of a property command aimed at one device component. The constructor stores
 * the addressing fields and the target component, property and value. Subclasses supply the inner
 * "op" object through generateOpJson, and generatePropCommand wraps it in several envelope layers
 * that end in a top-level "SIG" message. A message tag is drawn during generation and kept in
 * mTag, so getTag returns a real tag only after generatePropCommand or setTag has run.
 */
package com.elvefen.faces.android.entity.propcommand;

import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePropCommand {
    private static final String TAG = BasePropCommand.class.getSimpleName();

    public class PropCommandOptionType {
        public static final String BUTTON_CLICK = "Button.Click";
        public static final String SWITCH_SET = "Switch.Set";
    }

    protected String mPid;
    protected String mRid;
    protected String mGid;
    protected boolean isOwner;

    protected Object mValue;
    protected String mPropType;
    protected int mCompId;

    /**
     * Set from isThroughGatewayOnly. It forces the "via" gateway field in the request and makes
     * subclasses add an "only" field to the op.
     */
    protected boolean mIsOnly = false;

    protected int mTag;

    /**
     * This object is reused across calls, and each generatePropCommand overwrites its "type" and
     * "value" keys.
     */
    protected JSONObject mJSONObject;

    public BasePropCommand(String pid, String rid, String gid, boolean isOwner, boolean isThroughGatewayOnly, int compId, String propType, Object value) {
        mPid = pid;
        mRid = rid;
        mGid = gid;
        this.isOwner = isOwner;
        mIsOnly = isThroughGatewayOnly;
        mCompId = compId;
        mPropType = propType;
        mValue = value;
        mJSONObject = new JSONObject();
    }

    /**
     * Returns the "op" payload that is placed under the inner cmd's "value"; each subclass decides
     * what runtime type the value argument must have.
     */
    abstract JSONObject generateOpJson(int compId, String propType, Object value) throws JSONException;

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        this.mTag = tag;
    }

    public String getType() {
        return mPropType;
    }

    /**
     * Builds the nesting from the inside out: {"type":"PropCommand","value":op} goes under
     * request.cmd, then the request is wrapped in {"cmd":...}, {"sig":...},
     * {"type":"TxSignal","value":...} and {"evt":...}, and finally {"type":"SIG","value":...}.
     * Returns null if any put or generateOpJson throws.
     */
    public String generatePropCommand() {
        JSONObject cmd = null;
        JSONObject request = null;
        JSONObject cmdRequest = null;
        JSONObject sig = null;
        JSONObject txSignal = null;
        JSONObject evt = null;

        try {
            cmd = new JSONObject();
            cmd.put("type", "PropCommand");
            cmd.put("value", generateOpJson(mCompId, mPropType, mValue));

            request = new JSONObject();
            request.put("pid", mPid);
            request.put("rid", mRid);
            // "via" carrying mGid is left out only when the sender is the owner and the command is
            // not gateway-only; with isOwner=true and mIsOnly=true it is still added.
            if (isOwner && !mIsOnly) {
            } else {
                request.put("via", mGid);
            }
            request.put("cmd", cmd);
            // The tag drawn here is recorded, so a caller can match a reply against getTag
            // afterwards.
            mTag = ConvMsgUtil.getCurrentTagNumber();
            request.put("tag", mTag);

            cmdRequest = new JSONObject();
            cmdRequest.put("cmd", request);

            sig = new JSONObject();
            sig.put("sig", cmdRequest);

            txSignal = new JSONObject();
            txSignal.put("type", "TxSignal");
            txSignal.put("value", sig);

            evt = new JSONObject();
            evt.put("evt", txSignal);

            mJSONObject.put("type", "SIG");
            mJSONObject.put("value", evt);

            Print.d(TAG, mJSONObject.toString());

            return mJSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
