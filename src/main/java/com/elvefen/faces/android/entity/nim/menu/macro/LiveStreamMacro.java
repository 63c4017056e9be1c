/*
 * Menu macro of type LiveStream: a click asks the hosting message list screen to start its player,
 * the same call PropCommandMacro makes for ShowLiveStream. Type and data are carried through a
 * Parcel by Macro.
 */
package com.elvefen.faces.android.entity.nim.menu.macro;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.utility.Print;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamMacro extends Macro {
    private String TAG = getClass().getSimpleName();

    public LiveStreamMacro(String data) {
        super(data);
        this.mType = "LiveStream";
    }

    protected LiveStreamMacro(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Macro> CREATOR = new Parcelable.Creator<Macro>() {
        @Override
        public Macro createFromParcel(Parcel in) {
            return new LiveStreamMacro(in);
        }

        @Override
        public Macro[] newArray(int size) {
            return new LiveStreamMacro[size];
        }
    };

    @Override
    public void performClick(Context context, String conId, String uId) {
        Print.d(TAG, "execute MacroAction-LiveStreamMacro");
        startLiveStream(context);
    }

    /**
     * Parses data only into a discarded JSONObject; bad JSON prints a stack trace, and the
     * constructor never calls this.
     */
    @Override
    public void parseData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context must be a MsgListActivity, otherwise the cast throws ClassCastException.
     */
    private void startLiveStream(Context context) {
        ((MsgListActivity) context).onPlayerItemClick();
    }
}
