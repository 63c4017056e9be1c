/*
 * A GridView whose column count fits as many images across the screen as its dimension resources
 * allow, and which measures itself at its full content height. Each constructor stores the context
 * before calling init, because init reads the screen width through it.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.GridView;

import com.elvefen.faces.android.R;

public class GroupManagerGridView extends GridView {

    private Context mContext;

    public GroupManagerGridView(Context context) {
        super(context);
        this.mContext = context;
        this.init(null);
    }

    public GroupManagerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.init(attrs);
    }

    public GroupManagerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        this.init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The window manager comes from the context's system services, so any context works.
        int screenWidth = ((WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();

        int imageWidth = (int) getResources().getDimension(
                R.dimen.convmanager_gridview_headerimage_width);
        int horizontalSpace = (int) getResources().getDimension(
                R.dimen.convmanager_gridview_horizontalspace);
        int listItemLeftAndRightMargin = (int) getResources().getDimension(
                R.dimen.setting_item_margin_leftandright);

        // Integer division rounds down, e.g. a 1080 screen with 30 margins, 150 images and 20
        // spacing gives (1080 - 60) / 170 = 6 columns; the spacing is counted once per image.
        int number = (screenWidth - listItemLeftAndRightMargin * 2)
                / (imageWidth + horizontalSpace);

        this.setNumColumns(number);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec carrying the largest size a MeasureSpec can hold lets the grid measure
        // every row, so its height covers all of its content.
        int measureSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, measureSpec);
    }
}
