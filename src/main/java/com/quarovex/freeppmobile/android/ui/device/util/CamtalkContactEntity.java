/*
 * Holds one contact's fields as strings with non-null defaults, so unset fields print without
 * nulls; equality and hashing depend on the freepp value alone.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

public class CamtalkContactEntity {
    public String id = "";
    public String freepp = "";
    public String mobile = "";
    public String markname = "";
    public String device_type = "1";
    public String capability = "102407";
    public String sync = "0";

    public CamtalkContactEntity() {
    }

    public String getDisplayName() {
        return markname;
    }

    public String getDisplayNumber() {
        return mobile;
    }

    public String getFreepp() {
        return freepp;
    }

    public String getID() {
        return id;
    }

    public String getDeviceType() {
        return device_type;
    }

    public String getCapability() {
        return capability;
    }

    public String getSync() {
        return sync;
    }

    /**
     * Prints one field per line, in the same order as the contact table's columns.
     */
    @Override
    public String toString() {
        return "id: " + id + "\nfreepp: " + freepp + "\nmobile: " + mobile + "\nmarkname: " + markname
                + "\ndevice_type: " + device_type + "\ncapability: " + capability + "\nsync: " + sync;
    }

    /**
     * Only freepp feeds the hash, matching equals; a null freepp gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((freepp == null) ? 0 : freepp.hashCode());
        return result;
    }

    /**
     * Two contacts with the same freepp are equal even when id, mobile or other fields differ, so
     * a HashSet keeps just one; getClass means a subclass instance is never equal to this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CamtalkContactEntity other = (CamtalkContactEntity) obj;
        if (freepp == null) {
            if (other.freepp != null)
                return false;
        } else if (!freepp.equals(other.freepp))
            return false;
        return true;
    }
}
