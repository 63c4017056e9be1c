// Stand-in for the Facebook SDK's AccessToken (not served): the stand-in LoginManager never makes one.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final Date expires;

    AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }
}
