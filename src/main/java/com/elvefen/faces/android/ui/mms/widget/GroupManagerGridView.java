/*
 * Grid view that sets its column count from the screen width at construction and measures its
 * height so all of its rows are laid out at once. The number of columns is fixed when the view is
 * created and is not recomputed on later size changes.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.GridView;

import com.elvefen.faces.android.R;

/**
 * gridview大小自适应
 *
 */
public class GroupManagerGridView extends GridView
{
	private Context mContext;
	
	public GroupManagerGridView(Context context)
	{
		super(context);
		this.mContext = context;
		init(null);
	}

	public GroupManagerGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		init(attrs);
	}
	
	public GroupManagerGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.mContext = context;
		init(attrs);
	}
	
	private void init(AttributeSet attrs)
	{
		// The window manager comes from the context's system services, so any context works.
		int screenWidth = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int itemWidth = (int) getResources().getDimension(R.dimen.convmanager_gridview_headerimage_width);
		int horizontalSpace = (int) getResources().getDimension(R.dimen.convmanager_gridview_horizontalspace);
		int leftAndRight =(int) getResources().getDimension(R.dimen.setting_item_margin_leftandright);
		// Columns are the usable width divided by one item plus its spacing, using integer
		// division; for example, a 1080 screen with margins of 30 and items of 150 plus 20 gives
		// 1020 / 170 = 6, and a screen narrower than one cell gives 0.
		int canUserWidth = screenWidth - leftAndRight * 2;
		int num = canUserWidth / (itemWidth + horizontalSpace);
		this.setNumColumns(num);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    // A measure spec packs its mode into the top two bits, so the size is shifted right by 2
	    // to fit the remaining bits; AT_MOST with this size lets the grid report the height of
	    // every row.
	    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	    super.onMeasure(widthMeasureSpec, expandSpec); 
	}
}
