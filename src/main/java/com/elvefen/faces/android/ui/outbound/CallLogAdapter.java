/*
 * Shows a list of Calllog entries as rows. getView inflates or reuses a row, caches its child
 * views in a CalllogView holder kept as the row's tag, then fills in name, number, date and time.
 * The date label comes from the base class's getCallogTime. The detail button opens
 * ContactDetailCallLogActivity for that number. changeData and removeItem replace or shrink the
 * list and call notifyDataSetChanged so the list redraws.
 */
package com.elvefen.faces.android.ui.outbound;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.ContactDetailCallLogActivity;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

public class CallLogAdapter extends BaseCalllogAdapter {
    private List<Calllog> mData;
    /**
     * This is scratch state: it holds the holder of whichever row getView is currently binding.
     */
    private CalllogView mCalllogView;
    private ContactManager mContactManager;

    private Context mCalllogAdpterContext;
    private AsyLoaderNumberName mAsyLoaderNumberName;

    private class CalllogView {
        TextView name;
        TextView number;
        TextView date;
        TextView type;
        TextView time;
        ImageView callType;
        View detailButton;
        View lineLack;
        View lineAll;
    }

    public void findView(CalllogView view, View v) {
        view.time = (TextView) v.findViewById(R.id.recent_time);
        view.date = (TextView) v.findViewById(R.id.recent_date);
        view.name = (TextView) v.findViewById(R.id.recent_name);
        view.number = (TextView) v.findViewById(R.id.recent_number);
        view.callType = (ImageView) v.findViewById(R.id.callType);
        view.type = (TextView) v.findViewById(R.id.recent_number_type);
        view.detailButton = (View) v.findViewById(R.id.detailButton);
        view.lineLack = (View) v.findViewById(R.id.calllog_line_lack);
        view.lineAll = (View) v.findViewById(R.id.calllog_line_all);
    }

    public CallLogAdapter(List<Calllog> data, Context c, AsyLoaderNumberName AsyLoaderNumberName) {
        mData = data;
        mCalllogAdpterContext = c;
        mAsyLoaderNumberName = AsyLoaderNumberName;
        mContactManager = ContactManagerImpl.getInstance();
    }

    /**
     * A null list reports zero rows, so getItem and getView, which index mData directly, are not
     * reached for it.
     */
    public int getCount() {
        if (null != mData) {
            return mData.size();
        }
        return 0;
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void changeData(List<Calllog> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * remove(int) shifts later entries down, and the remaining count is returned; removing one of
     * three returns 2. The list must allow removal.
     */
    public int removeItem(int position) {
        mData.remove(position);
        notifyDataSetChanged();
        return mData.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mCalllogAdpterContext).inflate(R.layout.calllog_recent_item, null);
            mCalllogView = new CalllogView();
            findView(mCalllogView, convertView);
            // Storing the holder as the tag lets a recycled convertView skip the findViewById
            // lookups.
            convertView.setTag(mCalllogView);
        } else {
            mCalllogView = (CalllogView) convertView.getTag();
        }
        // itemData is final so the click listener can capture it. Each bind sets a new listener,
        // replacing the one left on a recycled row.
        final Calllog itemData = mData.get(position);
        // The name lookup runs synchronously for every row bound, through the contact id found for
        // the number. An empty name falls back to the STRID_056_033 string.
        String contactId = Util.getContactId(Freepp.context, itemData.number);
        String name = Util.getDisplayName(Freepp.context, contactId);
        if(TextUtils.isEmpty(name)){
            mCalllogView.name.setText(R.string.STRID_056_033);
        }else{
            mCalllogView.name.setText(name);
        }
        mCalllogView.number.setText(itemData.number);
        mCalllogView.date.setText(getCallogTime(itemData.startTime));
        mCalllogView.time.setText(DateUtils.formatDateTime(mCalllogAdpterContext,
                itemData.startTime, DateUtils.FORMAT_SHOW_TIME));
        // Set Icon and color
        Drawable drawable = null;
        // Every row gets the outgoing icon, the "Saving " label and the same color; no field of
        // the entry selects anything else.
        String callType = "Saving ";
        int colorId = 0;
        
        
        {
            // outgoing
            drawable = mCalllogAdpterContext.getResources().getDrawable(
                    R.drawable.ic_call_log_list_outgoing_call);
            mCalllogView.callType.setImageDrawable(drawable);
            callType += "";
            colorId = R.color.trgb_ffffa100;
        }

        if (null != callType) {
            mCalllogView.type.setText(callType);
        }

        mCalllogView.type.setTextColor(mCalllogAdpterContext.getResources()
                .getColor(colorId));

        // The last row shows lineAll and hides lineLack, and every other row does the reverse.
        // With 5 rows, only position 4 shows lineAll.
        if (position != (getCount() - 1)) {
            mCalllogView.lineLack.setVisibility(View.VISIBLE);
            mCalllogView.lineAll.setVisibility(View.GONE);
        } else {
            mCalllogView.lineLack.setVisibility(View.GONE);
            mCalllogView.lineAll.setVisibility(View.VISIBLE);
        }

        mCalllogView.detailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String callID = itemData.number;
                // numbers starting with '*' are skipped
                if (callID.startsWith("*")) {
                    return;
                }
                Contact contact = mContactManager.queryContactByNumber(callID);
                Intent intent = new Intent(mCalllogAdpterContext, ContactDetailCallLogActivity.class);
                intent.putExtra(ContactDetailCallLogActivity.KEY_NUMBER, callID);
                intent.putExtra(ContactDetailCallLogActivity.KEY_TAB, ContactDetailCallLogActivity.TAB_CALLLOG);
                // -1 is passed when no contact has the number.
                intent.putExtra(ContactDetailCallLogActivity.KEY_ID, contact != null ? contact.contactId : -1L);
                // startActivity is called on the constructor's context without a new-task flag, so
                // that context is expected to be an Activity.
                mCalllogAdpterContext.startActivity(intent);
            }
        });

        return convertView;
    }

}
