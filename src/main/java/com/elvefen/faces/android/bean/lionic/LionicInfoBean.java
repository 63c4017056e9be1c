/*
 * Holds the licence details read for the filter service, with one entry per node in ufn. There are
 * no setters or constructors, so these fields can only be filled by reflection, and a renamed
 * field stops receiving its value.
 */
package com.elvefen.faces.android.bean.lionic;

/**
 * The URL filter service's licence info (Lionic): the device model, serial number and ticket it was
 * issued for, its expiry date in epoch seconds, and the filter nodes to ask (ufn).
 */
public class LionicInfoBean {
    private String model;
    private String ssn;
    private String ticket;
    /**
     * Kept as text, so a caller must parse it before comparing it with the clock.
     */
    private String expiry_date;
    private UfnBean[] ufn;

    public String getModel() {
        return model;
    }

    public String getSsn() {
        return ssn;
    }

    public String getTicket() {
        return ticket;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public UfnBean[] getUfn() {
        return ufn;
    }

    public static class UfnBean {
        private String ufn_node_ip;
        private String ufn_node_port;

        public String getUfn_node_ip() {
            return ufn_node_ip;
        }

        public String getUfn_node_port() {
            return ufn_node_port;
        }
    }
}
