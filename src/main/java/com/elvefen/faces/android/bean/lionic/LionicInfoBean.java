package com.elvefen.faces.android.bean.lionic;

/**
 * The URL filter licence info answered by the Lionic query: its expiry date in epoch seconds.
 */
public class LionicInfoBean {
    private String expiry_date;

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }
}
