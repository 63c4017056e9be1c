/*
 * Menu action for one member: its label and image come from the item's name and avatar URL, and
 * execute does nothing. setKeyword clears earlier color spans on a cached copy of the name, then
 * marks each case-insensitive, non-overlapping match in magenta. Only the base fields and the item
 * go through a Parcel, so a restored copy has no keyword and no highlight.
 */
package com.elvefen.faces.android.entity.nim.menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.IItem;

/** 標記成員的按鍵，可依關鍵字反白成員名字 */
public class AtMemberAction extends MenuAction implements ISpannable {
    /** 成員資料 */
    private IItem mItem;
    /** 要反白的字串 */
    private String mKeyword;
    /** 關鍵字反白 */
    private SpannableString mSpannableString;

    public AtMemberAction(IItem item) {
        super("", item.getItemName(), "", item.getItemAvatarUrl());
        mItem = item;
    }

    protected AtMemberAction(Parcel in) {
        super(in);
        mItem = in.readParcelable(BaseProfile.class.getClassLoader());
    }

    public static final Creator<MenuAction> CREATOR = new Creator<MenuAction>() {
        @Override
        public MenuAction createFromParcel(Parcel in) {
            return new AtMemberAction(in);
        }

        @Override
        public MenuAction[] newArray(int size) {
            return new MenuAction[size];
        }
    };

    public IItem getItem() {
        return mItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mItem, flags);
    }

    @Override
    public void execute(Context context, String groupID, String friendID) {
    }

    /** 設定要反白的字串 */
    @Override
    public void setKeyword(String keyword) {
        mKeyword = keyword;

        String name = getSpannable().toString();     //若用mSpannableString會出exception
        removeAllSpan();        //先拿原來的span屬性清掉

        // The keyword is stored and old spans are removed before this check, so an empty or null
        // keyword leaves no highlight.
        if(TextUtils.isEmpty(keyword))
            return;

        // 搜尋輸入的字串，找到的字樣改成特殊色
        int start = indexOfIgnoreCase(name, keyword, 0);
        int end = keyword.length();

        // Set to find all the keyword
        while (start != -1) {
            ForegroundColorSpan span = new ForegroundColorSpan(Color.MAGENTA);
            getSpannable().setSpan(span, start, start + end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Resuming at the end of a match keeps matches from overlapping: for "Banana" and "an"
            // this marks [1,3) and [3,5), then finds no room from 5.
            start = indexOfIgnoreCase(name, keyword, start + end);
        }
    }

    /** Compares char by char on the name itself, so the index fits the name even where lower-casing
     *  changes a string's length (e.g. "İ"). */
    private static int indexOfIgnoreCase(String name, String keyword, int from) {
        // The bound keeps the compared region inside the name, so a keyword longer than the name
        // returns -1.
        for (int i = from; i + keyword.length() <= name.length(); i++) {
            if (name.regionMatches(true, i, keyword, 0, keyword.length()))
                return i;
        }
        return -1;
    }

    /** 取得反白部分的字串 */
    public String getKeyword() {
        return mKeyword;
    }

    /** 取得反白部分字串的span，內容為此User的名字 */
    @Override
    public SpannableString getSpannable() {
        // Built once from the item's name; later changes to that name do not reach the cached
        // text.
        if(mSpannableString == null)
            mSpannableString = new SpannableString(mItem.getItemName());
        return mSpannableString;
    }

    /** 清除所有反白的樣式 */
    public void removeAllSpan() {
        String name = getSpannable().toString();
        // Only ForegroundColorSpan instances are collected, so other span types stay.
        ForegroundColorSpan[] spans = getSpannable().getSpans(0, name.length(), ForegroundColorSpan.class);
        for (int index = 0; index < spans.length; index++) {
            getSpannable().removeSpan(spans[index]);
        }
    }
}
