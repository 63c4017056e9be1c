/*
 * Plain holder for one menu entry, with an app name, package, launcher name, icon bitmap and
 * resource id, all public and writable by any caller.
 */
package com.quarovex.freeppmobile.android.ui.webview;

import android.graphics.Bitmap;

public class MenuItemInfo {
	public String appname;
    public String pkg;
    public String launchername;
    public Bitmap bitmap;
    public int resourceid;
    public MenuItemInfo(String appname, String pkg, String launchername, Bitmap bitmap, int resourceid) {
    	this.appname = appname;
    	this.pkg = pkg;
    	this.launchername = launchername;
    	this.bitmap = bitmap;
    	this.resourceid = resourceid;
    }
    
    /**
     * Only the name and resource id are set here; pkg, launchername and bitmap stay null.
     */
    public MenuItemInfo(String appname, int resourceid) {
    	this.appname = appname;
    	this.resourceid = resourceid;
    }
    
    public MenuItemInfo() {
    	
    }

    /**
     * The bitmap and resource id are left out, so two entries can print alike yet differ.
     */
    public String toString() {
        return "appname=" + appname + ",pkg=" + pkg + ",launchername=" + launchername;
    }
}
