/*
 * Holds one row of RandomCallInfoManage's table: each field maps to the column of the same name,
 * with id stored as _id and dateTime as date_time.
 */
package com.elvefen.faces.android.ui.mms.makefriend.Dao;

/**
 * One person met in a random video call, as the RandomRinging push reports them: profile id,
 * name, country, gender, avatar url and when the call rang. PeopleMetActivity lists them.
 */
public class RandomCallInfoDao {
    /**
     * Boxed so that it can be null until insertCallInfo writes back the new row id, which is -1 if
     * the insert failed.
     */
    private Long id;
    private String pid;
    private String name;
    private String country;
    private String gender;
    private String url;
    /**
     * Text that is stored and read back unchanged; nothing here parses it or orders by it.
     */
    private String dateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
