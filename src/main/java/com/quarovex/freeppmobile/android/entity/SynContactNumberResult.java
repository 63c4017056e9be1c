/*
 * Holds one entry of the server's reply to a contact upload: a phone number with its FreePPID,
 * profile version, device type and capability. Equality and hashing depend on the number alone, so
 * entries with the same number count as one in sets and maps.
 */
package com.quarovex.freeppmobile.android.entity;

/**
 * 上传通讯录时，服务器返回的结果(手机号、FreePPID、信息版本号等)
 */
public class SynContactNumberResult
{
    /**
     * 手机号
     */
    public String number;
    /**
     * FreePPID
     */
    public String freePPID;
    /**
     * 信息版本号
     */
    public int    profileVersion;
    /**
     * 设备类型
     */
    public int deviceType = -1;
    /**
     * 能力值
     */
    public int capability = -1;
    
    /**
     * number must be non-null before this is called. Two results with the same number hash alike
     * and are equal, whatever their other fields.
     */
    public int hashCode()
    {
        return number.hashCode();
    }
    
    public String toString()
    {
        return "(number:" + number + ", freepp:" + freePPID + ", profileVer:" + profileVersion + ", devicetype:" + deviceType + ", capability:" + capability +")";
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean isequal = false;
        if (o != null && o instanceof SynContactNumberResult)
        {
            SynContactNumberResult num = (SynContactNumberResult) o;
            isequal = number.equals(num.number); 
        }
        return isequal;
    }
}
