/*
 * Supplies list rows for navigation items, each showing a name, an info line and an icon from a
 * URL. Rows are recycled through a ViewHolder stored in the view tag. The icon is shown only if it
 * is already in a local file named by the MD5 of its URL. Otherwise a download is requested
 * through NavigationManager, provided the shared HTTP kit reports no active transfer for that
 * file.
 */
package com.quarovex.freeppmobile.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.entity.NavigationItem;
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.manager.impl.NavigationManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Md5Util;

import java.io.File;
import java.util.List;

public class NavigationAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so the caller's later changes to the list show through here.
	 */
	private List<NavigationItem> mNavigationItemList;
	private LayoutInflater mInflater;
	private Context mContext;
	
    public NavigationAdapter(Context context,
            List<NavigationItem> navigationItemList) {
        mContext = context;
        mNavigationItemList = navigationItemList;
        mInflater = LayoutInflater.from(context);
        
    }

    /**
     * Only swaps the reference. Callers must call notifyDataSetChanged for the list to redraw.
     */
    public void setData(List<NavigationItem> navigationItemList) {
    	mNavigationItemList = navigationItemList;
    }
    
    public int getCount() {
        return mNavigationItemList.size();
    }

    public Object getItem(int position) {
        return mNavigationItemList.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable when items move.
     */
    public long getItemId(int position) {
        return position;
    }


    /**
     * A recycled view reuses the holder found in its tag. Only a new view is inflated and looked
     * up.
     */
    public View getView(int position, View view, ViewGroup viewgroup) {
        ViewHolder viewholder = null;
        NavigationItem item = mNavigationItemList.get(position);
        if (view == null) {
            view = mInflater.inflate(R.layout.navigation_item, null);
            viewholder = new ViewHolder();
            viewholder.icon = (ImageView) view.findViewById(R.id.iv_pic);
            viewholder.name = (TextView) view.findViewById(R.id.tv_name);
            viewholder.info = (TextView) view.findViewById(R.id.tv_info);
            view.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) view.getTag();
        }
        viewholder.name.setText(item.name);
        viewholder.info.setText(item.info);
        
        // When iconUrl is empty or no bitmap comes back, the ImageView keeps whatever it showed
        // before.
        showIcon(item.iconUrl, viewholder.icon);
        return view;
    }

    private void showIcon(String iconUrl, ImageView image) {
    	if (!TextUtils.isEmpty(iconUrl)) {
    		// The same URL always maps to the same file path, so the file check and the transfer
    		// query use one key.
    		String key =  ConvMMSConstant.IMAGE_PATH + Md5Util.getMD5(iconUrl);
			if (!new File(key).exists()) {
				// start a download only when no transfer for this file is in progress
				NewHttpKit.Status rst = Freepp.http_kit.query(key);
				if (NewHttpKit.Status.FINISHED == rst) {
					NavigationManager.getInstance().downloadSquareImage(iconUrl, key);
				}
			} else {
				ImageRequest targetReq = new ImageRequest();
				targetReq.type = 517;
				// Asks the loader for a 120 by 120 image of the cached file.
				targetReq.imageHeight = 120;
				targetReq.imageWidth = 120;
				targetReq.key = key;
				targetReq.view = image;
				// A null result or null bitmap leaves the image unchanged.
				ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(targetReq);
				if (imgResult != null && imgResult.getBitmap() != null) {
					Bitmap image_bitmap = imgResult.getBitmap();
					image.setImageBitmap(image_bitmap);
				}
			}
    	}
    }
    
    public static class ViewHolder {

    	public ImageView icon;
        public TextView name;
        public TextView info;
    }
}
