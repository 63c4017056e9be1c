/*
 * A variant of the wifi list adapter using a second row layout. Its checked indicator is a
 * TextView, and each row has a separator line that is hidden on the last row. Both icon methods
 * set the same arrow drawable at every level, so signal strength and encryption do not change the
 * row's image. Rows are recycled through a holder kept in the view's tag, and
 * camtalkWifiInforChange swaps the whole list and redraws.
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

public class CamtalkDeviceWifiListAdapter2 extends BaseAdapter{

    /**
     * Replaced by reference in camtalkWifiInforChange and may become null; getCount and isTail
     * treat null as empty.
     */
    private List<CamtalkSearchWifi> wifiList = new ArrayList<CamtalkSearchWifi>();
	private Context mContext;
	/**
	 * Holder of the row being bound; each getView overwrites it.
	 */
	private ItemViewBuffer mViewBuffer;
	
	private class ItemViewBuffer {
	    TextView nameTV;
	    TextView isCheckedImg;
	    ImageView wifiInfo;
	    /**
	     * Separator under the row, hidden on the last one.
	     */
	    View gapLine;
	    
	    ItemViewBuffer(View convertView) {
	    	isCheckedImg = (TextView) convertView.findViewById(R.id.wifi_is_checked);
	        nameTV = (TextView) convertView.findViewById(R.id.wifi_name);
	        wifiInfo = (ImageView) convertView.findViewById(R.id.wifi_image);
	        gapLine = convertView.findViewById(R.id.wifi_item_gap_line);
	    }
	}
	
	public CamtalkDeviceWifiListAdapter2(Context context) {
		mContext = context;
	}
	
	public void camtalkWifiInforChange(List<CamtalkSearchWifi> list){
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
	
	/**
	 * True only for the last index: with 3 networks, only position 2. Returns false when the list
	 * is null.
	 */
	private boolean isTail(int position){
		return null != wifiList && position + 1 == wifiList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if( convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.camtalk_wifilist_item2, null);
			mViewBuffer = new ItemViewBuffer(convertView);
        	convertView.setTag(mViewBuffer);
        }else{
        	mViewBuffer = (ItemViewBuffer)convertView.getTag();
        }
		
		final CamtalkSearchWifi wifi = getItem(position);
        
        mViewBuffer.nameTV.setText(wifi.ssid);
        // Both visibility branches are needed because a recycled row keeps the previous row's
        // state.
        if( wifi.connected){
        	mViewBuffer.isCheckedImg.setVisibility(View.VISIBLE);
        }else{
        	mViewBuffer.isCheckedImg.setVisibility(View.INVISIBLE);
        }
        // Hiding the line on the tail row leaves no separator below the final network.
        if( isTail(position) ){
        	mViewBuffer.gapLine.setVisibility(View.GONE);
        }else{
        	mViewBuffer.gapLine.setVisibility(View.VISIBLE);
        }
        
        // A null or non-numeric rssi leaves 0; the value only picks a branch, and every branch
        // gives the same icon.
        int tmp = 0;
        try{
        	tmp = Integer.parseInt(wifi.rssi);
        }catch(Exception e) {
        	e.printStackTrace();
        }
        
    	// Only "OPEN", in any case, takes the open branch; null takes the secured one.
    	if ("OPEN".equalsIgnoreCase(wifi.encryption)) {
    		setOpenWifiIcon(mViewBuffer.wifiInfo, tmp);
    	} else {
    		setSecurityWifiIcon(mViewBuffer.wifiInfo, tmp);
    	}
        
		return convertView;
	}
	
	/**
	 * Every bucket sets ic_arrow_right, so level does not change the image; the thresholds match
	 * the other adapter's.
	 */
	public void setOpenWifiIcon(ImageView iv, int level){
    	if (level < 25) {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
    	else if (level < 50) {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
    	else if (level < 75) {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
    	else {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
	}
	
	public void setSecurityWifiIcon(ImageView iv, int level){
    	if (level < 25) {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
    	else if (level < 50) {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
    	else if (level < 75) {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
    	else {iv.setBackgroundResource(R.drawable.ic_arrow_right);}
	}

}
