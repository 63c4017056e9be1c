/*
 * Holds one gallery folder: its name, how many images it has, and its first image, stored both as
 * a path string and as a GalleryThumbnailsItemPath. The accessors store and return values without
 * checks.
 */
package com.elvefen.faces.android.ui.gallery.widget;

public class GalleryThumbnailsItemBean {
	private String m_folderName;

	private int m_imageCount;

	private String m_firstPath;

	private GalleryThumbnailsItemPath m_firstImagePath;

	public GalleryThumbnailsItemPath getFirstImagePath() {
		return m_firstImagePath;
	}

	public void setFirstImagePath(GalleryThumbnailsItemPath firstImagePath) {
		this.m_firstImagePath = firstImagePath;
	}

	public String getFirstPath() {
		return m_firstPath;
	}

	public void setFirstPath(String firstPath) {
		this.m_firstPath = firstPath;
	}

	public String getFolderName() {
		return m_folderName;
	}

	public void setFolderName(String folderName) {
		this.m_folderName = folderName;
	}

	public int getImageCount() {
		return m_imageCount;
	}

	public void setImageCount(int imageCount) {
		this.m_imageCount = imageCount;
	}

}
