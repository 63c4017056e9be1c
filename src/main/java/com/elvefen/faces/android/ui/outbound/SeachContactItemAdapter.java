/*
 * List adapter for contacts that match a searched number; each row shows the name, one of the
 * contact's numbers with the matched digits highlighted, an avatar placeholder and a detail
 * button. setContactData copies the list and search text but does not notify observers itself.
 * getView reuses row views through a tag holder and picks which number to show from the contact's
 * position among adjacent rows of the same contact. It records an avatar image request per
 * ImageView in a map, and the detail button opens the contact detail activity.
 */
package com.elvefen.faces.android.ui.outbound;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.ContactDetailCallLogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeachContactItemAdapter extends BaseAdapter {
    
    private List<Contact> mContactData;
    private String mSeachNumber = null;
    
    /**
     * One entry per row ImageView; recycled views overwrite their previous request.
     */
    private HashMap<ImageView,ImageRequest> mHeaderImgs;
    /**
     * Holder of the row most recently bound; getView reassigns it on every call.
     */
    private ItemViewBuffer mViewBuffer;
    private Context mContext;
    
    public SeachContactItemAdapter(Context context) {
        mContext = context;
        mHeaderImgs = new HashMap<ImageView,ImageRequest>();
        mContactData = new ArrayList<Contact>();
    }
    
    /**
     * The list is copied into the adapter's own list, so later changes to contactList do not
     * affect the rows.
     */
    public void setContactData(List<Contact> contactList, String seachNumber) { 
        mContactData.clear();
        mContactData.addAll(contactList);
        mSeachNumber = seachNumber;
    }
    
    @Override
    public int getCount() {
        return mContactData.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mContactData.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String number = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.calllog_contact_item, null);
            mViewBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mViewBuffer);
        } else {
            mViewBuffer = (ItemViewBuffer) convertView.getTag();
        }
        
        final Contact contact = mContactData.get(position);
        String displayNumber = contact.getDisplayNumber();
        String displayName = !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName():displayNumber;
        
        mViewBuffer.headerImg.setImageResource(R.drawable.sidebar_avatar_individual_default);
        mViewBuffer.nameTV.setText(displayName );
        
        // The last row shows the full-width divider; every other row shows the short one.
        if(position != getCount() - 1) {
            mViewBuffer.lineLack.setVisibility(View.VISIBLE);
            mViewBuffer.lineAll.setVisibility(View.GONE);
        } else {
            mViewBuffer.lineLack.setVisibility(View.GONE);
            mViewBuffer.lineAll.setVisibility(View.VISIBLE);
        }
        
        // Rows of one contact appear consecutively, one per number, and the row's offset within
        // that run selects the number.
        int dataSize = contact.getContactData().size();
        
        if(dataSize == 1 || position == 0) {
            number = ((ContactData) contact.getContactData().get(0)).getData1();
        } else {
            // Walk back over earlier rows. If row position-index belongs to another contact, this
            // row is the index-th of the run and uses number index-1. If the walk reaches row 0
            // still on this contact, the run starts at row 0 and uses number index. For example,
            // with rows 0:A, 1:A, 2:A, position 2 reaches row 0 at index 2 and shows A's third
            // number. With rows 0:B, 1:A, 2:A, it stops at row 0 and shows A's second number.
            for (int index = 1; index <= dataSize; index++) {
                if(contact.getContactId() != mContactData.get(position-index).getContactId()) {
                    number = ((ContactData) contact.getContactData().get(index-1)).getData1();
                    break;
                } else if(position-index == 0) {
                    number = ((ContactData) contact.getContactData().get(index)).getData1();
                    break;
                }
            }
        }
        contact.setHighLightDisplayNumber(matchNumber(number, mSeachNumber));
        // Falls back to the plain number when there is no match to highlight.
        mViewBuffer.numberTV.setText(TextUtils.isEmpty(contact.getHighLightDisplayNumber()) ? number:contact.getHighLightDisplayNumber());
        
        int type;
        String key;
        if(contact.getPhotoId() > 0) {
            // contact thumbnail by photo id
            type = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
            key = String.valueOf(contact.getPhotoId());
        } else {
            // device contact by contact id
            type = ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID;
            key = String.valueOf(contact.contactId);
        }
        
        loadHeaderImg(number,type,key,mViewBuffer.headerImg);
        
        mViewBuffer.detailButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ContactDetailCallLogActivity.class);
                intent.putExtra(ContactDetailCallLogActivity.KEY_NUMBER, contact.getDisplayNumber());
                intent.putExtra(ContactDetailCallLogActivity.KEY_TAB, ContactDetailCallLogActivity.TAB_CONTACT);
                intent.putExtra(ContactDetailCallLogActivity.KEY_ID, contact.getContactId());
                mContext.startActivity(intent);
            }
        });
        
        return convertView;
    }
    
    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    private class ItemViewBuffer {
        ImageView headerImg;
        TextView nameTV;
        TextView numberTV;
        View detailButton;
        View lineLack;
        View lineAll;

        ItemViewBuffer(View view) {
            headerImg = (ImageView) view.findViewById(R.id.calllog_contact_photo);
            nameTV = (TextView) view.findViewById(R.id.contact_name);
            numberTV = (TextView) view.findViewById(R.id.contact_number);
            detailButton = view.findViewById(R.id.detailButton);
            lineLack = view.findViewById(R.id.calllog_line_lack);
            lineAll = view.findViewById(R.id.calllog_line_all);
        }
    }
    
    /**
     * One span instance shared by all highlights; it is built when the class loads, so
     * Freepp.context must be set by then.
     */
    private static BackgroundColorSpan backgroundColorSpan = 
            new BackgroundColorSpan(Freepp.context.getResources().getColor(R.color.trgb_fffff100));
    private static int HIGH_LIGHT_FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    
    /**
     * Highlights only the first occurrence of guestNumber, which must be non-null once hostNumber
     * is non-empty. For example, host "0912345678" and guest "345" give start 4 and end 7. It
     * returns null for an empty host or when there is no match.
     */
    public static SpannableStringBuilder matchNumber(String hostNumber, String guestNumber) {
        if (TextUtils.isEmpty(hostNumber)) {
            return null;
        }

        int start = hostNumber.indexOf(guestNumber);
        if (start == -1) {
            return null;
        }

        int end = start + guestNumber.length();
        SpannableStringBuilder highlight = new SpannableStringBuilder(hostNumber);
        highlight.setSpan(backgroundColorSpan, start, end, HIGH_LIGHT_FLAG);
        return highlight;
    }
    
    /**
     * Type 0 stores a null request for the view. Otherwise a new non-square request with the given
     * requester and key replaces any earlier one for that view.
     */
    public void loadHeaderImg(String reqeuster,int type,String key,ImageView imageView) {
        // type 0: no image to load
        if(0 == type) {
            mHeaderImgs.put(imageView, null);
            return;
        }
        ImageRequest request;
        request = new ImageRequest();
        request.type = type;
        request.requester = reqeuster;
        request.key = key;
        request.isSquare = false;

        mHeaderImgs.put(imageView, request);
    }
    
   

}
