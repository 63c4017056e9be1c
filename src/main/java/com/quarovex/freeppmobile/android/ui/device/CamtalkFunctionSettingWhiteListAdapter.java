/*
 * Backs a list of contacts, showing each one's display name and a header image taken from an image
 * cache by photo id or, failing that, by contact id. Row views are reused through a holder stored
 * in each view's tag, and setListType(1) makes the remove icon visible on rows as they are bound.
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
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CamtalkFunctionSettingWhiteListAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list itself, so changes the caller makes show after notifyDataSetChanged;
	 * a null list becomes an empty one.
	 */
	List<Contact> rawContacts;
	// Context
	private Context mContext;
	private ItemViewBuffer mViewBuffer;
	/**
	 * Maps each header ImageView to the request last bound to it; rebinding a recycled view
	 * replaces its entry, and type 0 stores null.
	 */
	private HashMap<ImageView, ImageRequest> mHeaderImgs;
	
	// 1 shows the remove icon on each item
	private int listType=0;
	
	public CamtalkFunctionSettingWhiteListAdapter(Context context, ArrayList<Contact> result) {
		this.mContext = context;
		if(result==null){
			rawContacts= new ArrayList<Contact>();
		}else{
			this.rawContacts = result;
		}
		
		mHeaderImgs = new HashMap<ImageView, ImageRequest>();
	}

	@Override
	public int getCount() {
		return rawContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return rawContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.camtalk_function_setting_answer_wlist_item, null);
			// The holder saves repeated findViewById calls when Android passes back a recycled
			// row.
			mViewBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mViewBuffer);

		} else {
			mViewBuffer = (ItemViewBuffer) convertView.getTag();
		}
		Contact mDeviceContact = rawContacts.get(position);
		if(listType == 1)
			{
				mViewBuffer.removeImg.setVisibility(View.VISIBLE);
			}
			
		mViewBuffer.wlistname.setText(mDeviceContact.getDisplayName());
		if (rawContacts.size() > 0) {
			// A positive photo id wins: photo id 42 gives TYPE_REQ_HEADERIMG_BY_PHOTOID with key
			// "42", while photo id 0 falls back to the avatar looked up by contact id.
			int requestType = ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID;
			String requestContent = String.valueOf(mDeviceContact.contactId);
			if (mDeviceContact.getPhotoId() > 0) {
				requestType = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
				requestContent = String.valueOf(mDeviceContact.getPhotoId());
			}
			loadHeaderImg(mDeviceContact.getDisplayNumber(),requestType
					,requestContent,mViewBuffer.headerImg );
		}
		
		return convertView;
	}

	public void loadHeaderImg(String contactNumber, int requestType,String requestContent,ImageView view)
    {
        // Type 0 records no request and leaves the image view as it is.
        if(requestType == 0)
        {
            mHeaderImgs.put(view, null);
        }
        else
        {
            ImageRequest req = new ImageRequest();
            req.type = requestType;
            req.requester = contactNumber;
            req.key = requestContent;
            req.isSquare = false;
            mHeaderImgs.put(view, req);
            // Only a bitmap that is already cached is shown straight away; otherwise the default
            // contact header drawable is set.
            ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
            if(imgResult != null && imgResult.getBitmap() != null)
            {
                view.setImageBitmap(imgResult.getBitmap());
            }
            else
            {
            	view.setImageResource(R.drawable.contact_header);
            }
        }
    }
	   public void setListType(int type){
			listType = type;
	}
	
	/**
	 * Holds the three row views found once per inflated row.
	 */
	private class ItemViewBuffer {
		ImageView headerImg;
		ImageView removeImg;
		TextView wlistname;
	

		ItemViewBuffer(View convertView) {
			headerImg = (ImageView) convertView.findViewById(R.id.wlist_item_img);
			removeImg  = (ImageView) convertView.findViewById(R.id.wlist_item_remove_img);
			wlistname = (TextView) convertView.findViewById(R.id.wlist_item_name);
			
		}
	}

}
