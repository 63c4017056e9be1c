/*
 * Result holder for one SSO action: type and action are fixed at construction, while the open ID,
 * token and expiry are filled in by setters.
 */
package com.quarovex.singlesignon;

/**
 * What an SSO provider hands back for one action: the open ID, the token and its expiry time (ms).
 */
public class SSOData {

    private final String mType;

    private final String mAction;

    private String mOpenId;

    private String mToken;

    /**
     * Zero until the provider sets it.
     */
    private long mExpireTime;

    public SSOData(String type, String action) {
        mType = type;
        mAction = action;
    }

    public String getType() {
        return mType;
    }

    public String getAction() {
        return mAction;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long expireTime) {
        mExpireTime = expireTime;
    }
}
