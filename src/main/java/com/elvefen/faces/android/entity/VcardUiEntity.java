/*
 * A display-side view of a contact. build fills it from a database row by named columns,
 * getDisplayName picks the first non-empty of several name sources, and getSex reports "unknown"
 * when no sex is stored. build never sets the photo flag or the system contact name, so they stay
 * false and null until their setters run.
 */
package com.elvefen.faces.android.entity;

import android.database.Cursor;
import android.text.TextUtils;

public class VcardUiEntity {
    public static final String SEX_UNKNOWN = "unknown";

    public static final String SEX_MALE = "male";

    public static final String SEX_FEMALE = "female";

    private String mNumber;

    private String mNickname;

    private boolean isHavePhoto = false;

    private Device mDevice;

    private String m_freePPId;

    private String m_userName;

    private String m_sysContactName;

    private String m_sex;

    public VcardUiEntity(String number, String nickName) {
        mNumber = number;
        mNickname = nickName;

    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public boolean isHavePhoto() {
        return isHavePhoto;
    }

    public void setHavePhoto(boolean isHavePhoto) {
        this.isHavePhoto = isHavePhoto;
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device mDevice) {
        this.mDevice = mDevice;
    }

    public String getFreePPId() {
        return m_freePPId;
    }

    public void setFreePPId(String freePPId) {
        m_freePPId = freePPId;
    }

    public String getUserName() {
        return m_userName;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    public String getSysContactName() {
        return m_sysContactName;
    }

    public void setSysContactName(String sysContactName) {
        m_sysContactName = sysContactName;
    }

    /**
     * Null and empty both map to SEX_UNKNOWN, so this getter never returns null.
     */
    public String getSex() {
        if (TextUtils.isEmpty(m_sex)) {
            return SEX_UNKNOWN;
        }
        return m_sex;
    }

    public void setSex(String sex) {
        m_sex = sex;
    }

    /**
     * The order of preference is system contact name, nickname, user name, number, then account
     * id. With no contact name, an empty nickname and user name "u1", the result is "u1". The
     * account id is returned as the last resort even when it is empty or null.
     */
    public String getDisplayName() {
        String name = getSysContactName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        name = getNickname();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        name = getUserName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        name = getNumber();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        return getFreePPId();
    }
    
    /**
     * Reads only the cursor's current row, so the caller must move the cursor to the row first;
     * this method neither moves nor closes it.
     */
    public static VcardUiEntity build(Cursor cursor) {
        int indexNumber = cursor.getColumnIndex("number");
        int indexNickName = cursor.getColumnIndex("nickname");
        int indexDeviceType = cursor.getColumnIndex("devices_type");
        int indexCapability = cursor.getColumnIndex("capability");
        int indexFreePPid = cursor.getColumnIndex("freeppid");
        int indexUserName = cursor.getColumnIndex("user_name");
        int indexSex = cursor.getColumnIndex("sex");

        String number = cursor.getString(indexNumber);
        String nickName = cursor.getString(indexNickName);
        int deviceType = cursor.getInt(indexDeviceType);
        VcardUiEntity entity = new VcardUiEntity(number, nickName);
        // A device type above -1 builds the Device from the row's type and capability. Otherwise a
        // Device with capability -1 and DeviceType.UNKNOWN is attached, so every built entity has
        // a non-null Device.
        if (deviceType > -1) {
            Device device = new Device();
            device.setCapability(new DeviceCapability(cursor.getInt(indexCapability)));
            device.setDeviceType(DeviceType.getType(deviceType));
            entity.setDevice(device);
        } else {
            Device device = new Device();
            device.setCapability(new DeviceCapability(-1));
            device.setDeviceType(DeviceType.UNKNOWN);
            entity.setDevice(device);
        }
        entity.setFreePPId(cursor.getString(indexFreePPid));
        entity.setSex(cursor.getString(indexSex));
        entity.setUserName(cursor.getString(indexUserName));

        return entity;
    }
}
