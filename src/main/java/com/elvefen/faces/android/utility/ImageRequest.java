package com.elvefen.faces.android.utility;

import android.view.View;

import java.util.Locale;

/**
 * 图片请求实体类
 *
 */
public class ImageRequest {
	/** 根据contact_id 获取头像图片 */
	public static final int TYPE_REQ_AVATAR_BY_CONTACTID = 501;

	/** 根据freepp_num 获取头像图片 */
	public static final int TYPE_REQ_AVATAR_BY_FREEPPNUM = 503;
	
	/** 根据data Id 获取大头像图片 */
	public static final int TYPE_REQ_HEADERIMG_BY_PHOTOID = 502;
	
	/** 根据IMG地址 获取服务头像图片 */
	public static final int TYPE_REQ_SERVICEAVATAR_BY_IMGPATH = 504;

	/** 根据IMG地址 获取推荐图片 */
	public static final int TYPE_REQ_ASSETS_RECOMMEND_BY_IMGPATH = 505;
	
	/** 根据 IMG 地址 获取 Thumbnail*/
	public static final int TYPE_REQ_STICKER_THUMBNAIL = 506;

	/** 根据IMG地址 获取MMS STICKER 图片 */
	public static final int TYPE_REQ_MMSSTICKER_BY_IMGPATH = 507;
	
	/** 根据IMG地址 获取MMS THUMBNAIL 图片 */
	public static final int TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH = 508;
	
	/**
	 * Out of numeric order; type values need only be distinct, since they prefix the cache key.
	 */
	public static final int TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH_SEND = 516;
	/**
	 * 根据Free Cloud Id 获取缩略图
	 */
	public static final int TYPE_REQ_IMAGE_BY_FREEPPID = 512;
	
	/**根据IMG地址 获取IMG图片*/
	public static final int TYPE_REQ_IMAGE_BY_PATH = 509;
	
	/**根据IMG地址 根据缩略图路径获取缩略图片 */
	public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB = 515;
	
	/**根据IMG地址 获取IMG图片相册缩略图 */
	public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY = 510;
	
	/**根据IMG地址 获取IMG图片相册缩略图 */
	public static final int TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY_BOTTOM = 511;
	
	/**根据Path reLoad thumbnailImage*/
	public static final int TYPE_THUMBNAIL_BY_ORIGINAL_PATH = 513;

	public static final int TYPE_MAXLENGTH_BY_PATH = 514;
	
	/** 请求类型 */
	public int type;
	/** 请求唯一标识 */
	public String key;
	/** 图片显示目标控件 */
	public View view;

	/** 请求标识的Object */
	public String requester;
	
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int maxlength;

	/**
	 * Part of the cache key; false asks for rounded corners on avatar types.
	 */
	public boolean isSquare = true;
	public boolean isReload = false;

	/** 请求图片控控件宽度 */
	public int width=ScreenUtil.getInstance().getWidth()/3;
	public int m_picId;
	/** 请求图片控控件高度 */
	public int height=ScreenUtil.getInstance().getWidth()/3;

	public int m_minWidth=ScreenUtil.getInstance().getWidth()/9;

	public int m_minHeight=ScreenUtil.getInstance().getWidth()/9;

	public String thumb_path;
	
	/**
	 * Plain concatenation, for example type 509, key "/a.jpg", square gives "509/a.jpgtrue". A
	 * null key becomes "null", and keys whose text joins the same way share one cache entry.
	 */
	protected String getUniqueKey(){
		return type+key+isSquare;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "type=%d, requester=%s, key=%s", type, requester, key);
	}

}
