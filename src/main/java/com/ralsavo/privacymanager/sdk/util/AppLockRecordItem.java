/*
 * Value object for one logged record of a package, with an optional picture name and a time in
 * epoch milliseconds, as built by SDKManager.dumpAppLockRecord.
 */
package com.ralsavo.privacymanager.sdk.util;

import com.ralsavo.utility.Util;

public class AppLockRecordItem {

    private int                 id;
    private String              packageName;
    private String              pictureName;
    /**
     * Epoch milliseconds; a value of 0 makes getTime return null.
     */
    private long                time;

    public AppLockRecordItem (int id, String packageName, String pictureName, long time) {
        this.id = id;
        this.packageName = packageName;
        this.pictureName = pictureName;
        this.time = time;
    }

    public int getID () {
        return this.id;
    }

    public String getPackageName () {
        return this.packageName;
    }

    public String getPictureName () {
        return this.pictureName;
    }

    public String getTime () {
        // The zero check comes first, so Util.getTimeStamp is called only for a real time.
        return (this.time == 0) ? null : Util.getTimeStamp(this.time);
    }

    @Override
    public String toString () {
        // A null picture name or time prints as the word NULL.
        return String.format("id = %d, packageName = %s, pictureName = %s, time = %s ", this.id, this.packageName,
            (this.pictureName == null) ? "NULL" : this.pictureName, (this.getTime() == null) ? "NULL" : this.getTime());
    }
}
