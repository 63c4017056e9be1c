/*
 * Pairs a group robot id with a MenuAction whose list of child actions holds the group's quick
 * commands, parsed from JSON by build. Both public constructors start with a SimpleMenuAction
 * created from an empty string, and build appends each parsed command to that action's list. The
 * parcel carries the id and then the action as a Parcelable.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.entity.nim.menu.SimpleMenuAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群快捷提醒
 */
public class GroupShortcut implements Parcelable {
    public static final Parcelable.Creator<GroupShortcut> CREATOR = new Parcelable.Creator<GroupShortcut>() {
        @Override
        public GroupShortcut createFromParcel(Parcel source) {
            return new GroupShortcut(source);
        }

        @Override
        public GroupShortcut[] newArray(int size) {
            return new GroupShortcut[size];
        }
    };
    //群机器人ID
    private String mAgid;
    //群快捷动作对象
    private MenuAction mMenuAction;

    public GroupShortcut() {
        this.mMenuAction = new SimpleMenuAction("");
    }

    public GroupShortcut(String agid) {
        this.mAgid = agid;
        this.mMenuAction = new SimpleMenuAction("");
    }

    protected GroupShortcut(Parcel in) {
        this.mAgid = in.readString();
        // Restores whichever MenuAction class was written, using MenuAction's class loader. It
        // reads after the id, matching the order in writeToParcel.
        this.mMenuAction = in.readParcelable(MenuAction.class.getClassLoader());
    }

    public String getAgid() {
        return mAgid;
    }

    public void setAgid(String AgId) {
        this.mAgid = AgId;
    }

    public MenuAction getMenuAction() {
        return mMenuAction;
    }

    public void setMenuAction(MenuAction mMenuAction) {
        this.mMenuAction = mMenuAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mAgid);
        dest.writeParcelable(this.mMenuAction, flags);
    }

    public static GroupShortcut build(JSONObject jsonObject) {
        final GroupShortcut groupShortcut = new GroupShortcut();

        // optString gives an empty string when agid is missing.
        groupShortcut.setAgid(jsonObject.optString("agid"));

        // When "quickcmd" is absent or not an array this is null and the loop is
        // skipped.
        final JSONArray jsonArray = jsonObject.optJSONArray("quickcmd");
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            // An element that raises JSONException is skipped after its stack trace prints. The
            // remaining commands are still added to the list of the action created in the
            // constructor.
            try {
                MenuAction menuAction = MenuAction.build(jsonArray.getJSONObject(i));
                groupShortcut.getMenuAction().getMenuActionList().add(menuAction);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return groupShortcut;
    }
}
