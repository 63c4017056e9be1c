/*
 * A sticker entry keyed by its sticker ID. It is built either from an ID and MIME type, or from a
 * sticker file on disk. The file constructor derives the ID, package name and MIME type from the
 * file name. It then marks the sticker as downloaded and passes the file and a thumbnail path to
 * StickerUtil.createThumbnail. Thumbnail paths follow the pattern THUMBNAIL_PATH, then the package
 * name, then a slash and the sticker ID.
 */
package com.quarovex.freeppmobile.android.entity;

import com.quarovex.freeppmobile.android.db.dao.Indexable;
import com.quarovex.freeppmobile.android.ui.mms.widget.StickerView;
import com.quarovex.freeppmobile.android.utility.StickerUtil;

import java.io.File;

public class Sticker implements Indexable
{
    public static final String TAG = Sticker.class.getSimpleName();
    /**
     * Sticker ID
     */
    public String stickerId;
    /**
     * Sticker MIME type
     */
    public String stickerMime;
    /**
     * Sticker status; 2 means downloaded.
     */
    public int stickerStatus;

    /**
     * Sticker path
     */
    public String stickerPath;
    
    /**
     * Set only by the file constructor; the other constructors leave it null.
     */
    public String thumbnailPath;
    

    /**
     * Package name
     */
    public String pkgName;
    /**
     * A StickerView object to draw animation
     */
    public volatile StickerView view;

    @Override
    public String toString()
    {
        return String
                .format("%s:stickerId=%s, StickerMime=%s, pkgName=%s，stickerPath=%s, stickerStatus=%s",
                        TAG, stickerId, stickerMime, pkgName, stickerPath, stickerStatus);
    }

    public Sticker()
    {
    }

    /**
     * Constructor with two parameters
     * 
     * @param stickerId Sticker ID
     * @param stickerMime MIME type
     */
    public Sticker(String stickerId, String stickerMime)
    {
        this.stickerId = stickerId;
        this.stickerMime = stickerMime;
    }

    /**
     * Constructs a sticker object
     * @param file Sticker file
     */
    public Sticker(File file)
    {
        // The file name must contain both a dot and an underscore, or substring throws. For
        // example, pkg_01.png gives stickerId pkg_01, extension png, pkgName pkg and MIME type
        // sticker/png.
        String name = file.getName();
        String stickerId = name.substring(0, name.lastIndexOf("."));
        String extension = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
        pkgName =  name.substring(0, name.lastIndexOf("_"));        
        stickerPath = file.getAbsolutePath();
        this.stickerId = stickerId;
        stickerMime = String.format("%s%s", "sticker/", extension);
        // Status 2 marks the sticker as downloaded, which fits because it was built from a file
        // already on disk.
        stickerStatus = 2;
        thumbnailPath = String.format("%s%s/%s", ConvMMSConstant.THUMBNAIL_PATH, pkgName, stickerId);
        StickerUtil.createThumbnail(file,thumbnailPath);
        
    }
    
    public String getThumbnailPath()
    {
        // Recomputes the path from pkgName and stickerId instead of reading thumbnailPath, so it
        // also gives a path for stickers not built from a file. For example, package pkg and
        // sticker pkg_01 give THUMBNAIL_PATH plus pkg/pkg_01.
        return String.format("%s%s/%s", ConvMMSConstant.THUMBNAIL_PATH, pkgName, stickerId);
        
    }

    @Override
    public String getKey()
    {
        // The sticker ID serves as the Indexable key.
        return stickerId;
    }

}
