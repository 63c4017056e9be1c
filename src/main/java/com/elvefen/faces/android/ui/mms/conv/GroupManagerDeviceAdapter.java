/*
 * Shows a grid of devices, given as a list of device IDs that are looked up in a map of BaseDevice
 * objects. The IDs "+1" and "+2" become add and kick buttons with their names hidden. Each device
 * cell shows its first robot's name, or a fallback string, and always a camera icon. The context
 * passed in must be an Activity, because getView casts it to get the layout inflater.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseRobot;

import java.util.List;
import java.util.Map;

public class GroupManagerDeviceAdapter extends BaseAdapter {


	private List<String> mAllData;

    private Context mContext;

	/**
	 * Keyed by the IDs in mAllData. An ID with no entry still gets a cell, with the fallback name.
	 */
	private Map<String, BaseDevice> m_friends;

	/**
	 * Reassigned on every getView call to the holder of the view being bound, so it is only
	 * meaningful inside that call.
	 */
	private ItemViewBuffer mItemBuffer;


	public GroupManagerDeviceAdapter(Context context, List<String> list, Map<String, BaseDevice> friends) {
		super();
		mContext = context;
		mAllData = list;
		m_friends = friends;
	}

	@Override
	public int getCount() {
		return mAllData.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Throws ClassCastException if the adapter was built with a non-Activity context.
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.groupmanager_gridview_item, null);
			mItemBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mItemBuffer);
		} else {
			mItemBuffer = (ItemViewBuffer) convertView.getTag();
		}

		String itemID= mAllData.get(position);
		if (itemID.equals("+1")) {
			// INVISIBLE keeps the name's space, so button cells line up with device cells.
			mItemBuffer.nameTV.setVisibility(View.INVISIBLE);
			mItemBuffer.headerImgView.setImageResource(R.drawable.message_management_btn_add);
			mItemBuffer.headerImgView.setTag("+1");
			mItemBuffer.headerImgView.setTag(R.id.img_path, "+1");
		} else if (itemID.equals("+2")) {
			mItemBuffer.nameTV.setVisibility(View.INVISIBLE);
			mItemBuffer.headerImgView.setImageResource(R.drawable.message_management_btn_kick);
			mItemBuffer.headerImgView.setTag("+2");
			mItemBuffer.headerImgView.setTag(R.id.img_path, "+2");
		} else {
			BaseDevice device = m_friends.get(itemID);
			String deviceName = "";
			if (null != device && null != device.getMainRobot()) {
				deviceName = ((BaseRobot)device.getRobotList().get(0)).getName();
			}
			// Reset to VISIBLE because a recycled view may last have been a button cell with its
			// name hidden.
			mItemBuffer.nameTV.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(deviceName)){
				mItemBuffer.nameTV.setText(deviceName);
			}else{
				mItemBuffer.nameTV.setText(R.string.STRID_050_067);
			}
			getMmsShowHeaderImg(mItemBuffer.headerImgView,itemID);
		}

		return convertView;
	}


	/**
	 * Sets the same camera icon for every device ID.
	 */
	private void getMmsShowHeaderImg(final ImageView headView,String itemID){
		BaseDevice device = m_friends.get(itemID);

		headView.setImageResource(R.drawable.ico_category_camera);
	}

	private class ItemViewBuffer {
		public ItemViewBuffer(View parent) {
			headerImgView = (ImageView)parent.findViewById(R.id.headerimg);
			nameTV = (TextView)parent.findViewById(R.id.name);

		}

		ImageView headerImgView;
		TextView nameTV;
	}



}
