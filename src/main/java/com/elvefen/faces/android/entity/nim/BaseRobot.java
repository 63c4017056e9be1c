/*
 * Abstract Parcelable model of a robot: eight string fields, a list of components and a menu
 * action. The two short constructors start with an empty list and a SimpleMenuAction built from an
 * empty string, while the full constructor and the setters store whatever references they are
 * given. writeToParcel and the Parcel constructor move the fields in one fixed order. The class
 * declares no CREATOR, and its constructors are package-private, so only code in this package,
 * such as subclasses, can call them.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvefen.faces.android.entity.component.BaseComponents;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.entity.nim.menu.SimpleMenuAction;

import java.util.ArrayList;
import java.util.List;

/**
 * robot model
 */
public abstract class BaseRobot implements Parcelable {

    private String mRid;
    private String mType;
    private String mNick;
    private String mName;
    private String mAvatar;
    private String mAvatarVer;
    private String mCover;
    private String mPid;

    /**
     * Held by reference: the getter returns and the setter stores the caller's list without
     * copying it.
     */
    private List<BaseComponents> mBaseComponentsList;

    private MenuAction mMenuAction;

    /**
     * Robots built this way get a non-null empty component list and menu action, so callers can
     * use them without null checks.
     */
    BaseRobot() {
        this.mBaseComponentsList = new ArrayList<BaseComponents>();
        this.mMenuAction = new SimpleMenuAction("");
    }

    BaseRobot(String rid) {
        this.mBaseComponentsList = new ArrayList<BaseComponents>();
        this.mMenuAction = new SimpleMenuAction("");
        mRid = rid;
    }

    /**
     * Stores the given list and menu action as they are, so a null passed here stays null.
     */
    BaseRobot(String rid, String type, String nick, String name, String avatar, String avatarVer, String cover, String pid, List<BaseComponents> baseComponentsList, MenuAction menuAction) {
        this.mRid = rid;
        this.mType = type;
        this.mNick = nick;
        this.mName = name;
        this.mAvatar = avatar;
        this.mAvatarVer = avatarVer;
        this.mCover = cover;
        this.mPid = pid;
        this.mBaseComponentsList = baseComponentsList;
        this.mMenuAction = menuAction;
    }

    /**
     * Reads in the order writeToParcel writes: eight strings, then the list using the
     * BaseComponents class loader, then the menu action using the MenuAction class loader. A
     * change of order on one side breaks every later read.
     */
    BaseRobot(Parcel in) {
        this.mRid = in.readString();
        this.mType = in.readString();
        this.mNick = in.readString();
        this.mName = in.readString();
        this.mAvatar = in.readString();
        this.mAvatarVer = in.readString();
        this.mCover = in.readString();
        this.mPid = in.readString();
        this.mBaseComponentsList = in.readArrayList(BaseComponents.class.getClassLoader());
        this.mMenuAction = in.readParcelable(MenuAction.class.getClassLoader());
    }

    public String getRid() {
        return mRid;
    }

    public void setRid(String rid) {
        this.mRid = rid;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String nick) {
        this.mNick = nick;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public String getAvatarVer() {
        return mAvatarVer;
    }

    public void setAvatarVer(String avatarVer) {
        this.mAvatarVer = avatarVer;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }

    public String getPid() {
        return mPid;
    }

    public void setPid(String pid) {
        this.mPid = pid;
    }

    public List<BaseComponents> getBaseComponentsList() {
        return mBaseComponentsList;
    }

    public void setBaseComponentsList(List<BaseComponents> baseComponentsList) {
        this.mBaseComponentsList = baseComponentsList;
    }

    public MenuAction getMenuAction() {
        return mMenuAction;
    }

    public void setMenuAction(MenuAction menuAction) {
        this.mMenuAction = menuAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mRid);
        dest.writeString(this.mType);
        dest.writeString(this.mNick);
        dest.writeString(this.mName);
        dest.writeString(this.mAvatar);
        dest.writeString(this.mAvatarVer);
        dest.writeString(this.mCover);
        dest.writeString(this.mPid);
        // writeList writes each element as a typed value, so every component must be a type Parcel
        // can write; the reader gets the list back as a new ArrayList.
        dest.writeList(this.mBaseComponentsList);
        dest.writeParcelable(this.mMenuAction, flags);
    }
}
