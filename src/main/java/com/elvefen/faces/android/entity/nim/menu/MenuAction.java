/*
 * Base type for chat menu buttons: each holds a type, label, value, image URL and a list of child
 * actions, and subclasses supply execute, which receives the context plus a friend and a group ID.
 * The static build method maps a JSON object's "type" to a concrete subclass and pulls a different
 * JSON key into the value for each type. Parcel reads and writes use the order value, label, type,
 * image, child list, and subclasses append their own fields after calling super.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

abstract public class MenuAction implements Parcelable {
    private String TAG = getClass().getSimpleName();

    protected String mType;
    protected String mLabel;
    protected String mValue;
    protected String mImage;       //存圖片網址
    protected List<MenuAction> mMenuActionList;

    protected MenuAction(Parcel in) {
        mValue = in.readString();
        mLabel = in.readString();
        mType = in.readString();
        mImage = in.readString();
        // Children are read with the MenuAction class loader, so each stored element must be a
        // Parcelable subclass with its own CREATOR.
        mMenuActionList = in.readArrayList(MenuAction.class.getClassLoader());
    }

    public MenuAction(String type, String label, String value, String image) {
        mType = type;
        mLabel = label;
        mValue = value;
        mImage = image;
        mMenuActionList = new ArrayList<>();
    }

    public String getActionType() {
        return mType;
    }

    public void setActionType(String type) {
        mType = type;
    }

    public String getActionLabel() {
        return mLabel;
    }

    public void setActionLabel(String label) {
        mLabel = label;
    }

    public String getActionValue() {
        return mValue;
    }

    public void setActionValue(String value) {
        mValue = value;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public List<MenuAction> getMenuActionList() {
        // Lazily creates an empty list so callers never get null, even after
        // setMenuActionList(null).
        if(mMenuActionList == null)
            mMenuActionList = new ArrayList<MenuAction>();
        return mMenuActionList;
    }

    public void setMenuActionList(List<MenuAction> actionList) {
        mMenuActionList = actionList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mValue);
        dest.writeString(mLabel);
        dest.writeString(mType);
        dest.writeString(mImage);
        // The field order here must match the Parcel constructor exactly; swapping two strings
        // would silently swap their values on restore.
        dest.writeList(mMenuActionList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract void execute(Context context, String friendID, String groupID);

    protected void parseData(JSONObject jsonObject) {}

    public static MenuAction build(JSONObject jsonObj) {
        MenuAction action;
        String type = jsonObj.optString("type");
        String label = jsonObj.optString("label");
        String imageUrl = jsonObj.optString("image");
        // A missing "type" reads as an empty string and falls to the default branch, which throws.
        switch (type) {
            case "Postback":
                String text = jsonObj.optString("postback");
                String data = jsonObj.optString("data");
                // For Postback the "data" field becomes the value and the "postback" field is
                // passed as the extra text.
                action = new PostbackAction(type, label, data, text, imageUrl);
                break;
            case "Message":
                String msg = jsonObj.optString("text");
                action = new MsgAction(type, label, msg, imageUrl);
                break;
            case "Macro":
                String jsonstr = jsonObj.optString("macro");
                action = new MacroAction(type, label, jsonstr, imageUrl);
                break;
            case "Uri":
                String jscUrl = jsonObj.optString("uri");
                action = new UriAction(type, label, jscUrl, imageUrl);
                break;
            default:
                throw new RuntimeException("Unsupported Menu Action");
        }
        return action;
    }
}
