/*
 * Mutable caret state for WriteView: row, column and insertion index.
 */
package com.elvefen.faces.android.ui.mms.doodle;

public class Position {
	public int row = 0;
	public int col = 0;
	public int pos = 0;
	public boolean islastcol = false;
}
