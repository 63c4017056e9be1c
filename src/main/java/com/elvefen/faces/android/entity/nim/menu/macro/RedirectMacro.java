/*
 * Menu macro of type Redirect: its click only writes a debug log line and its parsing keeps
 * nothing, so an instance carries just the type and data held by Macro.
 */
package com.elvefen.faces.android.entity.nim.menu.macro;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectMacro extends Macro {
    private String TAG = getClass().getSimpleName();

    public RedirectMacro(String data) {
        super(data);
        this.mType = "Redirect";
    }

    protected RedirectMacro(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Macro> CREATOR = new Parcelable.Creator<Macro>() {
        @Override
        public Macro createFromParcel(Parcel in) {
            return new RedirectMacro(in);
        }

        @Override
        public Macro[] newArray(int size) {
            return new RedirectMacro[size];
        }
    };

    @Override
    public void performClick(Context context, String conId, String uId) {
        Print.d(TAG, "execute MacroAction-RedirectMacro");
    }

    /**
     * Builds a JSONObject from data and discards it; malformed JSON prints a stack trace instead
     * of throwing. The constructor does not call it.
     */
    @Override
    public void parseData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
