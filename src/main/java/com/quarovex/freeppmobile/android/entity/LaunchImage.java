package com.quarovex.freeppmobile.android.entity;

/**
 * Class for launch image entity.
 */
public class LaunchImage {

    /**
     * The id of image
     */
    public int m_id;

    /**
     * The weight of image
     */
    public int m_score;

    /**
     * The url of image
     */
    public String m_imageAddress;

    /**
     * The expire time of image
     */
    public long m_expireTtime;
}
