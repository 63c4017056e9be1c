/*
 * Holds one sticker image's id, type, file paths and on-screen view, and getKey exposes the id for
 * indexing. The File constructor derives every field from the file name and package name, creates
 * the package thumbnail folder if needed and asks StickerUtil to write the thumbnail, so it does
 * disk work on the calling thread.
 */
package com.elvefen.faces.android.entity;

import com.elvefen.faces.android.db.dao.Indexable;
import com.elvefen.faces.android.ui.mms.widget.StickerView;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.StickerUtil;

import java.io.File;

public class Sticker implements Indexable {
    public static final String TAG = Sticker.class.getSimpleName();

    public String stickerId;
    public String stickerMime;
    public int stickerStatus;
    public String stickerPath;

    public String pkgName;

    public String thumbnailPath;
    
    /**
     * volatile, so a view assigned on one thread is visible to other threads that read it.
     */
    public volatile StickerView view;

    @Override
    public String toString() {
        return String.format("%s:stickerId=%s, StickerMime=%s, pkgName=%s，stickerPath=%s, stickerStatus=%s",
                TAG, stickerId, stickerMime, pkgName, stickerPath, stickerStatus);
    }

    public Sticker() {
        super();
    }

    public Sticker(String stickerId, String stickerMime) {
        this.stickerId = stickerId;
        this.stickerMime = stickerMime;
    }

    public Sticker(File file, String pkgName) {
        String fileName = file.getName();
        // The split is at the last dot: "smile.PNG" gives id "smile" and ext "png", so the mime
        // becomes "Sticker/png".
        String id = fileName.substring(0, fileName.lastIndexOf("."));
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();

        this.pkgName = pkgName;
        this.stickerPath = file.getAbsolutePath();
        this.stickerId = id;
        this.stickerMime = String.format("Sticker/%s", ext);
        this.stickerStatus = 2;
        // For package "cat" and id "smile" this is THUMBNAIL_PATH + "cat/smile", and the folder is
        // created next so the thumbnail write has somewhere to go.
        this.thumbnailPath = String.format("%s%s/%s", SDCardUtil.THUMBNAIL_PATH, pkgName, stickerId);
        File dir = new File(String.format("%s%s/", SDCardUtil.THUMBNAIL_PATH, pkgName));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        StickerUtil.createThumbnail(file, thumbnailPath);
    }

    /**
     * thumbnail id is same as sticker id
     * 
     * @return
     */
    public String getThumbnailPath() {
        // Rebuilt from the current pkgName and stickerId rather than read from thumbnailPath, so
        // it follows later changes to either field.
        return String.format("%s%s/%s", SDCardUtil.THUMBNAIL_PATH, pkgName, stickerId);
    }

    @Override
    public String getKey() {
        return stickerId;
    }
}
