/*
 * Shows one small header image per selected entry, in the order of the given list of number
 * strings. For each row, getView looks the number up in the contact list and the vcard map, either
 * of which may be null. A contact photo id takes precedence over a vcard photo. The chosen request
 * goes to ImageAsyncLoader and its returned bitmap is used when present. A row that has no photo
 * keeps a placeholder drawable. Recycled row views carry an ItemViewBuffer in their tag, so the
 * image view is found only once per inflated row.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;

import java.util.List;
import java.util.Map;

/**
 * Shows the header images of the selected conversation users
 */
public class SelectedUserAdapter extends BaseAdapter {

    private Context                     mContext;

    /**
     * Number strings, one per row. The constructor stores the caller's list reference rather than
     * a copy, so getCount and getView always read its current contents.
     */
    private List<String>                mSelectedDatas;
    /**
     * Holder of the row currently being bound. It is reassigned on every getView call, so it is
     * only meaningful inside that call.
     */
    private ItemViewBuffer              mViewBuffer;
    /**
     * Either source may be null; getView then skips that lookup and treats the entry as having no
     * data from it.
     */
    private IndexedList                 mContactData;
    private Map<String, VcardUiEntity>  mVcards;

    public SelectedUserAdapter(Context context, List<String> selectedDatas, IndexedList contactDatas, Map<String, VcardUiEntity> vcards) {
        mContext = context;
        mSelectedDatas = selectedDatas;
        mContactData = contactDatas;
        mVcards = vcards;
    }

    @Override
    public int getCount() {
        return mSelectedDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mSelectedDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated only when there is no recycled view; the holder is stored in the
        // tag so recycled rows reuse it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.selected_convuser_item, null);
            mViewBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mViewBuffer);
        } else {
            mViewBuffer = (ItemViewBuffer) convertView.getTag();
        }

        String e164Num = mSelectedDatas.get(position);
        // An entry equal to "+1" gets a fixed default image, with no contact or vcard lookup.
        if (e164Num.equals("+1")) {
            mViewBuffer.headerImg.setImageResource(R.drawable.ic_selecteduser_default_headerimg);
        } else {
            // The placeholder is set first so that a recycled row never keeps the previous user's
            // photo when this user has none.
            mViewBuffer.headerImg.setImageResource(R.drawable.contact_header);
            Contact tempContact = null;
            if (mContactData != null) {
                tempContact = (Contact) mContactData.get(e164Num);
            }
            VcardUiEntity tempVcard = null;
            if (mVcards != null) {
                tempVcard = mVcards.get(e164Num);
            }

            // 502: contact photo by photo id, 503: vcard photo by number
            int photoType = 0;
            String photoKey = null;
            // A positive photo id wins even if a vcard photo also exists; for example, photo id 17
            // gives type 502 with key "17".
            if (tempContact != null && tempContact.getPhotoId() > 0) {
                photoType = 502;
                photoKey = String.valueOf(tempContact.getPhotoId());
            } else if (tempVcard != null && tempVcard.isHavePhoto()) {
                photoType = 503;
                photoKey = e164Num;
            }
            // A photoType of 0 means neither source has a photo, so no request is built.
            if (photoType > 0) {
                ImageRequest req = new ImageRequest();
                req.type = photoType;
                req.requester = e164Num;
                req.key = photoKey;
                req.isSquare = false;
                // The returned result is applied only if it already carries a bitmap; otherwise
                // the placeholder set above stays.
                ImageResult imgResult = ImageAsyncLoader
                        .sendPendingRequestQuryCache(req);
                if (imgResult != null && imgResult.getBitmap() != null)
                    mViewBuffer.headerImg.setImageBitmap(imgResult.getBitmap());
            }
        }
        return convertView;
    }

    /**
     * Caches the row's image view so findViewById runs once per inflated view.
     */
    private class ItemViewBuffer {
        ImageView headerImg;

        ItemViewBuffer(View convertView) {
            headerImg = (ImageView) convertView
                    .findViewById(R.id.select_contact_photo);
        }
    }
}
