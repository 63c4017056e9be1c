/*
 * Holds a caret's item index plus its row and column.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

public class Position {
    public int row = 0;
    public int col = 0;
    public int pos = 0;
    public boolean islastcol = false;
}
