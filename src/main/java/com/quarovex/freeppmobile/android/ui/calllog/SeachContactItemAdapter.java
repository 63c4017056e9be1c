/*
 * Binds a list of contacts to rows of a search result list, showing each contact's name, one of
 * its numbers with the searched text highlighted, and a photo. setContactData replaces the rows
 * and the search text. getView reuses row views through a tag-held ItemViewBuffer, works out which
 * of a contact's numbers a row shows from neighbouring rows with the same contact id, and passes
 * that number through matchNumber. Photos start as a placeholder and are swapped in by
 * loadHeaderImg only when the image loader already has them cached. The detail button opens a
 * contact detail screen for the row's contact.
 */
package com.quarovex.freeppmobile.android.ui.calllog;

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

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.contact.ContactDetailCallLogActivity;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeachContactItemAdapter extends BaseAdapter
{

    private Context mContext;
    /**
     * One span instance is built from app resources when the class loads and is reused for every
     * highlighted number.
     */
    private static BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Freepp.context.getResources().getColor(R.color.trgb_fffff100));
    private static int HIGH_LIGHT_FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    /**
     * Search text set by setContactData; matchNumber highlights its first occurrence in each row's
     * number.
     */
    private String mSeachNumber = null;
    /**
     * Last image request made for each row ImageView; a recycled view's entry is overwritten when
     * it is bound to a new row.
     */
    private HashMap<ImageView, ImageRequest> mHeaderImgs;
    private List<Contact> mContactData;

    /**
     * constructor
     */
    public SeachContactItemAdapter(Context context)
    {
        mContext = context;
        mHeaderImgs = new HashMap<ImageView, ImageRequest>();
        mContactData = new ArrayList<Contact>();
    }

    /**
     * Copies data into the adapter's own list, so the caller's list can change afterwards; it does
     * not notify observers itself.
     */
    public void setContactData(List<Contact> data,String num)
    {
        mContactData.clear();
        mContactData.addAll(data);
        mSeachNumber = num;
    }

    @Override
    public int getCount()
    {
        return mContactData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mContactData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Holder of the row most recently bound; getView reassigns it on every call, either from a new
     * inflate or from the recycled view's tag.
     */
    private ItemViewBuffer mViewBuffer;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.calllog_contact_item, null);
            mViewBuffer = new ItemViewBuffer(convertView);
            convertView.setTag(mViewBuffer);
        } else
        {
            mViewBuffer = (ItemViewBuffer) convertView.getTag();
        }
        final Contact contactObj = mContactData.get(position);
        String showName = contactObj.getDisplayNumber();
        boolean isService = false;
        if (!TextUtils.isEmpty(contactObj.getDisplayName()))
        {
            showName = contactObj.getDisplayName();
        }
        // Resetting to a placeholder first keeps a recycled row from showing the previous
        // contact's photo until a cached image, if any, is applied by loadHeaderImg.
        if (isService)
        {
            mViewBuffer.headerImg.setImageResource(R.drawable.ic_specific_conversation);
        } else
        {
            mViewBuffer.headerImg.setImageResource(R.drawable.contact_header);
        }

        mViewBuffer.nameTV.setText(showName);

        // Every row but the last shows the short divider, and the last row shows the full-width
        // one.
        if (position != getCount() - 1)
        {
            mViewBuffer.lineLack.setVisibility(View.VISIBLE);
            mViewBuffer.lineAll.setVisibility(View.GONE);
        } else
        {
            mViewBuffer.lineLack.setVisibility(View.GONE);
            mViewBuffer.lineAll.setVisibility(View.VISIBLE);
        }
        String DisplayNumber = null;
        int dataSize = contactObj.getContactData().size();
        // A contact with a single number, or the row at position 0, shows the first number.
        if(1 == dataSize || position ==0)
        {
            DisplayNumber = contactObj.getContactData().get(0).getData1();
        }else
        {
            // A contact with several numbers occupies consecutive rows; pick the number matching this row's offset
            for(int i = 1; i<=dataSize; i++)
            {
                Contact contact1 = mContactData.get(position-i);
                // While walking back, the first row of another contact means this row is that
                // contact's i-th row, so number index i-1 is shown; for rows B, A, A where A has
                // two numbers, position 2 sees A at i=1 and B at i=2, giving index 1.
                if(contactObj.getContactId()!=contact1.getContactId())
                {
                    DisplayNumber = contactObj.getContactData().get(i-1).getData1();
                    break;
                }
                if(contactObj.getContactId()==contact1.getContactId())
                {
                    // Reaching row 0 still on the same contact means this row holds number index
                    // i; for rows A, A, A at position 2, i reaches 2 at row 0 and index 2 is
                    // shown. If the loop ends without a break, DisplayNumber stays null.
                    if(position-i == 0)
                    {
                        DisplayNumber = contactObj.getContactData().get(i).getData1();
                        break;
                    }
                    continue;
                }
            } 
        }
        // The highlighted text is stored on the Contact itself; it is null when there is no number
        // or no match, and then the plain number is shown.
        contactObj.setHighLightDisplayNumber(matchNumber(DisplayNumber, mSeachNumber));
        mViewBuffer.numberTV.setText(TextUtils.isEmpty(contactObj.getHighLightDisplayNumber()) ? DisplayNumber : contactObj
                .getHighLightDisplayNumber());
        int photoType;
        String photoContent;
        // A positive photo id keys the image request by photo id, otherwise by contact id, each
        // with its own request type code.
        if (contactObj.getPhotoId() > 0)
        {
            photoType = 502;
            photoContent = String.valueOf(contactObj.getPhotoId());
        } else
        {
            photoType = 501;
            photoContent =  String.valueOf(contactObj.contactId); 
        }
        loadHeaderImg(DisplayNumber, photoType, photoContent, mViewBuffer.headerImg);
        // A new listener is set on every bind, so a recycled button opens the contact of its
        // current row; the extras carry the contact's display number rather than the number chosen
        // for the row.
        mViewBuffer.detailButton.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SeachContactItemAdapter.this.mContext, ContactDetailCallLogActivity.class);
                intent.putExtra("key.number", contactObj.getDisplayNumber());
                intent.putExtra("key.tab", 1);
                intent.putExtra("key.contactId", contactObj.getContactId());
                SeachContactItemAdapter.this.mContext.startActivity(intent);
            }
            
        });
        return convertView;
    }

    /**
     * Returns null for an empty number or when filter does not occur in it; otherwise a copy of
     * number with only the first match highlighted. Example: number 0912345678 and filter 345 give
     * start 4 and end 7, so characters 4 to 6 get the background.
     */
    public static SpannableStringBuilder matchNumber(String number, String filter)
    {
        SpannableStringBuilder spannableStringBuilder = null;
        if (TextUtils.isEmpty(number))
        {
            return spannableStringBuilder;
        }
        int start = number.indexOf(filter);
        if (start != -1)
        {
            int end = start + filter.length();
            spannableStringBuilder = new SpannableStringBuilder(number);
            spannableStringBuilder.setSpan(backgroundColorSpan, start, end, HIGH_LIGHT_FLAG);
        }
        return spannableStringBuilder;
    }

    /**
     * Holds the row's child views, found once at inflate time, so later binds skip repeated
     * findViewById lookups.
     */
    private class ItemViewBuffer
    {
        ImageView headerImg;
        TextView nameTV;
        TextView numberTV;
        View detailButton;
        View lineLack;
        View lineAll;
        ItemViewBuffer(View convertView)
        {
            headerImg = (ImageView) convertView.findViewById(R.id.calllog_contact_photo);
            nameTV = (TextView) convertView.findViewById(R.id.contact_name);
            numberTV = (TextView) convertView.findViewById(R.id.contact_number);
            detailButton = convertView.findViewById(R.id.detailButton);
            lineLack = convertView.findViewById(R.id.calllog_line_lack);
            lineAll = convertView.findViewById(R.id.calllog_line_all);
        }
    }

    /**
     * Records the request against the view before querying the cache, then sets the drawable only
     * on a cache hit that has a bitmap; on a miss the view keeps its placeholder. A photoType of 0
     * records no request for the view.
     */
    public void loadHeaderImg(String contactNumber, int photoType, String content, ImageView imageView)
    {

        if (photoType == 0)
        {
            mHeaderImgs.put(imageView, null);
        } else
        {
            ImageRequest req = new ImageRequest();
            req.type = photoType;
            req.requester = contactNumber;
            req.key = content;
            req.isSquare = false;
            mHeaderImgs.put(imageView, req);
            ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
            if (imgResult != null)
            {
                if (imgResult.getBitmap() != null)
                {
                    imageView.setImageDrawable(imgResult.newDrawable(mContext));
                }
            }

        }

    }
}
