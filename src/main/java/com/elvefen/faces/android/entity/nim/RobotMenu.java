/*
 * Describes a robot menu entry with a type, an optional title and a root MenuAction whose child
 * list holds the entry's actions. build parses one JSON menu element into this shape. The Parcel
 * constructor and writeToParcel move it between components in a fixed three-value order.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.entity.nim.menu.SimpleMenuAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobotMenu implements Parcelable {
    private String mType;
    private String mTitle;
    private MenuAction mMenuAction;
    public String getType() {
        return mType;
    }
    public void setType(String type) {
        mType = type;
    }
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    /**
     * Every menu starts with a SimpleMenuAction root, so build can append parsed actions to its
     * list without a null check.
     */
    public RobotMenu() {
        mMenuAction = new SimpleMenuAction("");
    }
    public MenuAction getMenuAction() {
        return mMenuAction;
    }
    public void setMenuAction(MenuAction menuAction) {
        mMenuAction = menuAction;
    }
    /**
     * Reads type, title, then the action, matching writeToParcel. MenuAction's class loader is
     * needed to recreate the nested Parcelable.
     */
    protected RobotMenu(Parcel in) {
        mType = in.readString();
        mTitle = in.readString();
        mMenuAction = in.readParcelable(MenuAction.class.getClassLoader());
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mTitle);
        dest.writeParcelable(mMenuAction, flags);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<RobotMenu> CREATOR = new Creator<RobotMenu>() {
        @Override
        public RobotMenu createFromParcel(Parcel in) {
            return new RobotMenu(in);
        }
        @Override
        public RobotMenu[] newArray(int size) {
            return new RobotMenu[size];
        }
    };
    public static RobotMenu build(JSONObject menuElement) {
        RobotMenu robotMenu = new RobotMenu();
        String type = menuElement.optString("type");
        String title = menuElement.optString("title");
        robotMenu.setType(type);
        // optString returns an empty string for a missing key. The title is set only when
        // non-empty, so otherwise it stays null, while the type may be stored as empty.
        if (!TextUtils.isEmpty(title)) {
            robotMenu.setTitle(title);
        }
        JSONArray actions = menuElement.optJSONArray("actions");
        if (actions != null) {
            for(int i = 0; i < actions.length(); i++) {
                // A malformed element is logged and skipped, and the remaining actions are still
                // parsed.
                try {
                    JSONObject actionObject = actions.getJSONObject(i);
                    MenuAction menuAction = MenuAction.build(actionObject);
                    robotMenu.getMenuAction().getMenuActionList().add(menuAction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return robotMenu;
    }
}
