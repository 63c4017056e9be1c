/*
 * Holds two strings and moves them through an Android Parcel, SSID first and password second.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WiFi setup parameters: SSID and password.
 */
public class WifiParam implements Parcelable
{
    private String mSsid;
    private String mPwd;

    public WifiParam()
    {
        super();
    }

    /**
     * Both values are stored as given; null is allowed and is written to the Parcel as null.
     */
    public WifiParam(String ssid, String pwd)
    {
        mSsid = ssid;
        mPwd = pwd;
    }

    public String getSsid()
    {
        return mSsid;
    }

    public void setSsid(String ssid)
    {
        mSsid = ssid;
    }

    public String getPwd()
    {
        return mPwd;
    }

    public void setPwd(String pwd)
    {
        mPwd = pwd;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The SSID is written before the password, and the Parcel constructor reads them back in
        // the same order.
        dest.writeString(mSsid);
        dest.writeString(mPwd);
    }

    protected WifiParam(Parcel in)
    {
        mSsid = in.readString();
        mPwd = in.readString();
    }

    /**
     * Android uses this to rebuild a WifiParam from a Parcel and to size arrays of them.
     */
    public static final Creator<WifiParam> CREATOR = new Creator<WifiParam>()
    {
        public WifiParam createFromParcel(Parcel source)
        {
            return new WifiParam(source);
        }

        public WifiParam[] newArray(int size)
        {
            return new WifiParam[size];
        }
    };
}
