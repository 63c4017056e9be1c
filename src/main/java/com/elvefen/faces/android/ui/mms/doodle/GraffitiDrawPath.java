/*
 * Pairs the path of one drawn stroke with its own copy of the paint used for it.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * 保存涂鸦Path的东西
 */
public class GraffitiDrawPath {
	/**
	 * 路径
	 */
	public Path path;
	/**
	 * 画笔
	 */
	public Paint paint;
	
	public GraffitiDrawPath() {
		
	}
}
