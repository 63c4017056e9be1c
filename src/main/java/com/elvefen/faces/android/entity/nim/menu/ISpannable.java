package com.elvefen.faces.android.entity.nim.menu;

import android.text.SpannableString;

/** 可以使用反白效果的按鍵介面 */
public interface ISpannable {
    /** 設定要反白的字串 */
    void setKeyword(String keyword);

    /** 取得反白部分字串的span，內容為此User的名字 */
    SpannableString getSpannable();
}
