/*
 * A plain holder filled by setters; every field starts null or 0 until set.
 */
package com.elvefen.faces.android.entity.moment;

import java.io.Serializable;

/**
 * A remark on a moment (type "Like"), one row of the remark table: which profile (pid) remarked
 * which moment.
 */
public class Remark implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The row id, which stays 0 until a caller sets it.
     */
    private int id;
    private String momentId;
    /**
     * Neither pid nor momentId is checked, so a remark can be built with either one null.
     */
    private String pid;
    /**
     * A free string; nothing here limits it to "Like".
     */
    private String type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
