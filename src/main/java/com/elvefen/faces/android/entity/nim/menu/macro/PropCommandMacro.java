/*
 * Menu macro of type PropCommand: the JSON data names a property and an operation, and a click
 * maps the property to a call on the hosting MsgListActivity, such as starting the stream, taking
 * a snapshot or switching power. Parsed fields are appended to the Parcel after Macro's type and
 * data, and the Parcel constructor reads them back in that same order.
 */
package com.elvefen.faces.android.entity.nim.menu.macro;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class PropCommandMacro extends Macro {
    private String TAG = getClass().getSimpleName();

    private String compId;
    private String prop;
    private String opType;
    private String valueType;
    private String valueData;

    public PropCommandMacro(String data) {
        super(data);
        this.mType = "PropCommand";
        parseData(data);
    }

    /**
     * Field reads must stay in the order writeToParcel writes them: compId, prop, opType,
     * valueType, valueData.
     */
    public PropCommandMacro(Parcel in) {
        super(in);
        compId = in.readString();
        prop = in.readString();
        opType = in.readString();
        valueType = in.readString();
        valueData = in.readString();
    }

    public String getCompId() {
        return compId;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueData() {
        return valueData;
    }

    public void setValueData(String valueData) {
        this.valueData = valueData;
    }

    public static final Parcelable.Creator<Macro> CREATOR = new Parcelable.Creator<Macro>() {
        @Override
        public Macro createFromParcel(Parcel in) {
            return new PropCommandMacro(in);
        }

        @Override
        public Macro[] newArray(int size) {
            return new PropCommandMacro[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(compId);
        dest.writeString(prop);
        dest.writeString(opType);
        dest.writeString(valueType);
        dest.writeString(valueData);
    }

    @Override
    public void performClick(Context context, String conId, String uId) {
        Print.d(TAG, "execute MacroAction-PropCommandMacro");
        executePropCmd(context);
    }

    @Override
    public void parseData(String data) {
        // Expected shape:
        // {"compId":..,"prop":..,"op":{"type":..,"value":{"value":{"type":..,"value":..}}}}.
        // optString yields an empty string for a missing key, while a missing op throws, leaving
        // compId and prop set and the op fields untouched.
        try {
            JSONObject jsonData = new JSONObject(data);
            compId = jsonData.optString("compId");
            prop = jsonData.optString("prop");
            JSONObject opObher = jsonData.getJSONObject("op");
            opType = opObher.optString("type");
            JSONObject valueOb = opObher.optJSONObject("value");
            // If op has no "value" object, valueOb is null and the inner value is treated as
            // absent.
            JSONObject valueObj = valueOb != null ? valueOb.optJSONObject("value") : null;

            // For example op.value.value {"type":"bool","value":"true"} gives valueType bool and
            // valueData true; without that object both stay as they were.
            if(valueObj != null) {
                valueType = valueObj.optString("type");
                valueData = valueObj.optString("value");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void executePropCmd(Context context){
        switch (prop) {
            case "ShowLiveStream":
                ((MsgListActivity) context).onPlayerItemClick();
                break;

            case "Snapshot":
                ((MsgListActivity) context).capturePhoto();
                break;

            // Boolean.valueOf is true only for "true" in any letter case; any other text, an empty
            // string or null gives false.
            case "Power":
                ((MsgListActivity) context).setBuzziPower(Boolean.valueOf(valueData));
                break;

            // Any other property, including an empty one, does nothing.
            default:
                return;
        }
    }
}
