package com.elvefen.faces.android.ui.gallery.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Pads the adapter with null items so that the last row of the grid is complete
 *
 */
public class GalleryOptimizeGridView extends GridView {

	/**
	 * Use item must implement the interface
	 */
	interface OptimizeGridAdapter<T>
	{
		// Get the items
		List<T> getItems();

		// Set the items
		void setItems(List<T> objects);

		// Whether the object is a blank item
		boolean isNullItem(T object);

		// Return an empty object
		T getNullItem();
	}

	public GalleryOptimizeGridView(Context context) {
		super(context);
	}

	public GalleryOptimizeGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryOptimizeGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The column count is only valid after the parent measure, so padding must come after it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Get the GridView column number
		int columns = -1;
		// From Honeycomb on getNumColumns is public; before that the private field is read by
		// reflection, and -1 means the count could not be found.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			columns = this.getNumColumns();
		} else {
			// Reflection to the GridView on the number of columns
			try {
				Field column = GridView.class.getDeclaredField("mNumColumns");
				column.setAccessible(true);
				columns = column.getInt(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				columns = -1;
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				columns = -1;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				columns = -1;
			}
		}

		if (columns != -1) {
			// To determine whether the correct type is set
			Adapter adapter = this.getAdapter();
			// Any other adapter is left unpadded.
			if (!(adapter instanceof OptimizeGridAdapter<?>)) {
				return;
			}
			
			
			// If the last row is not full, fill it up with null items
			int addCount = adapter.getCount() % columns;
			if (addCount != 0) {
				addCount = columns - addCount;
				OptimizeGridAdapter<?> hackAdapter = (OptimizeGridAdapter<?>) adapter;
				// Raw types let items of the unknown element type be copied together with
				// getNullItem results.
				List objectList = new ArrayList();
				objectList.addAll(hackAdapter.getItems());
				for (int i = 0; i < addCount; i++) {
					objectList.add(hackAdapter.getNullItem());
				}
				((OptimizeGridAdapter) hackAdapter).setItems(objectList);
			}

		}

	}

}
