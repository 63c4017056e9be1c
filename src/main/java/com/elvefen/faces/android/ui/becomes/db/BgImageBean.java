/*
 * Plain entity with an id, a conversation id and a path, filled and read by BgImageBeanDao.
 */
package com.elvefen.faces.android.ui.becomes.db;

/**
 * Chat background chosen for one conversation, stored in table BG_IMAGE_BEAN by BgImageBeanDao:
 * the conversation id and the path of the image file.
 */
public class BgImageBean {

    /** Null before the first insert; after the insert it holds the SQLite row id. */
    private Long id;
    private String bg_image_conv_id;
    private String path;

    /**
     * Used by BgImageBeanDao.readEntity to build a bean from a row, with arguments in column
     * order: id, conversation id, path.
     */
    public BgImageBean(Long id, String bg_image_conv_id, String path) {
        this.id = id;
        this.bg_image_conv_id = bg_image_conv_id;
        this.path = path;
    }

    /**
     * Leaves every field null, so a bean built this way gets a new row id on insert.
     */
    public BgImageBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBg_image_conv_id() {
        return bg_image_conv_id;
    }

    public void setBg_image_conv_id(String bg_image_conv_id) {
        this.bg_image_conv_id = bg_image_conv_id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
