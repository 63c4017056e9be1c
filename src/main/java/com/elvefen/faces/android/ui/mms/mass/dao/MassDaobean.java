/*
 * An entity for one stored record, with a Long id and nine text fields. MassDaobeanDao maps each
 * field to a column of the MASS_DAOBEAN table and builds instances with the full constructor when
 * reading rows.
 */
package com.elvefen.faces.android.ui.mms.mass.dao;

public class MassDaobean {


    //1购物车里面选择的分组  2贺卡里面选择的分组

    public static final int TYPE_CART = 1;
    public static final int TYPE_LOVE = 2;


    /**
     * Stays null until the bean is inserted. MassDaobeanDao.updateKeyAfterInsert then sets it to
     * the new row id, and the DAO uses it as the key for update and delete.
     */
    private Long id;
    private String masstype;
    private String masstext;
    private String masspath;
    private String masstime;

    private String idList;
    private String time;
    private String state;
    private String scheduleTime;
    private String broadId;

    /**
     * The argument order matches the column order that MassDaobeanDao.readEntity passes, so
     * reordering these parameters would put values into the wrong fields.
     */
    public MassDaobean(Long id, String masstype, String masstext, String masspath, String masstime,
            String idList, String time, String state, String scheduleTime, String broadId) {
        this.id = id;
        this.masstype = masstype;
        this.masstext = masstext;
        this.masspath = masspath;
        this.masstime = masstime;
        this.idList = idList;
        this.time = time;
        this.state = state;
        this.scheduleTime = scheduleTime;
        this.broadId = broadId;
    }

    /**
     * Creates an empty bean whose fields are filled by setters. Its id stays null, so it is stored
     * as a new row.
     */
    public MassDaobean() {
    }

    public String getMasstype() {
        return masstype;
    }

    public void setMasstype(String masstype) {
        this.masstype = masstype;
    }

    public String getMasstext() {
        return masstext;
    }

    public void setMasstext(String masstext) {
        this.masstext = masstext;
    }

    public String getMasspath() {
        return masspath;
    }

    public void setMasspath(String masspath) {
        this.masspath = masspath;
    }

    public String getMasstime() {
        return masstime;
    }

    public void setMasstime(String masstime) {
        this.masstime = masstime;
    }

    public String getIdList() {
        return idList;
    }

    public void setIdList(String idList) {
        this.idList = idList;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTime() {
        return this.time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getScheduleTime() {
        return this.scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getBroadId() {
        return this.broadId;
    }

    public void setBroadId(String broadId) {
        this.broadId = broadId;
    }


}
