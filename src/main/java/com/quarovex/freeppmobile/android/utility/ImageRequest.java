/*
 * Describes one image load: the type code picks the decoding branch in LoadImageRunnable, key
 * names the source (contact id, number, file path or asset), and the remaining fields supply sizes
 * or options that only some types read. getUniqueKey joins type, key and isSquare into the string
 * that indexes every cache layer, so any of these differing gives a separate entry. isReload
 * forces a load even when the cache is fresh.
 */
package com.quarovex.freeppmobile.android.utility;

import android.view.View;

import java.util.Locale;

public class ImageRequest {
    public String requester;
    public int type;
    public String key;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public boolean isSquare = true;
    /**
     * When true, sendPendingRequestQuryCache queues a load even if a fresh cached bitmap exists.
     */
    public boolean isReload = false;
    public View view;

    public static final int TYPE_REQ_AVATAR_BY_CONTACTID = 501;
    public static final int TYPE_REQ_HEADERIMG_BY_PHOTOID = 502;
    public static final int TYPE_REQ_AVATAR_BY_FREEPPNUM = 503;

    public static final int TYPE_REQ_SERVICEAVATAR_BY_IMGPATH = 504;
    public static final int TYPE_REQ_ASSETS_RECOMMEND_BY_IMGPATH = 505;
    public static final int TYPE_REQ_STICKER_THUMBNAIL = 506;
    public static final int TYPE_REQ_MMSSTICKER_BY_IMGPATH = 507;
    public static final int TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH = 508;
    public static final int TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH_SEND = 516;
    public static final int TYPE_REQ_IMAGE_BY_PATH = 509;
    public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY = 510;
    public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM = 511;
    public static final int TYPE_THUMBNAIL_BY_ORIGINAL_PATH = 513;
    public static final int TYPE_REQ_IMAGE_BY_FREEPPID = 512;
    public static final int TYPE_MAXLENGTH_BY_PATH = 514;
    public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB = 515;
    public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_NAVIGATION = 517;

    public String thumb_path;
    
    public int maxlength;
    
    /**
     * Defaults derived from screen width at construction, e.g. a 1080-pixel-wide screen gives 360
     * for width and height and 120 for m_minWidth and m_minHeight.
     */
    public int width = ScreenUtil.getInstance().getWidth() / 3;
    public int height = ScreenUtil.getInstance().getWidth() / 3;
    
    public int m_minWidth = ScreenUtil.getInstance().getWidth() / 9;
    public int m_minHeight = ScreenUtil.getInstance().getWidth() / 9;
    public int m_picId;
    /**
     * Concatenates with no separator, e.g. type 503, key "12345" and isSquare true give
     * "50312345true".
     */
    protected String getUniqueKey() {
        return new StringBuilder(String.valueOf(type)).append(key).append(isSquare).toString();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "type=%d, requester=%s, key=%s", type, requester, key);
    }
}
