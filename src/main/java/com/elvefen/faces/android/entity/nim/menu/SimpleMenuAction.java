/*
 * Label-only menu button: type, value and image are empty strings, and callers give it behaviour
 * by overriding execute, as the MenuHelper factories do.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.content.Context;
import android.os.Parcel;

/** 不執行任何事情的按鍵 */
public class SimpleMenuAction extends MenuAction {
    public SimpleMenuAction(String name) {
        super("", name, "", "");
    }

    protected SimpleMenuAction(Parcel in) {
        super(in);
    }

    public static final Creator<MenuAction> CREATOR = new Creator<MenuAction>() {
        @Override
        public MenuAction createFromParcel(Parcel in) {
            return new SimpleMenuAction(in);
        }

        @Override
        public MenuAction[] newArray(int size) {
            return new SimpleMenuAction[size];
        }
    };

    @Override
    public void execute(Context context, String friendID, String groupID) {
    }
}
