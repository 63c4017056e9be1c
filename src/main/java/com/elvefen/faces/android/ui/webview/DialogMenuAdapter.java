/*
 * Feeds a list or grid with menu rows, each showing an icon and a name from a MenuItemInfo. The
 * list is held by reference, so the caller's changes appear once the view refreshes. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag, so each row layout is inflated
 * and searched only once.
 */
package com.elvefen.faces.android.ui.webview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;

import java.util.ArrayList;

public class DialogMenuAdapter extends BaseAdapter {

	private ArrayList<MenuItemInfo> mMenuItemInfoList;
	private Context mContext;

	public DialogMenuAdapter(ArrayList<MenuItemInfo> list, Context context) {
		mMenuItemInfoList = list;
		mContext = context;
	}

	@Override
	public int getCount() {
		// Throws NullPointerException if the adapter was built with a null list.
		return mMenuItemInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenuItemInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		MenuItemInfo mMenuItemInfo = mMenuItemInfoList.get(position);
		// A row arrives without a tag only when it is newly inflated, so the holder is created and
		// attached only here and read back from the tag on every reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.webview_bottom_item, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A bitmap takes precedence over the resource id; resourceid is used only when no bitmap
		// was given.
		if (mMenuItemInfo.bitmap == null) {
			viewHolder.imageView.setImageResource(mMenuItemInfo.resourceid);
		} else {
			viewHolder.imageView.setImageBitmap(mMenuItemInfo.bitmap);
		}

		viewHolder.textView.setText(mMenuItemInfoList.get(position).appname);
		return convertView;
	}

	private static class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}
}
