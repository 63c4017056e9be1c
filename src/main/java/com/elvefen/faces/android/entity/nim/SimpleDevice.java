/*
 * Wraps one robot in the device type. The constructor puts the robot in the inherited robot list
 * and getFriendType reports none. The Parcel constructor with CREATOR lets the object be passed
 * between components and come back as a SimpleDevice.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device made around a single robot, for the older device chat screens that reach a robot through
 * the device interface. The robot is the device's main robot.
 */
public class SimpleDevice extends BaseDevice
{
    public SimpleDevice(BaseRobot robot)
    {
        super();
        // A null robot leaves the list empty rather than holding null.
        if (robot != null)
        {
            getRobotList().add(robot);
        }
    }

    /**
     * A device is not a friend, so it has no friend type.
     */
    @Override
    public String getFriendType()
    {
        return null;
    }

    private SimpleDevice(Parcel in)
    {
        super(in);
    }

    public static final Parcelable.Creator<SimpleDevice> CREATOR = new Parcelable.Creator<SimpleDevice>()
    {
        public SimpleDevice createFromParcel(Parcel source)
        {
            return new SimpleDevice(source);
        }

        public SimpleDevice[] newArray(int size)
        {
            return new SimpleDevice[size];
        }
    };
}
