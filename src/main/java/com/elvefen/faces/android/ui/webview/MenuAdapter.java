package com.elvefen.faces.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.widget.MarqueeTextView;

/**
 * Adapter for a plain text menu; it shows nothing until setMenus is called.
 */
public class MenuAdapter extends BaseAdapter {

	private Context mContext;

	private ItemViewBuffer mItemBuffer;
	private String[] mMenuList;

	public MenuAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		// Covers the state before setMenus, so the list shows no rows instead of failing.
		if (mMenuList != null) {
			return mMenuList.length;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds the row for a menu entry; the divider is hidden on the last row.
	 * @param position current item position
	 * @param convertView recycled row view, or null
	 * @param parent parent view group
	 * @return item view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The context must be an Activity because the layout inflater comes from the Activity.
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.msg_moremenu_item, null);
			mItemBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mItemBuffer);
		} else {
			mItemBuffer = (ItemViewBuffer) convertView.getTag();
		}
		mItemBuffer.mNameTV.setText(mMenuList[position]);
		// Hides the divider under the last row so the list does not end with a trailing line.
		if (mMenuList.length == 1) {
			mItemBuffer.divider.setVisibility(View.INVISIBLE);
		} else {
			if (position == mMenuList.length - 1) {
				mItemBuffer.divider.setVisibility(View.INVISIBLE);
			} else {
				mItemBuffer.divider.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * set the menu list which will be shown in the list
	 * @param menu the menu entries
	 */
	public void setMenus(String[] menu) {
		// The array is kept by reference; call notifyDataSetChanged after replacing it so the list
		// refreshes.
		mMenuList = menu;
	}

	private class ItemViewBuffer {
		MarqueeTextView mNameTV;
		ImageView divider;

		ItemViewBuffer(View view) {
			mNameTV = (MarqueeTextView) view.findViewById(R.id.name);
			divider = (ImageView) view.findViewById(R.id.list_divider);
		}
	}

}
