package com.elvefen.faces.android.ui.mms;

/**
 * A player whose view can be shown, hidden and scaled, and that keeps track of whether it is
 * currently scaled down.
 */
public interface IPlayer {

	/**
	 * Show the player
	 */
	void show();

	/**
	 * Hide the player
	 */
	void hide();

	/**
	 * Scale the player
	 * @param scale
	 */
	void scale(float scale);
	
	/**
	 * Set the url of the image
	 * @param url
	 */
	void setUrl(String url);
	
	/**
	 * 是否是缩小的view
	 * @return
	 */
	boolean isScaledDown();
	
	/**
	 * 设置是否是缩小的view
	 * @param down
	 */
	void setScaledDown(boolean down);
}
