/*
 * Builds a menu action that runs a macro described by a JSON string. The constructor reads the
 * string's "type" and "value" fields and picks one of five macro classes, and execute forwards the
 * click to that macro if one was created. The macro is written to the Parcel after the base fields
 * and is read back in the same order.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.content.Context;
import android.os.Parcel;

import com.elvefen.faces.android.entity.nim.menu.macro.BroadCastMacro;
import com.elvefen.faces.android.entity.nim.menu.macro.DetailMacro;
import com.elvefen.faces.android.entity.nim.menu.macro.LiveStreamMacro;
import com.elvefen.faces.android.entity.nim.menu.macro.Macro;
import com.elvefen.faces.android.entity.nim.menu.macro.PropCommandMacro;
import com.elvefen.faces.android.entity.nim.menu.macro.RedirectMacro;

import org.json.JSONException;
import org.json.JSONObject;

public class MacroAction extends MenuAction {
    private String TAG = getClass().getSimpleName();

    protected Macro mMacro;

    protected MacroAction(Parcel in) {
        super(in);
        // Uses the Macro class loader so that any of the macro subclasses can be restored.
        mMacro = in.readParcelable(Macro.class.getClassLoader());
    }

    public static final Creator<MenuAction> CREATOR = new Creator<MenuAction>() {
        @Override
        public MenuAction createFromParcel(Parcel in) {
            return new MacroAction(in);
        }

        @Override
        public MenuAction[] newArray(int size) {
            return new MenuAction[size];
        }
    };

    public MacroAction(String type, String label, String value, String image) {
        super(type, label, value, image);

        String type_key = "";
        String value_key = null;

        JSONObject json;
        try {
            json = new JSONObject(value);

            // optString returns an empty string for a missing key, so a JSON object without "type"
            // also creates no macro.
            type_key = json.optString("type");
            value_key = json.optString("value");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the value was not valid JSON, type_key stays empty and no macro is created.
        switch(type_key) {
            case "Detail":
                mMacro = new DetailMacro(value_key);
                break;
            case "LiveStream":
                mMacro = new LiveStreamMacro(value_key);
                break;
            case "PropCommand":
                mMacro = new PropCommandMacro(value_key);
                break;
            case "Redirect":
                mMacro = new RedirectMacro(value_key);
                break;
            case "BroadCast":
                mMacro = new BroadCastMacro(value_key);
                break;
        }
    }

    @Override
    public void execute(Context context, String friendID, String groupID) {
        // mMacro stays null for an unknown or missing type, and then a click does nothing.
        if (mMacro != null) {
            mMacro.performClick(context, friendID, groupID);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mMacro, flags);
    }
}
