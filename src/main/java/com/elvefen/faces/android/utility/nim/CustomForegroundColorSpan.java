/*
 * A foreground color span that also carries a pid string, set once at construction and read back
 * through getPid.
 */
package com.elvefen.faces.android.utility.nim;

import android.text.style.ForegroundColorSpan;

public class CustomForegroundColorSpan extends ForegroundColorSpan {

    private String mPid;

    public CustomForegroundColorSpan(int color, String pid) {
        super(color);
        mPid = pid;
    }

    public String getPid() {
        return mPid;
    }
}
