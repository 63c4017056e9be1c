/*
 * Adapter for the outer list, where each row is one month group of image messages showing a
 * heading and a grid of that month's images. It reads the group list it was given, which the
 * activity refills in place, and builds a new ConvGalleryListItemGridViewAdpter for the row on
 * every getView, passing the current select mode. notifyDataSetChangedBySelectMod changes that
 * mode and redraws, so the grids are rebuilt with or without checkboxes.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryOptimizeNoSildGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * this class is gallery List parent adapter.
 * every parent item data is like:
 * xxxx/yy(example : 2014/10)
 * |-----  picture list of the time
 */
public class ConvGalleryListAdapter extends BaseAdapter {

	/**
	 * The activity's list itself, so its size and contents change when the activity refills it.
	 */
	private List<List<BaseMsg>> mList;
	private Context mContext;
	private boolean mSelectMod = false;

	public ConvGalleryListAdapter(List<List<BaseMsg>> list, Context context, boolean selectMod) {
		this.mList = list;
		this.mContext = context;
		this.mSelectMod = selectMod;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mms_gallery_list_item, null, false);
			holder.timetv = (TextView) convertView.findViewById(R.id.gridview_time_title);
			holder.gridView = (GalleryOptimizeNoSildGridView) convertView.findViewById(R.id.grdview_gallery_child);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The heading uses the group's first message; groups built by the activity always hold at
		// least one. The cast matches the ArrayList groups the activity creates and the child
		// adapter's ArrayList parameter.
		List<BaseMsg> gridList = mList.get(position);
		ArrayList<BaseMsg> listforgrid = (ArrayList<BaseMsg>) gridList;
		holder.timetv.setText(getListItemTimeText(listforgrid.get(0)));
		// A new grid adapter per call picks up the current mSelectMod, so a mode change reaches
		// every visible row.
		ConvGalleryListItemGridViewAdpter gridViewAdapter = new ConvGalleryListItemGridViewAdpter(mContext, listforgrid,mSelectMod);
		holder.gridView.setAdapter(gridViewAdapter);
		return convertView;
	}

	/**
	 * Groups from the current year and month get the STR_MONTH_CURRENT text; others get a
	 * four-digit year, a slash and a two-digit month, since %tm pads months before October with a
	 * zero.
	 */
	private String getListItemTimeText(BaseMsg msg) {
		StringBuffer text = new StringBuffer();
		Calendar now_cal = Calendar.getInstance();
		Calendar msg_cal = Calendar.getInstance();
		msg_cal.setTimeInMillis(msg.msgTime*1000L);
		if(now_cal.get(Calendar.YEAR)==msg_cal.get(Calendar.YEAR)&&now_cal.get(Calendar.MONTH)==msg_cal.get(Calendar.MONTH)) {
			text.append(mContext.getString(R.string.STR_MONTH_CURRENT));
		}else {
			text.append(String.format("%1$tY/%1$tm", msg_cal));
		}
		return text.toString();
	}

	private class ViewHolder {
		TextView timetv;
		GalleryOptimizeNoSildGridView gridView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Sets the mode before notifying, so the getView calls that follow build grids in the new
	 * mode.
	 */
	public void notifyDataSetChangedBySelectMod(boolean selectmod) {
		this.mSelectMod = selectmod;
		super.notifyDataSetChanged();
	}

}
