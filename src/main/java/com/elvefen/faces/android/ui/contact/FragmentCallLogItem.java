/*
 * Shows the call-log entries held in the static ContactDetailCallLogActivity.callLogList as a
 * divider-free list with an empty-state text view. The view is inflated in onCreateView, the
 * adapter is created and attached in onActivityCreated, and onStart refreshes the adapter and the
 * empty note. The inner adapter reads the static list once, when it is constructed, so later
 * replacement of that static list is not seen by an existing adapter. Each row shows date, time,
 * number, a mm:ss duration and a direction icon. Only the last row shows its divider.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.ui.outbound.BaseCalllogAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FragmentCallLogItem extends Fragment {
	private ListView listview;
	private ListAdapter listAdapter;
	/**
	 * Registered as the list's empty view, so the ListView also toggles it when the adapter count
	 * changes. The lifecycle methods below set its visibility directly as well.
	 */
	private TextView emptyNote_TextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get layout calllog_detail_list
		View view = inflater.inflate(R.layout.contact_detail_calllog_list, container, false);
		listview = (ListView) view.findViewById(R.id.list_calllog);
		// no divider on list
		listview.setDividerHeight(0);

		// set emptyView
		emptyNote_TextView = (TextView) view.findViewById(R.id.txt_empty);
		listview.setEmptyView(emptyNote_TextView);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		try {
			// Clears the support Fragment's private child-fragment-manager field by reflection
			// before the superclass detaches. If the field is missing or inaccessible, the stack
			// trace is printed and detach still continues.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		}
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
		// listAdapter is set in onActivityCreated, which runs before onStart, so it is non-null
		// here. The note's visibility follows whether the static list is null, not whether it is
		// empty.
		listAdapter.notifyDataSetChanged();
		if (ContactDetailCallLogActivity.callLogList == null) {
			emptyNote_TextView.setVisibility(View.VISIBLE);

		} else {

			emptyNote_TextView.setVisibility(View.GONE);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		emptyNote_TextView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listAdapter = new ListAdapter(getActivity());
		listview.setAdapter(listAdapter);
	}

	class ListAdapter extends BaseCalllogAdapter {
		private Context mContext;
		ArrayList<Calllog> callLogList = null;

		public ListAdapter(Context context) {
			mContext = context;
			// Holds a reference to the shared static list rather than a copy. A null list is
			// replaced by an empty local one so getCount returns 0, and the empty text is set to
			// the call-log-empty string.
			callLogList = ContactDetailCallLogActivity.callLogList;
			if (callLogList == null) {

				emptyNote_TextView.setText(getString(R.string.STR_CALLLOG_EMPTY));
				emptyNote_TextView.setVisibility(View.VISIBLE);
				callLogList = new ArrayList<Calllog>();
			}
		}

		@Override
		public int getCount() {
			return callLogList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Calllog entry.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = ((Activity) mContext).getLayoutInflater()
						.inflate(R.layout.fragment_calllog_list_item, null);
			}
			ImageView imgType = (ImageView) view.findViewById(R.id.callType);
			TextView txtDate = (TextView) view.findViewById(R.id.date);
			TextView txtTime =(TextView) view.findViewById(R.id.time);
			TextView txtNum = (TextView) view.findViewById(R.id.num);
			TextView TxtDuration =(TextView) view.findViewById(R.id.duration);
			ImageView imgDivider = (ImageView) view.findViewById(R.id.divider_all);
			txtDate.setText(getCallogTime(callLogList.get(position).startTime));
			txtNum.setText(callLogList.get(position).number);
			TxtDuration.setText(formatDuration(callLogList.get(position).duration));
			int flag2=DateUtils.FORMAT_SHOW_TIME;
			txtTime.setText(DateUtils.formatDateTime(view.getContext(), callLogList.get(position).startTime, flag2) );


			// Types 1, 2 and 3 select the incoming, outgoing and missed icons. Any other type gets
			// the outgoing icon only when isOutboundCallLog() is true; otherwise the icon is left
			// as it is.
			if (callLogList.get(position).type == 1) {
				imgType.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call));
			} else {
				if (callLogList.get(position).type == 2) {
					imgType.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call));
				} else {
					if (callLogList.get(position).type == 3)
						imgType.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.ic_call_log_list_missed_call));
					else{
					if(callLogList.get(position).isOutboundCallLog()){
						imgType.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call));
					}
					}
				}
			}
			
			// Both branches show the divider only on the final row. A single-item list is just the
			// case where position 0 is also the last position.
			if (callLogList.size() == 1)
				imgDivider.setVisibility(View.VISIBLE);
			else {
				if (position == callLogList.size() - 1)
					imgDivider.setVisibility(View.VISIBLE);
				else
					imgDivider.setVisibility(View.GONE); 
			}
			return view;
		}
	}

	/**
	 * Splits whole seconds into minutes and seconds and zero-pads each part to two digits. For
	 * example, 125 gives 2 and 5, returned as "02:05". Minutes are not folded into hours, so 3725
	 * gives "62:05".
	 */
	private String formatDuration(long duration) {
		long mins = 0;
		long secs = 0;

		if (duration >= 60L) { // split off whole minutes if duration >= 60
			mins = duration / 60L;
			duration -= mins * 60L;
		}
		secs = duration;
		String min = (mins < 10) ? "0" + String.valueOf(mins) : String.valueOf(mins);
		String sec = (secs < 10) ? "0" + String.valueOf(secs) : String.valueOf(secs);
		return min + ":" + sec;
	}
	
}
