/*
 * Base for chat menu macros: each subclass pairs a type tag from Type with the raw JSON data
 * string and reacts to a click through performClick.
 */
package com.elvefen.faces.android.entity.nim.menu.macro;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class Macro implements Parcelable {
    protected String mType;
    protected String mData;

    public Macro(String data) {
        this.mData = data;
    }

    /**
     * Reads type then data, the order writeToParcel writes them; subclasses append their own
     * fields after these two.
     */
    protected Macro(Parcel in) {
        this.mType = in.readString();
        this.mData = in.readString();
    }

    abstract public void parseData(String data);

    abstract public void performClick(Context context, String conId, String uId);

    public interface Type {
        String BROADCAST = "BroadCast";
        String DETAIL = "Detail";
        String PROPCOMMAND = "PropCommand";
        String REDIRECT = "Redirect";
        String THIRDAPIGET = "ThirdApiGet";
        String LIVESTREAM = "LiveStream";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mData);
    }
}
