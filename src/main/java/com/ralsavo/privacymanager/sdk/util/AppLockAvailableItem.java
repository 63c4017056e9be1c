/*
 * Value object for one allowed-time window of a package, with every field set once in the
 * constructor and only read back through getters. SDKManager.dumpAppLockAvailable builds these
 * from database rows, and queryAppLockAvailable reads startTime and endTime as hour:minute text
 * and week as comma-separated flags.
 */
package com.ralsavo.privacymanager.sdk.util;

public class AppLockAvailableItem {

    private int                 id;
    private String              packageName;
    private String              startTime;
    private String              endTime;
    /**
     * Comma-separated flags indexed by day of week, Sunday first; a "1" in a slot means the window
     * applies on that day.
     */
    private String              week;
    /**
     * False only when the stored enable column was 0.
     */
    private boolean             isEnable;

    public AppLockAvailableItem (int id, String packageName, String startTime, String endTime, String week, boolean isEnable) {
        this.id = id;
        this.packageName = packageName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.week = week;
        this.isEnable = isEnable;
    }

    public int getID () {
        return this.id;
    }

    public String getPackageName () {
        return this.packageName;
    }

    public String getStartTime () {
        return this.startTime;
    }

    public String getEndTime () {
        return this.endTime;
    }

    public String getWeek () {
        return this.week;
    }

    public boolean isEnable () {
        return this.isEnable;
    }

    @Override
    public String toString () {
        return String.format("id = %d, packageName = %s, startTime = %s, endTime = %s, week = %s, isEnable = %s ", this.id,
            this.packageName, this.startTime, this.endTime, this.week, this.isEnable);
    }
}
