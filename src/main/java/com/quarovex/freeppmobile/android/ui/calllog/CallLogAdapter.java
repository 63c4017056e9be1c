/*
 * Binds a list of Calllog entries to recycled rows of the recent-calls list. Each row shows the
 * number, date and time, a direction icon, a coloured source label, a divider chosen by position,
 * and a detail button. The list is held by reference: changeData swaps it and removeItem changes
 * it, and each then calls notifyDataSetChanged. The name view goes to the AsyLoaderNumberName
 * given to the constructor. The detail button opens ContactDetailCallLogActivity with the number
 * and a contact id looked up through the ContactManager singleton.
 */
package com.quarovex.freeppmobile.android.ui.calllog;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Calllog;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.ui.contact.ContactDetailCallLogActivity;

import java.util.List;

public class CallLogAdapter extends BaseCalllogAdapter {
	private List<Calllog> mData;
	private Context mCalllogAdpterContext;
	/**
	 * Holder of the row currently being bound; it is reassigned on every getView call, so it only
	 * means something inside one call.
	 */
	private CalllogView mCalllogView;
	private AsyLoaderNumberName mAsyLoaderNumberName;
	private ContactManager mContactManager;
	/**
	 * View holder stored as each row's tag, so a recycled row skips the findViewById lookups.
	 */
	private class CalllogView {
		/** time text view */
		TextView time;
		/** date text view */
		TextView date;
		
		/** name text view */
		TextView name;
		/** number text view */
		TextView number;
		
		
		ImageView callType;
		
		TextView type;
		View detailButton;
		View lineLack;
		View lineAll;
	}
	
	/**
	 * Fills every holder field from a row inflated from calllog_recent_item; each id has to exist
	 * in that layout, or the setText calls in getView hit a null view.
	 */
	public void findView(CalllogView calllogView,View convertView) {

		calllogView.time = (TextView) convertView.findViewById(R.id.recent_time);
		calllogView.date = (TextView) convertView.findViewById(R.id.recent_date);
		calllogView.name = (TextView) convertView.findViewById(R.id.recent_name);
		calllogView.number = (TextView) convertView.findViewById(R.id.recent_number);
		calllogView.callType = (ImageView) convertView.findViewById(R.id.callType);
		calllogView.type = (TextView) convertView.findViewById(R.id.recent_number_type);
		calllogView.detailButton = convertView.findViewById(R.id.detailButton);
		calllogView.lineLack = convertView.findViewById(R.id.calllog_line_lack);
		calllogView.lineAll = convertView.findViewById(R.id.calllog_line_all);
	}

	public CallLogAdapter(List<Calllog> callLogEntries,Context context,AsyLoaderNumberName asyLoaderNumberName) {
		mData = callLogEntries;
		mCalllogAdpterContext = context;
		mAsyLoaderNumberName = asyLoaderNumberName;
		mContactManager = ContactManagerImpl.getInstance();
		
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of throwing.
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so after removeItem every later row's id shifts down by one.
		return position;
	}

	public void changeData(List<Calllog> data) {
		mData = data;
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the entry from the same list the caller passed in and returns what is left, e.g. 5
	 * entries, remove position 2, returns 4.
	 */
	public int removeItem(int position) {
		mData.remove(position);
		notifyDataSetChanged();
		return mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and its holder built once; a recycled row reuses the holder kept
		// in its tag.
		if(convertView == null) {
			convertView = LayoutInflater.from(mCalllogAdpterContext).inflate(R.layout.calllog_recent_item, null);
			mCalllogView = new CalllogView();
			findView(mCalllogView, convertView);
			convertView.setTag(mCalllogView);
		}else {
			mCalllogView = (CalllogView) convertView.getTag();
		}
		final Calllog itemData = mData.get(position);
		// The name view is handed to the loader together with the number instead of being set
		// here.
		mAsyLoaderNumberName.loadNumber(mCalllogView.name, itemData.number);
		mCalllogView.number.setText(itemData.number);
		mCalllogView.date.setText(getCallogTime(itemData.startTime));
		int formatFlags = DateUtils.FORMAT_SHOW_TIME;
		mCalllogView.time.setText(DateUtils.formatDateTime(mCalllogAdpterContext, itemData.startTime, formatFlags));
		
			
		// The stored type is tested first; the outbound flag picks the outgoing icon only when the
		// type is none of incoming, outgoing or missed.
		if (itemData.type == Const.INCOMING_TYPE) {
			mCalllogView.callType.setImageDrawable(mCalllogAdpterContext.getResources()
					.getDrawable(R.drawable.ic_call_log_list_incoming_call));
		} else if (itemData.type == Const.OUTGOING_TYPE) {
			mCalllogView.callType.setImageDrawable(mCalllogAdpterContext
					.getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call));
		} else if (itemData.type == Const.MISSED_TYPE) {
			mCalllogView.callType.setImageDrawable(mCalllogAdpterContext.getResources()
					.getDrawable(R.drawable.ic_call_log_list_missed_call));
		}else if (itemData.isOutboundCallLog()){
			mCalllogView.callType.setImageDrawable(mCalllogAdpterContext.getResources()
					.getDrawable(R.drawable.ic_call_log_list_outgoing_call));
		}
		
		// Outbound is tested before FreePP, so an entry that is both gets the Saving label;
		// anything else falls back to Phone.
		if(itemData.isOutboundCallLog()){
			mCalllogView.type.setText("Saving ");
			mCalllogView.type.setTextColor(mCalllogAdpterContext.getResources().getColor(R.color.trgb_ffffa100));
		}
		else if(itemData.isFreeppCallLog()){
			mCalllogView.type.setText("FreePP ");
			mCalllogView.type.setTextColor(mCalllogAdpterContext.getResources().getColor(R.color.trgb_ff39b100));
		}else{
			mCalllogView.type.setText("Phone ");
			mCalllogView.type.setTextColor(mCalllogAdpterContext.getResources().getColor(R.color.trgb_ff009cff));
		}

		// Both dividers are set on every bind because rows are recycled: with 5 entries, positions
		// 0 to 3 show the short line and position 4 the full one.
		if(position != getCount() - 1){
			mCalllogView.lineLack.setVisibility(View.VISIBLE);
			mCalllogView.lineAll.setVisibility(View.GONE);
		}else{
			mCalllogView.lineLack.setVisibility(View.GONE);
			mCalllogView.lineAll.setVisibility(View.VISIBLE);
		}
		mCalllogView.detailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// itemData is the entry from the bind that installed this listener; each rebind of
				// the row replaces the listener.
				Calllog calllog = itemData;
				String telNoStr = calllog.number;
				// numbers starting with "*" get no detail page
				if(telNoStr.startsWith("*")){
				}else{
					// A null contact means no saved contact matched the number, and -1 is sent as
					// the contact id instead.
					Contact contact = mContactManager.queryContactByNumber(telNoStr);
					Intent intent = new Intent(mCalllogAdpterContext, ContactDetailCallLogActivity.class);
					intent.putExtra("key.number", calllog.number);
					intent.putExtra("key.tab", 0);
					if(contact != null){
						intent.putExtra("key.contactId", contact.contactId);
					}else{
						// The cast makes the -1 extra a long rather than an int.
						intent.putExtra("key.contactId", (long)-1);
					}
					mCalllogAdpterContext.startActivity(intent);
					
				}
			}
		});
		
		return convertView;
	}
	
}
