/*
 * Thin concrete subclass of BaseDevice: its constructors pass straight to the parent,
 * getFriendType reports none, and CREATOR rebuilds it from a Parcel so it keeps its own type after
 * being passed.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device entity that adds nothing to {@link BaseDevice}; every device row and device binding is
 * built as one.
 */
public class ZmerDevice extends BaseDevice
{
    /**
     * Leaves every field to BaseDevice's no-argument constructor.
     */
    public ZmerDevice()
    {
        super();
    }

    public ZmerDevice(String did, String group, String model, String id, String alias)
    {
        super(did, group, model, id, alias);
    }

    /**
     * A device is not a friend, so it has no friend type.
     */
    @Override
    public String getFriendType()
    {
        return null;
    }

    /**
     * Private, so Parcel reads go only through CREATOR.
     */
    private ZmerDevice(Parcel in)
    {
        super(in);
    }

    /**
     * CREATOR makes the object type ZmerDevice when it is read back.
     */
    public static final Parcelable.Creator<ZmerDevice> CREATOR = new Parcelable.Creator<ZmerDevice>()
    {
        public ZmerDevice createFromParcel(Parcel source)
        {
            return new ZmerDevice(source);
        }

        public ZmerDevice[] newArray(int size)
        {
            return new ZmerDevice[size];
        }
    };
}
