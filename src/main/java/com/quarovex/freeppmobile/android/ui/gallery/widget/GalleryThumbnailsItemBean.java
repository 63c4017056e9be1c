/*
 * Data holder for one gallery folder: its name, its image count, and its first image's path both
 * as a string and as a GalleryThumbnailsItemPath. The adapter reads the name, the count and the
 * path object for each grid cell.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

public class GalleryThumbnailsItemBean {
	private String m_folderName;// 文件夹名字
	private String m_firstPath;// 第一张图片的路径
	/**
	 * Original and thumbnail paths of the first image; the adapter dereferences this without a
	 * null check, so it must be set before display.
	 */
	private GalleryThumbnailsItemPath m_firstImagePath; 
	private int m_imageCount;// 图片数量

	public GalleryThumbnailsItemPath getFirstImagePath() {
		return m_firstImagePath;
	}

	public void setFirstImagePath(GalleryThumbnailsItemPath m_firstImagePath) {
		this.m_firstImagePath = m_firstImagePath;
	}

	public String getFirstPath() {
		return m_firstPath;
	}

	public void setFirstPath(String m_firstPath) {
		this.m_firstPath = m_firstPath;
	}

	public String getFolderName() {
		return m_folderName;
	}

	public void setFolderName(String m_folderName) {
		this.m_folderName = m_folderName;
	}

	public int getImageCount() {
		return m_imageCount;
	}

	public void setImageCount(int m_imageCount) {
		this.m_imageCount = m_imageCount;
	}

}
