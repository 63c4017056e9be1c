/*
 * Adapts a list of scanned wifi networks for a list view. Each row shows the SSID, a check mark on
 * the connected network, and a signal icon in one of four strengths, with a lock variant for
 * networks that are not open. Callers replace the whole list through camtalkWifiInforChange, which
 * redraws. getView reuses rows through a holder kept in the view's tag.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSearchWifi;

import java.util.ArrayList;
import java.util.List;

public class CamtalkDeviceWifiListAdapter extends BaseAdapter{

    /**
     * Replaced by reference in camtalkWifiInforChange and may become null; getCount treats null as
     * empty.
     */
    private List<CamtalkSearchWifi> wifiList = new ArrayList<CamtalkSearchWifi>();
	private Context mContext;
	/**
	 * Holder of the row being bound; each getView overwrites it.
	 */
	private ItemViewBuffer mViewBuffer;
	
	private class ItemViewBuffer {
	    TextView nameTV;
	    ImageView isCheckedImg;
	    ImageView wifiInfo;
	    
	    ItemViewBuffer(View convertView) {
	    	isCheckedImg = (ImageView) convertView.findViewById(R.id.wifi_is_checked);
	        nameTV = (TextView) convertView.findViewById(R.id.wifi_name);
	        wifiInfo = (ImageView) convertView.findViewById(R.id.wifi_image);
	    }
	}
	
	public CamtalkDeviceWifiListAdapter(Context context) {
		mContext = context;
	}
	
	public void camtalkWifiInforChange(List<CamtalkSearchWifi> list){
    	// Keeps the caller's list object, so getList returns that same instance.
    	this.wifiList = list;
        notifyDataSetChanged();
    }
	
	public List<CamtalkSearchWifi> getList(){
		return wifiList;
	}

	@Override
	public int getCount() {
		return null == wifiList ? 0 : wifiList.size();
	}

	@Override
	public CamtalkSearchWifi getItem(int position) {
		return wifiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if( convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.camtalk_wifilist_item, null);
			mViewBuffer = new ItemViewBuffer(convertView);
        	convertView.setTag(mViewBuffer);
        }else{
        	mViewBuffer = (ItemViewBuffer)convertView.getTag();
        }
		
		final CamtalkSearchWifi wifi = getItem(position);
        
        mViewBuffer.nameTV.setText(wifi.ssid);
        // Both branches are needed because a recycled row keeps the previous row's visibility.
        if( wifi.connected){
        	mViewBuffer.isCheckedImg.setVisibility(View.VISIBLE);
        }else{
        	mViewBuffer.isCheckedImg.setVisibility(View.INVISIBLE);
        }
        
        // rssi is text; a null or non-numeric value leaves 0, which gives the weakest icon.
        int tmp = 0;
        try{
        	tmp = Integer.parseInt(wifi.rssi);
        }catch(Exception e) {
        	e.printStackTrace();
        }
        
    	// Only "OPEN", in any case, counts as open; null or any other value gets the lock icons.
    	if ("OPEN".equalsIgnoreCase(wifi.encryption)) {
    		setOpenWifiIcon(mViewBuffer.wifiInfo, tmp);
    	} else {
    		setSecurityWifiIcon(mViewBuffer.wifiInfo, tmp);
    	}
        
		return convertView;
	}
	
	/**
	 * Buckets are below 25, 25–49, 50–74 and 75 or more; for example rssi "60" gives
	 * camtalk_wifi3, and negative values fall in the lowest bucket.
	 */
	public void setOpenWifiIcon(ImageView iv, int level){
    	if (level < 25) {iv.setBackgroundResource(R.drawable.camtalk_wifi1);}
    	else if (level < 50) {iv.setBackgroundResource(R.drawable.camtalk_wifi2);}
    	else if (level < 75) {iv.setBackgroundResource(R.drawable.camtalk_wifi3);}
    	else {iv.setBackgroundResource(R.drawable.camtalk_wifi4);}
	}
	
	public void setSecurityWifiIcon(ImageView iv, int level){
    	if (level < 25) {iv.setBackgroundResource(R.drawable.camtalk_wifi1_clock);}
    	else if (level < 50) {iv.setBackgroundResource(R.drawable.camtalk_wifi2_clock);}
    	else if (level < 75) {iv.setBackgroundResource(R.drawable.camtalk_wifi3_clock);}
    	else {iv.setBackgroundResource(R.drawable.camtalk_wifi4_clock);}
	}

}
