/*
 * Holds one menu entry: a display name, a package and launcher-class name, and an icon given
 * either as a bitmap or as a drawable resource id. Fields are public and mutable, and the
 * two-argument constructor leaves pkg, launchername and bitmap null.
 */
package com.elvefen.faces.android.ui.webview;

import android.graphics.Bitmap;

/**
 * More menu item
 * 
 */
public class MenuItemInfo {

	//应用名称
	public String appname;
	//应用包名
	public String pkg;
	//应用入口类名
	public String launchername;
	//item图标
	public Bitmap bitmap;
	//item图标资源ID
	public int resourceid;

	
	public MenuItemInfo(String appname, String pkg, String launchername, Bitmap bitmap, int resourceid) {
		this.appname = appname;
		this.pkg = pkg;
		this.launchername = launchername;
		this.bitmap = bitmap;
		this.resourceid = resourceid;
	}

	public MenuItemInfo(String appname, int resourceid) {
		this.appname = appname;
		this.resourceid = resourceid;
	}
	
	public MenuItemInfo() {
		
	}

	/**
	 * Leaves out both icon fields, so it shows only the name, package and launcher name.
	 */
	@Override
	public String toString() {
		return "appname=" + appname + "," + "pkg=" + pkg + "," + "launchername=" + launchername;
	}
	
}
