/*
 * Wraps another message together with two strings, only and via, and parcels all three after
 * BaseMessage's own state. The constructor copies via into the wrapped message once; later setVia
 * calls change only the wrapper's field.
 */
package com.elvefen.faces.android.entity.nim;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class MessageOfGroupOnly extends BaseMessage {

	private String mOnly;
    private String mVia;
    private BaseMessage mMessage;
    
    public MessageOfGroupOnly(BaseMessage msg, String only, String via) {
        super();
        mMessage = msg;
        mOnly = only;
        mVia = via;
        // msg must be non-null, since via is pushed into it right away.
        mMessage.setVia(mVia);
    }

    public String getOnly() {
        return mOnly;
    }

    public void setOnly(String only) {
        mOnly = only;
    }

    @Override
    public String getVia() {
        return mVia;
    }

    @Override
    public void setVia(String via) {
        mVia = via;
    }
    
    public BaseMessage getMessage() {
        return mMessage;
    }

    public void setMessage(BaseMessage msg) {
        this.mMessage = msg;
    }

    @Override
    public int getLastMsgIconRes() {
        return 0;
    }

    @Override
    public CharSequence getLastMsgContent(Context context, BaseMessage msg) {
        // Gives no preview text; null is returned rather than an empty string.
        return null;
    }

    /*-------------------------------------------------------- Parcelable ---------------------------------------------------------*/

    protected MessageOfGroupOnly(Parcel in) {
        // This constructor restores the wrapper's own fields after the base fields.
        readFromParcel(in);
        // The read order must mirror writeToParcel: base fields, then only, via and the wrapped
        // message.
        mOnly = in.readString();
        mVia = in.readString();
        mMessage = in.readParcelable(BaseMessage.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mOnly);
        dest.writeString(mVia);
        // Android records the wrapped message's class with it, so a BaseMessage subclass inside
        // comes back as that subclass.
        dest.writeParcelable(mMessage, flags);
    }

    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {
        @Override
        public BaseMessage createFromParcel(Parcel in) {
            return new MessageOfGroupOnly(in);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new MessageOfGroupOnly[size];
        }
    };

}
