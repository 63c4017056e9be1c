/*
 * Plain row object for the stored recommendations. The full constructor takes every column in
 * field order, and the no-argument constructor leaves every field null and res3 at 0.
 * RobotListRecyclerViewActivity fills it from an AgentProfile and reads it back with
 * AgentProfile.build.
 */
package com.elvefen.faces.android.ui.recommendfriend.recommend;

/**
 * A recommended agent (robot friend) kept in table RECOMMONDFRIENDBEAN by RecommondfriendbeanDao:
 * its agent id, name, description and large avatar url with its version. res1..res3 are spare
 * columns.
 */
public class Recommondfriendbean {

    /**
     * Null before the first insert; after the insert it holds the SQLite row id.
     */
    private Long id;
    private String description;
    private String name;
    /**
     * Holds the avatar URL when the row is written by RobotListRecyclerViewActivity.storeAgents.
     */
    private String l;
    /**
     * The avatar version stored alongside l.
     */
    private String ver;
    /**
     * The agent's id as the server reports it, distinct from the table row id.
     */
    private String agid;
    private String res1;
    private String res2;
    /**
     * The only numeric column; it is 0 for rows that storeAgents builds.
     */
    private int res3;

    /**
     * The argument order matches the field order, and the activity passes null for id, res1 and
     * res2.
     */
    public Recommondfriendbean(Long id, String description, String name, String l, String ver, String agid,
            String res1, String res2, int res3) {
        this.id = id;
        this.description = description;
        this.name = name;
        this.l = l;
        this.ver = ver;
        this.agid = agid;
        this.res1 = res1;
        this.res2 = res2;
        this.res3 = res3;
    }

    public Recommondfriendbean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getAgid() {
        return agid;
    }

    public void setAgid(String agid) {
        this.agid = agid;
    }

    public String getRes1() {
        return res1;
    }

    public void setRes1(String res1) {
        this.res1 = res1;
    }

    public String getRes2() {
        return res2;
    }

    public void setRes2(String res2) {
        this.res2 = res2;
    }

    public int getRes3() {
        return res3;
    }

    public void setRes3(int res3) {
        this.res3 = res3;
    }
}
