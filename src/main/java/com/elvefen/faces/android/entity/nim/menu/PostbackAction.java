/*
 * Menu button that keeps an extra text string beside the base fields. MenuAction.build fills that
 * text from the JSON "postback" field, while the value holds the "data" field, and execute only
 * writes a debug log.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.content.Context;
import android.os.Parcel;

import com.elvefen.faces.android.utility.Print;

public class PostbackAction extends MenuAction {
    private String TAG = getClass().getSimpleName();

    protected String mText;

    protected PostbackAction(Parcel in) {
        super(in);
        // Read last, matching writeToParcel, which appends the text after the base fields.
        mText = in.readString();
    }

    public PostbackAction(String type, String label, String value, String text, String image) {
        super(type, label, value, image);
        mText = text;
    }

    /**
     * Typed to PostbackAction rather than MenuAction, unlike the other subclasses.
     */
    public static final Creator<PostbackAction> CREATOR = new Creator<PostbackAction>() {
        @Override
        public PostbackAction createFromParcel(Parcel in) {
            return new PostbackAction(in);
        }

        @Override
        public PostbackAction[] newArray(int size) {
            return new PostbackAction[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mText);
    }

    @Override
    public void execute(Context context, String friendID, String groupID) {
        Print.d(TAG, "execute PostbackAction");
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
