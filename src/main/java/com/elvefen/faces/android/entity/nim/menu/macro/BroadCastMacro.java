/*
 * Menu macro of type BroadCast: a click opens GroupAssistantActivity for the current conversation.
 * The raw data string is kept by Macro and travels through a Parcel with it, and this class adds
 * no fields of its own.
 */
package com.elvefen.faces.android.entity.nim.menu.macro;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.ui.mms.mass.GroupAssistantActivity;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadCastMacro extends Macro {
    private String TAG = getClass().getSimpleName();

    public BroadCastMacro(String data) {
        super(data);
        this.mType = "BroadCast";
    }

    protected BroadCastMacro(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Macro> CREATOR = new Parcelable.Creator<Macro>() {
        @Override
        public Macro createFromParcel(Parcel in) {
            return new BroadCastMacro(in);
        }

        @Override
        public Macro[] newArray(int size) {
            return new BroadCastMacro[size];
        }
    };

    /**
     * Only conId is forwarded, under the extra key conv_id, and uId is ignored.
     */
    @Override
    public void performClick(Context context, String conId, String uId) {
        Print.d(TAG, "execute MacroAction-BroadCastMacro");
        Intent intent = new Intent(context, GroupAssistantActivity.class);
        intent.putExtra("conv_id", conId);
        context.startActivity(intent);
    }

    /**
     * Parses data into a JSONObject that is then dropped; malformed JSON prints a stack trace and
     * returns normally. The constructor does not call it.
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
