/*
 * Holds one handwritten item: its stroke path, color, row-break flag, row number and last-column
 * flag. Constructors given no path all share the static empty Path, so changing that object would
 * change every such item.
 */
package com.elvefen.faces.android.ui.mms.doodle;

import android.graphics.Color;
import android.graphics.Path;

public class HandWriteText 
{
	public Path path;
	public float[] datas;
	public boolean islastItem = false;
	public int color = Color.BLACK;
	public boolean isnextRow = false;
	public int row = 0;
	public boolean islastcol = false;

	public HandWriteText(Path path, int color)
	{
		this.path = path;
		this.color = color;
	}

	public HandWriteText(Path path)
	{
		this.path = path;
	}
	/**
	 * A row-break marker carries no stroke, only the flag.
	 */
	public HandWriteText(boolean isnextRow)
	{
		path = empty;
		this.isnextRow = isnextRow;
	}
	
	public HandWriteText()
	{
		path = empty;
	}
	
	public HandWriteText(int color)
	{
		path = empty;
		this.color = color;
	}
	public HandWriteText(Path path,int color, boolean isnextRow,
			int row, boolean islastcol) {
		super();
		this.path = path;
		this.color = color;
		this.row = row;
		this.islastcol = islastcol;
		this.isnextRow = isnextRow;
	}
	
	public static Path empty = new Path();
	
}
