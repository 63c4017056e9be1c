/*
 * Adapts a list of CamtalkContactEntity items to list rows built from the same layout as the
 * contact list. getView inflates a row or reuses a recycled one through the holder kept in its
 * tag, then sets only the entity's display name. loadHeaderImg is a public helper that builds an
 * image request, records it per image view in mHeaderImgs, and applies a bitmap only when
 * ImageAsyncLoader already has it cached.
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
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkContactEntity;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CamtalkDevicesContactNeoAdapter extends BaseAdapter{
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private ItemViewBuffer mViewBuffer;
    /**
     * Holds the caller's list itself, so later changes to that list change getCount and getItem.
     */
    List<CamtalkContactEntity> rawContacts;
    private HashMap<ImageView, ImageRequest> mHeaderImgs;
    private Context mContext;

    public CamtalkDevicesContactNeoAdapter(Context context,ArrayList<CamtalkContactEntity> result) {
        mContext = context;
        // A null result becomes an empty list, so the adapter shows no rows instead of throwing.
        if(result==null){
            rawContacts = new ArrayList<CamtalkContactEntity>();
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
        // The position doubles as the id, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated once and gets its holder in the tag; recycled rows reuse that
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.camtalk_contact_list_item, null);
            mViewBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mViewBuffer);
        } else {
            mViewBuffer = (ItemViewBuffer) convertView.getTag();
        }

        final CamtalkContactEntity mDeviceContact = rawContacts.get(position);

        mViewBuffer.nameTV.setText(mDeviceContact.getDisplayName());

        if (rawContacts.size() > 0 ) {
        }
        return convertView;
    }



    public void loadHeaderImg(String contactNumber, int photoType, String content,
                              ImageView imageView) {
        // A photoType of 0 maps the view to no request and does not touch its image.
        if (photoType == 0) {
            mHeaderImgs.put(imageView, null);
        } else {
            ImageRequest req = new ImageRequest();
            req.type = photoType;
            req.requester = contactNumber;
            req.key = content;
            req.isSquare = false;
            // Replaces any earlier request mapped to the same view.
            mHeaderImgs.put(imageView, req);
            // Only a cached image is shown here
            ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
            // On a cache miss nothing is set, so the view keeps whatever image it already had.
            if (imgResult != null && imgResult.getBitmap() != null) {
                imageView.setImageBitmap(imgResult.getBitmap());
            }
        }
    }


    /**
     * Caches a row's image and name views, looked up by id once per inflated row.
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
