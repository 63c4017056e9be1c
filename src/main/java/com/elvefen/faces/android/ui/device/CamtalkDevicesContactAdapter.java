/*
 * Binds a list of Contact entries to list rows that each show a display name and a header image.
 * getView reuses a recycled row through the holder kept in its tag, sets the name, then chooses an
 * image request keyed by photo id when one is positive and by contact id otherwise, and passes it
 * to loadHeaderImg. loadHeaderImg records the request against the row's image view in mHeaderImgs
 * and shows only a bitmap that ImageAsyncLoader already has cached.
 */
package com.elvefen.faces.android.ui.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CamtalkDevicesContactAdapter extends BaseAdapter {

    /**
     * Holder of the row being bound; it is reassigned on every getView call, so it is only
     * meaningful during that call.
     */
    private ItemViewBuffer mViewBuffer;
    /**
     * Kept by reference, not copied, so later changes to the caller's list change what getCount
     * and getItem report.
     */
    List<Contact> rawContacts;
    private HashMap<ImageView, ImageRequest> mHeaderImgs;
    private Context mContext;

    public CamtalkDevicesContactAdapter(Context context,ArrayList<Contact> result) {
    	mContext = context;
    	// A null result becomes an empty list, so getCount returns 0 instead of throwing.
    	if(result==null){
    		rawContacts = new ArrayList<Contact>();
    	} else {
            rawContacts = result;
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
        // The position doubles as the id, so ids stay tied to an item only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated once and gets a holder stored in its tag; a recycled row hands its
        // holder back and skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.camtalk_contact_list_item, null);
            mViewBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mViewBuffer);
        } else {
            mViewBuffer = (ItemViewBuffer) convertView.getTag();
        }

        final Contact mDeviceContact = rawContacts.get(position);

        mViewBuffer.nameTV.setText(mDeviceContact.getDisplayName());

        if (rawContacts.size() > 0 ) {
            int photoType;
            String photoContent;
            // For example, photo id 42 gives TYPE_REQ_HEADERIMG_BY_PHOTOID with key "42"; a photo
            // id of 0 or less falls back to the contact id as the key.
            if (mDeviceContact.getPhotoId() > 0) {
                photoType = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
                photoContent = String.valueOf(mDeviceContact.getPhotoId());
            } else {
                photoType = ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID;
                photoContent = String.valueOf(mDeviceContact.contactId);
            }
            // The display name is passed as the contactNumber argument and becomes the request's
            // requester.
            loadHeaderImg(mDeviceContact.getDisplayName(), photoType, photoContent, mViewBuffer.headerImg);
        }
        return convertView;
    }

    

    public void loadHeaderImg(String contactNumber, int photoType, String content,
            ImageView imageView) {
        // A photoType of 0 maps the view to no request and leaves its current image untouched.
        if (photoType == 0) {
            mHeaderImgs.put(imageView, null);
        } else {
            ImageRequest req = new ImageRequest();
            req.type = photoType;
            req.requester = contactNumber;
            req.key = content;
            req.isSquare = false;
            // put replaces any earlier request for the same view, so a recycled view is mapped
            // only to the request of the row it now shows.
            mHeaderImgs.put(imageView, req);
            // Only a cached image is shown here
            ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
            // On a cache miss the view is cleared, so it never shows the bitmap of the row it
            // showed before.
            if (imgResult != null && imgResult.getBitmap() != null) {
                imageView.setImageBitmap(imgResult.getBitmap());
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }


    /**
     * Caches the row's image and name views so a recycled row needs no fresh lookups.
     */
    private class ItemViewBuffer {

        ImageView headerImg;
        TextView nameTV;

        ItemViewBuffer(View convertView) {
            headerImg = (ImageView) convertView
                    .findViewById(R.id.devices_search_item_contact_img);
            nameTV = (TextView) convertView
                    .findViewById(R.id.devices_search_item_name);
        }
    }
    

}
