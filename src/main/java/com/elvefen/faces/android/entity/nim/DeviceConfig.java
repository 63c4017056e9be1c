/*
 * Carries one device's name and two toggle settings as strings and moves them through Android
 * Parcels. The Parcel constructor reads name, toggle1 and toggle2 in the same order that
 * writeToParcel writes them, and CREATOR calls that constructor to rebuild instances.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceConfig implements Parcelable {

    /**
     * These are the values defined for the toggles, but the setters do not check for them and
     * store any string, null included.
     */
    public static final String STATUS_ON = "on";
    public static final String STATUS_OFF = "off";

    private String mName;
    private String mToggle1;
    private String mToggle2;

    public DeviceConfig() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getToggle1() {
        return mToggle1;
    }

    public void setToggle1(String status) {
        this.mToggle1 = status;
    }

    public String getToggle2() {
        return mToggle2;
    }

    public void setToggle2(String status) {
        this.mToggle2 = status;
    }

    @Override
    public int describeContents() {
        // Use default content.
        return 0;
    }

    /**
     * Reordering these reads without changing writeToParcel to match would put each value in the
     * wrong field.
     */
    protected DeviceConfig(Parcel in) {
        mName = in.readString();
        mToggle1 = in.readString();
        mToggle2 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mName);
        dest.writeString(mToggle1);
        dest.writeString(mToggle2);
    }

    public static final Creator<DeviceConfig> CREATOR = new Creator<DeviceConfig>() {
        @Override
        public DeviceConfig createFromParcel(Parcel in) {
            return new DeviceConfig(in);
        }

        @Override
        public DeviceConfig[] newArray(int size) {
            return new DeviceConfig[size];
        }
    };
}
