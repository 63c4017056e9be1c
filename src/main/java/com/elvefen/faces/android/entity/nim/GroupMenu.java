/*
 * Holds a group robot's id and its list of menu entries, built from a JSON object by build and
 * passed between Android components as a Parcelable. The parcel carries the id followed by the
 * list, and the Parcel constructor reads them back in that order.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群机器人菜单
 */
public class GroupMenu implements Parcelable {
    public static final Parcelable.Creator<GroupMenu> CREATOR = new Parcelable.Creator<GroupMenu>() {
        @Override
        public GroupMenu createFromParcel(Parcel source) {
            return new GroupMenu(source);
        }

        @Override
        public GroupMenu[] newArray(int size) {
            return new GroupMenu[size];
        }
    };
    //群机器人id
    private String mAgid;
    //机器人的菜单
    private List<RobotMenu> mRobotMenus = new ArrayList<>();

    public GroupMenu() {
    }

    protected GroupMenu(Parcel in) {
        this.mAgid = in.readString();
        // The list read from the parcel replaces the empty list from the field initializer. Its
        // elements are unparceled with RobotMenu's class loader.
        this.mRobotMenus = in.readArrayList(RobotMenu
                .class.getClassLoader());
    }

    public GroupMenu(String agid) {
        this.mAgid = agid;
    }

    public String getAgid() {
        return mAgid;
    }

    public void setAgid(String mAgid) {
        this.mAgid = mAgid;
    }

    public List<RobotMenu> getRobotMenus() {
        return mRobotMenus;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through getRobotMenus.
     */
    public void setRobotMenus(List<RobotMenu> mRobotMenus) {
        this.mRobotMenus = mRobotMenus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mAgid);
        dest.writeList(this.mRobotMenus);
    }

    public static GroupMenu build(JSONObject jsonObject) {
        final GroupMenu groupMenu = new GroupMenu();

        // optString yields an empty string, not null, when agid is absent.
        groupMenu.setAgid(jsonObject.optString("agid"));
        // When "menu" is absent or not an array this is null and no menus are added.
        final JSONArray jsonArray = jsonObject.optJSONArray("menu");
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            // An element that is not a JSON object is skipped after its stack trace is printed,
            // and parsing goes on. For [{...}, 5, {...}], two menus are added.
            try {
                RobotMenu robotMenu = RobotMenu.build(jsonArray.getJSONObject((i)));
                groupMenu.getRobotMenus().add(robotMenu);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return groupMenu;
    }
}
