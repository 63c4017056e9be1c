/*
 * Pairs a contact number with its profile and photo version counters, both of which start at 0.
 */
package com.elvefen.faces.android.entity;

public class VcardVersion {
    
    private String mNumber;
    
    private int mProfileVer = 0;
    
    /**
     * The constructor does not set this, so it stays 0 until setPhotoVer is called.
     */
    private int mPhotoVer = 0;

    public VcardVersion(String number, int profileVer) {
        mNumber = number;
        mProfileVer = profileVer;
    }
    
    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

    public int getProfileVer() {
        return mProfileVer;
    }

    public void setProfileVer(int mProfileVer) {
        this.mProfileVer = mProfileVer;
    }

    public int getPhotoVer() {
        return mPhotoVer;
    }

    public void setPhotoVer(int mPhotoVer) {
        this.mPhotoVer = mPhotoVer;
    }
    

}
