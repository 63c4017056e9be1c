/*
 * Serializable pair of paths for one image. The adapter uses the original as the request key and
 * view tag, and passes the thumbnail as the request's thumb_path.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

import java.io.Serializable;

public class GalleryThumbnailsItemPath implements Serializable{
private String m_orginImage;
private String m_thumbImages;
public String getOrginImage() {
	return m_orginImage;
}
public void setOrginImage(String m_orginImage) {
	this.m_orginImage = m_orginImage;
}
public String getThumbImages() {
	return m_thumbImages;
}
public void setThumbImages(String m_thumbImages) {
	this.m_thumbImages = m_thumbImages;
}
}
