/*
 * Request object passed to image loading: the request type code, the requester, a key, a path, the
 * target View and size limits. The default sizes come from the screen width when the object is
 * built.
 */
package com.elvefen.faces.android.ui.outbound;

import android.view.View;

import com.elvefen.faces.android.utility.ScreenUtil;

import java.util.Locale;

public class ImageRequest
{

	public static final int TYPE_REQ_AVATAR_BY_CONTACTID = 501;
	public static final int TYPE_REQ_HEADERIMG_BY_PHOTOID = 502;
	public static final int TYPE_REQ_AVATAR_BY_FREEPPNUM = 503;
	public static final int TYPE_REQ_SERVICEAVATAR_BY_IMGPATH = 504;
	public static final int TYPE_REQ_ASSETS_RECOMMEND_BY_IMGPATH = 505;
	public static final int TYPE_REQ_STICKER_THUMBNAIL = 506;
	public static final int TYPE_REQ_MMSSTICKER_BY_IMGPATH = 507;
	public static final int TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH = 508;
	public static final int TYPE_REQ_IMAGE_BY_PATH = 509;
	public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY = 510;
	public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM = 511;
	public static final int TYPE_REQ_IMAGE_BY_FREEPPID = 512;
	public static final int TYPE_THUMBNAIL_BY_ORIGINAL_PATH = 513;
	public static final int TYPE_MAXLENGTH_BY_PATH = 514;
	public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB = 515;
	public static final int TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH_SEND = 516;
	public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_NAVIGATION = 517;
	
	public int type;
	// who request it
	public String requester;
	public String key;

	// request image path
	public String thumb_path;
	
	public View view;

	public int imageWidth = 0;
	public int imageHeight = 0;

	public boolean isSquare = true;
	/** reload image */
	public boolean isReload = false;

	/**
	 * Defaults to a square a third of the screen width, for example 360 by 360 on a
	 * 1080-pixel-wide screen.
	 */
	public int width = ScreenUtil.getInstance().getWidth() / 3;
	public int height = ScreenUtil.getInstance().getWidth() / 3;

	/**
	 * Minimum size is a ninth of the width, 120 pixels on that screen.
	 */
	public int m_minWidth = ScreenUtil.getInstance().getWidth() / 9;
	public int m_minHeight = ScreenUtil.getInstance().getWidth() / 9;

	public int m_picId;

	/**
	 * Used with TYPE_MAXLENGTH_BY_PATH requests.
	 */
	public int maxlength;

	protected String getUniqueKey()
	{
		// Joins the type, key and square flag, so type 501, key "12" and true give "50112true".
		return type + key + isSquare;
	}

	@Override
	public String toString()
	{
		// Locale.US keeps %d from using locale-specific digits.
		return String.format(Locale.US, "type=%d, requester=%s, key=%s", type, requester, key);
	}
}
