/*
 * Backs a list of UPnP devices found during a search. Each row gets a fixed background plus a
 * name: the display name of the contact whose number matches the device's e164Number, or the
 * device's friendly name when no contact matches. loadHeaderImg records an image request per
 * ImageView and sets the bitmap only when the cache already holds it.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.ui.device.CamtalkDevicesUpnpSearchActivity;
import com.quarovex.freeppmobile.android.ui.device.upnp.UpnpDeviceInfor;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CamtalkWifiAdapter extends BaseAdapter {

	/**
	 * Replaced as a whole by dataChange and read by getCount and getItem.
	 */
	private List<UpnpDeviceInfor> data = new ArrayList<UpnpDeviceInfor>();
	private CamtalkDevicesUpnpSearchActivity mContext;
	private ContactManager mContactManager;
	private ItemViewBuffer mViewBuffer;
	/**
	 * Keyed by ImageView, so rebinding a view replaces its earlier request.
	 */
	private HashMap<ImageView, ImageRequest> mHeaderImgs;
	
	public CamtalkWifiAdapter(Context context){
		// The context must be a CamtalkDevicesUpnpSearchActivity, or this cast throws
		// ClassCastException.
		mContext = (CamtalkDevicesUpnpSearchActivity)context;
		mContactManager = ContactManagerImpl.getInstance();
		mHeaderImgs = new HashMap<ImageView, ImageRequest>();
	}
	
	
	/** 数据刷新 */
	public void dataChange(List<UpnpDeviceInfor> data) {
		// Keeps the caller's list reference rather than a copy, then asks the list to redraw.
		this.data = data;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public UpnpDeviceInfor getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no view to reuse; a reused row gets its holder
		// back from the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.camtalk_device_upnp_search_list_item, null);
			mViewBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mViewBuffer);
		}else{
			mViewBuffer = (ItemViewBuffer) convertView.getTag();
		}
		
		UpnpDeviceInfor camtalkAp = getItem(position);
		String name = camtalkAp.friendlyName;
		mViewBuffer.viewImg.setBackgroundResource(R.drawable.bg_devices_searched_item);

		String num = camtalkAp.e164Number;
		// Looks up the contact on every bind, so the name follows current contacts.
		Contact contact = mContactManager.queryContactByNumber(num);
		if(contact != null){
			name = contact.getDisplayName();
		}
		
		mViewBuffer.nameTV.setText(name);
		
		return convertView;
	}
	
	private class ItemViewBuffer {
		View viewImg;
		TextView nameTV;
		ItemViewBuffer(View convertView) {
			viewImg = convertView.findViewById(R.id.devices_search_item_newdevices_header);
			nameTV = (TextView) convertView.findViewById(R.id.devices_search_item_name);
		}
	}
	
	/**
	 * 异步加载头像
	 * @param requester
	 * @param type 头像类型
	 * @param imageView
	 */
	public void loadHeaderImg(String requester,int type,String content,ImageView imageView){
		// Type 0 stores a null request for the view and loads nothing.
		if(type == 0){
			mHeaderImgs.put(imageView, null);
		}else {
			ImageRequest req = new ImageRequest();
			req.type = type;
			req.requester = requester;
			req.key = content;
			req.isSquare = false;
			mHeaderImgs.put(imageView, req);
			// Only a cache hit sets the bitmap here; otherwise the view keeps its current image.
			ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
			if(imgResult != null && imgResult.getBitmap() != null){
				imageView.setImageBitmap(imgResult.getBitmap());
			}
		}
	}
	
}
