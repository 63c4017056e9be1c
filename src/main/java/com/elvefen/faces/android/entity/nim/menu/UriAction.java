/*
 * Menu button whose value is the URI taken from the JSON "uri" field. Execute hands that URI and
 * the button label to the JSC manager's URL request, and the class adds no fields to the Parcel.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.content.Context;
import android.os.Parcel;

import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.utility.Print;

/**
 * JSC的按鍵 
 * 經由網路請求取得JSC連結的內容
 */
public class UriAction extends MenuAction {
    private String TAG = getClass().getSimpleName();

    protected UriAction(Parcel in) {
        super(in);
    }

    public UriAction(String type, String label, String value, String image) {
        super(type, label, value, image);
    }

    public static final Creator<MenuAction> CREATOR = new Creator<MenuAction>() {
        @Override
        public MenuAction createFromParcel(Parcel in) {
            return new UriAction(in);
        }

        @Override
        public MenuAction[] newArray(int size) {
            return new UriAction[size];
        }
    };

    @Override
    public void execute(Context context, String friendID, String groupID) {
        Print.d(TAG, "execute UriAction");
        // Both arguments are passed as stored; nothing here checks for an empty URI.
        JscManager.getInstance().requestGetUrl(mValue, mLabel);
    }
}
