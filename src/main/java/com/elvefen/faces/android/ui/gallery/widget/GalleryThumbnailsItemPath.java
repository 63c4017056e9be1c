/*
 * Serializable pair of paths for one image: the original image and its scaled copy.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import java.io.Serializable;

public class GalleryThumbnailsItemPath implements Serializable {

	/**  orgimage path */
	private String  m_orginImage;
	/**	 scale image path */
	private String  m_thumbImages;

	public String getOrginImage() {
		return m_orginImage;
	}

	public void setOrginImage(String orginImage) {
		this.m_orginImage = orginImage;
	}

	public String getThumbImages() {
		return m_thumbImages;
	}

	public void setThumbImages(String thumbImages) {
		this.m_thumbImages = thumbImages;
	}

}
