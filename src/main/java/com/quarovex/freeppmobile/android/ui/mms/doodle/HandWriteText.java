/*
 * Holds one written item: a Path with its colour, row number and flags marking a row break or the
 * last column. The constructors fill different subsets of these fields and leave the rest at their
 * defaults.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.graphics.Color;
import android.graphics.Path;

public class HandWriteText
{
    /**
     * Defaults to the shared static empty Path, so every item built without a path refers to one
     * and the same object.
     */
    public Path path = empty;
    public float[] datas;
    public boolean islastItem = false;
    public int color = Color.BLACK;
    public boolean isnextRow = false;
    public int row = 0;
    public boolean islastcol = false;
    public static Path empty = new Path();
    

    public HandWriteText(Path newPath)
    {
        path = newPath;
    }

    public HandWriteText(boolean newRow)
    {
        isnextRow = newRow;
    }

    public HandWriteText(int mcolor)
    {
        color = mcolor;
    }

    public HandWriteText(Path newPath, int mcolor)
    {
        path = newPath;
        color = mcolor;
    }

    public HandWriteText()
    {

    }

    /**
     * The only constructor that sets the row number and the last-column flag.
     */
    public HandWriteText(Path newPath, int mcolor, boolean newRow, int mrow,
            boolean islastCol)
    {
        path = newPath;
        color = mcolor;
        row = mrow;
        islastcol = islastCol;
        isnextRow = newRow;
    }
}
