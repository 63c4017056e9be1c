/*
 * Abstract IItem for a device with a did, group, model, id, alias, a DeviceConfig and a list of
 * robots. The first robot is the main robot, and the key, item id, name and avatar accessors read
 * from it, with fallbacks when the list is empty or null. Parceling writes and reads the fields in
 * one fixed order. Equality uses the did when this device has one, else the main robots' rids,
 * which is why hashCode falls back to the class alone. Sorting puts devices without a did first,
 * then orders by the first character of a sort key made from the main robot's name or the model.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseDevice implements IItem {
    private String mDid;
    private String mGroup;
    private String mModel;
    private String mId;
    private String mAlias;
    private DeviceConfig mDeviceConfig;
    /**
     * The first entry is the main robot. The getter returns this list itself, not a copy.
     */
    private List<BaseRobot> mRobotList;

    /**
     * Cached sort key; an empty value means it has not been generated yet.
     */
    private String sortKey = "";

    /**
     * Package-private constructors, so only classes in this package can create subclasses of a
     * device.
     */
    BaseDevice() {
        mDeviceConfig = new DeviceConfig();
        mRobotList = new ArrayList<>();
    }

    /**
     * Reads in the same order writeToParcel writes; changing one side means changing the other.
     */
    BaseDevice(Parcel in) {
        mDid = in.readString();
        mGroup = in.readString();
        mModel = in.readString();
        mId = in.readString();
        mAlias = in.readString();
        mDeviceConfig = in.readParcelable(DeviceConfig.class.getClassLoader());
        // readList fills an existing list
        mRobotList = new ArrayList<>();
        in.readList(mRobotList, BaseRobot.class.getClassLoader());
    }

    /**
     * Config and robot list start empty, never null, so getMainRobot works at once.
     */
    BaseDevice(String did, String group, String model, String id, String alias) {
        this.mDid = did;
        this.mGroup = group;
        this.mModel = model;
        this.mId = id;
        this.mAlias = alias;
        this.mDeviceConfig = new DeviceConfig();
        this.mRobotList = new ArrayList<>();
    }

    public String getDid() {
        return mDid;
    }

    public void setDid(String mDid) {
        this.mDid = mDid;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String mGroup) {
        this.mGroup = mGroup;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String mAlias) {
        this.mAlias = mAlias;
    }

    public DeviceConfig getDeviceConfig() {
        return mDeviceConfig;
    }

    public void setDeviceConfig(DeviceConfig mDeviceConfig) {
        this.mDeviceConfig = mDeviceConfig;
    }

    public List<BaseRobot> getRobotList() {
        // Changes to the returned list change this device's robots.
        return mRobotList;
    }

    public void setRobotList(List<BaseRobot> mRobotList) {
        // Null is accepted; getMainRobot and getRobot check for it.
        this.mRobotList = mRobotList;
    }

    public BaseRobot getMainRobot() {
        if (getRobotList() != null && !getRobotList().isEmpty()) {
            return getRobotList().get(0);
        }
        return null;
    }

    public BaseRobot getRobot(int index) {
        // Returns null for a null or empty list and for an index at or past the list size.
        if (getRobotList() != null && !getRobotList().isEmpty()
                && index < getRobotList().size()) {
            return getRobotList().get(index);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDid);
        dest.writeString(mGroup);
        dest.writeString(mModel);
        dest.writeString(mId);
        dest.writeString(mAlias);
        dest.writeParcelable(mDeviceConfig, flags);
        // The robots go in as a plain list and are read back with readList using BaseRobot's class
        // loader.
        dest.writeList(mRobotList);
    }

    @Override
    public String getKey() {
        // Returns an empty key when the device has no robots.
        BaseRobot baseRobot = getMainRobot();
        String key = baseRobot == null ? "" : baseRobot.getName();
        return key;
    }

    @Override
    public String getItemId() {
        // Prefers the main robot's rid and falls back to the did only when there are no robots.
        String name = mDid;
        BaseRobot baseRobot = getMainRobot();
        if (baseRobot != null) {
            name = baseRobot.getRid();
        }
        return name;
    }

    @Override
    public String getItemName() {
        // Without robots the name, avatar URL and avatar version all come back as empty strings.
        String name = "";
        BaseRobot baseRobot = getMainRobot();
        if (baseRobot != null) {
            name = baseRobot.getName();
        }
        return name;
    }

    @Override
    public String getItemAvatarUrl() {
        String name = "";
        BaseRobot baseRobot = getMainRobot();
        if (baseRobot != null) {
            name = baseRobot.getAvatar();
        }
        return name;
    }

    @Override
    public String getItemAvatarVer() {
        String name = "";
        BaseRobot baseRobot = getMainRobot();
        if (baseRobot != null) {
            name = baseRobot.getAvatarVer();
        }
        return name;
    }


    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so devices of two different subclasses never compare
        // equal.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }

        BaseDevice baseDevice = (BaseDevice) obj;
        // When this device has a did, only the dids decide; an other device with no did gives
        // false.
        if (!TextUtils.isEmpty(mDid)) {
            return TextUtils.equals(mDid, baseDevice.getDid());
        }

        // Otherwise both devices need a main robot and matching rids; in every other case the
        // result is false.
        BaseRobot baseRobot = getMainRobot();
        BaseRobot baseRobotTarget = baseDevice.getMainRobot();
        if (baseRobot != null && baseRobotTarget != null) {
            return TextUtils.equals(baseRobot.getRid(), baseRobotTarget.getRid());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // equals may match a device with a did against one without, by robot rid, so only the
        // class is shared by every pair of equal devices.
        return getClass().hashCode();
    }

    @Override
    public void generateSortKey() {
        // Built once, from the main robot's name or the model when there are no robots; a later
        // rename does not refresh it.
        if (sortKey == null || TextUtils.isEmpty(sortKey)) {
            String name;
            if (getMainRobot() == null)
                name = mModel;
            else
                name = getMainRobot().getName();
            String value = ContactSortUtil.generationSortKey(name);
            sortKey = value.toUpperCase(Locale.US);
        }
    }

    @Override
    public String getSortKey(SortKeyType sortKeyType) {
        String key = sortKey;
        if (TextUtils.isEmpty(key)) {
            generateSortKey();
            key = sortKey;
        }
        switch (sortKeyType) {
            // Upper-cased first character when it is a letter, else "#". For example, "ROBOT"
            // gives "R".
            case HEAD_CHAT:
                if (TextUtils.isEmpty(key)) {
                    key = String.valueOf('#');
                } else {
                    char ch = Character.toUpperCase(sortKey.charAt(0));
                    key = Character.isLetter(ch) ? String.valueOf(ch) : String.valueOf('#');
                }
                break;
            // Unlike HEAD_CHAT, this case walks the characters of mDid, not a name. An empty did
            // gives "", and a key as long as the did is returned whole.
            case ALL_HEAD_CHAT:
                StringBuilder headChatBuilder = new StringBuilder();
                if (key == null || TextUtils.isEmpty(mDid)) {
                    key = headChatBuilder.toString();
                } else {
                    if (key.length() == mDid.length()) {
                        key = sortKey;
                    } else {
                        if (sortKey.contains(" ")) {
                            key = key.replaceAll(" ", "");
                        }
                        try {
                            int temp = 0;
                            char headChatChar;
                            String tempStr = key;
                            // Same matching as in AgentProfile: for each did character found in
                            // the remaining key, appends the skipped prefix's first character or
                            // the character itself. A character that is not found leaves the
                            // remainder unchanged.
                            for (int i = 0; i < mDid.length(); ++i) {
                                headChatChar = mDid.charAt(i);
                                temp = tempStr.indexOf(headChatChar);
                                if (temp != -1) {
                                    String stra = tempStr.substring(0, temp);
                                    if (stra.length() > 0) {
                                        headChatBuilder.append(stra.charAt(0));
                                    } else {
                                        headChatBuilder.append(headChatChar);
                                    }
                                }
                                if (temp < tempStr.length()) {
                                    tempStr = tempStr.substring(temp + 1, tempStr.length());
                                }
                            }
                        } catch (Exception e) {
                            Print.w(getClass().getSimpleName(), " getSortKey ", e);
                        }
                        key = headChatBuilder.toString();
                    }
                }
                break;
        }
        return key;
    }

    @Override
    public int compareTo(Sortable another) {
        // Did presence decides first: a device without a did sorts before one with a did, whatever
        // the keys are.
        if (another instanceof BaseDevice) {
            String did = ((BaseDevice) another).getDid();

            if (!(TextUtils.isEmpty(mDid))) {
                if (TextUtils.isEmpty(did))
                    return 1;
            } else if (!(TextUtils.isEmpty(did)))
                return -1;
        }
        String keyA = getSortKey(SortKeyType.RAW);
        String keyB = another.getSortKey(SortKeyType.RAW);
        // An empty key sorts before a non-empty one.
        if (TextUtils.isEmpty(keyA) != TextUtils.isEmpty(keyB)) {
            return TextUtils.isEmpty(keyA) ? -1 : 1;
        }
        if (TextUtils.isEmpty(keyA) || TextUtils.isEmpty(keyB)) {
            return 0;
        }
        // Compares only the first characters, by char code. "APPLE" and "AXE" compare as 0, and
        // "B…" against "A…" is positive.
        return (keyA.substring(0, 1)).compareTo(keyB.substring(0, 1));
    }
}
