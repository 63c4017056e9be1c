/*
 * Lets the user pick call log entries and delete them. QueryCalllog loads entries off the UI
 * thread; onPostExecute stores them in mCalllogs and in the inner CalllogAdapter, which draws each
 * row's checkbox image from mSelectedCallLog, the list of selected entry ids. Row taps toggle one
 * id, and the select-all box fills or clears the list. isUserChecked stops a programmatic
 * setChecked from rebuilding the selection. The confirm button asks first, deletes the selected
 * ids on a background executor, then finishes the activity on the UI thread; the cancel button
 * just finishes.
 */
package com.quarovex.freeppmobile.android.ui.calllog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Calllog;
import com.quarovex.freeppmobile.android.manager.impl.CallLogManager;
import com.quarovex.freeppmobile.android.ui.BaseListActivity;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.FreePPAsyncTask;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class CallLogDeleteActivity extends BaseListActivity implements View.OnClickListener,AsyLoaderNumberName.LoadComplete, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = CallLogDeleteActivity.class.getSimpleName();
	private CallLogManager mCallLogManager;
	
	private Button mQueryDelBtn;
	private Button mCancelDelBtn;
	private CheckBox mCheckBoxAll;
	
	/**
	 * Created by the first query result and reused afterwards; it is null until then, which is why
	 * the callbacks check it.
	 */
	private CalllogAdapter mListItemAdapter;
	/**
	 * The same list the adapter shows, so one list position indexes both.
	 */
	private List<Calllog> mCalllogs =new ArrayList<Calllog>();
	private AsyLoaderNumberName mAsyLoaderNumberName;
	
	/**
	 * Holds Calllog ids rather than positions, so after a re-query the selection still matches the
	 * same entries by id.
	 */
	private List<Integer> mSelectedCallLog = new ArrayList<Integer>();
	/**
	 * Runs mCallLogManager.queryCallLog on a background thread and swaps the result into the
	 * activity and adapter on the UI thread.
	 */
	public class QueryCalllog extends FreePPAsyncTask<Void, Void,List<Calllog>> {
		
		@Override
		protected List<Calllog> doInBackground(Void... params) {

			return mCallLogManager.queryCallLog();
		}

		@Override
		protected void onPostExecute(List<Calllog> result) {
			super.onPostExecute(result);
			
			mCalllogs=result;
			// The first result creates and attaches the adapter; later results replace its data in
			// place. The adapter is attached here, after onCreate has already added the footer
			// view.
			if(mListItemAdapter==null){
				mListItemAdapter=new CalllogAdapter(result,CallLogDeleteActivity.this);
				mCalllogList.setAdapter(mListItemAdapter);
			}else{
				mListItemAdapter.m_Data=result;
				mListItemAdapter.notifyDataSetChanged();
		   }
		    // The progress bar shown in onCreate is hidden once a result arrives, including an
		    // empty one.
		    loading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Non-static inner adapter: while binding it reads the activity's mAsyLoaderNumberName and
	 * mSelectedCallLog.
	 */
	public class CalllogAdapter extends BaseCalllogAdapter {
		private List<Calllog> m_Data;

		private LayoutInflater m_LayoutInflater;

		private Context m_context;

		/**
		 * Row holder for calllog_delete_item, kept as the row's tag.
		 */
		private class CalllogView {
			/** name text view */
			TextView name;
			/** number text view */
			TextView number;
			/** time text view */
			TextView time;
			/** date text view */
			TextView date;
			ImageView callType;
			
			TextView type;
			ImageView checkBoxSingle;
			View lineLack;
			View lineAll;
		}

		public void findView(CalllogView calllogView,View convertView) {

			calllogView.name = (TextView) convertView.findViewById(R.id.recent_name);
			calllogView.number = (TextView) convertView.findViewById(R.id.recent_number);
			calllogView.time = (TextView) convertView.findViewById(R.id.recent_time);
			calllogView.date = (TextView) convertView.findViewById(R.id.recent_date);
			calllogView.callType = (ImageView) convertView.findViewById(R.id.callType);
			calllogView.type = (TextView) convertView.findViewById(R.id.recent_number_type);
			calllogView.checkBoxSingle = (ImageView) convertView.findViewById(R.id.checkBoxSingle);
			calllogView.lineLack = convertView.findViewById(R.id.calllog_line_lack);
			calllogView.lineAll = convertView.findViewById(R.id.calllog_line_all);
		}

		public CalllogAdapter(List<Calllog> callLogEntries,Context context) {
			m_Data = callLogEntries;
			m_context = context;
			m_LayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return m_Data != null ? m_Data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return m_Data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void changeData(List<Calllog> data) {
			m_Data = data;
			notifyDataSetChanged();
		}
		
		/**
		 * Removes the entry from the list that was passed in and returns the new size.
		 */
		public int removeItem(int position) {
			m_Data.remove(position);
			notifyDataSetChanged();
			return m_Data.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalllogView calllogView = null;
			// The holder is built only for a newly inflated row; a recycled row takes it from its
			// tag.
			if(convertView == null) {
				convertView = m_LayoutInflater.inflate(R.layout.calllog_delete_item, null);
				calllogView = new CalllogView();
				findView(calllogView, convertView);
				convertView.setTag(calllogView);
			}else {
				calllogView = (CalllogView) convertView.getTag();
			}
			
			Calllog itemData = m_Data.get(position);
			mAsyLoaderNumberName.loadNumber(calllogView.name, itemData.number);
			calllogView.number.setText(itemData.number);
			calllogView.date.setText(getCallogTime(itemData.startTime));
			int formatFlags = DateUtils.FORMAT_SHOW_TIME;
			calllogView.time.setText(DateUtils.formatDateTime(m_context, itemData.startTime, formatFlags));
			
				
			// The icon is chosen by stored type first, with the outbound flag as the last
			// fallback.
			if (itemData.type == Const.INCOMING_TYPE) {
				calllogView.callType.setImageDrawable(m_context.getResources()
						.getDrawable(R.drawable.ic_call_log_list_incoming_call));
			} else if (itemData.type == Const.OUTGOING_TYPE) {
				calllogView.callType.setImageDrawable(m_context
						.getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call));
			} else if (itemData.type == Const.MISSED_TYPE) {
				calllogView.callType.setImageDrawable(m_context.getResources()
						.getDrawable(R.drawable.ic_call_log_list_missed_call));
			}else if (itemData.isOutboundCallLog()){
				calllogView.callType.setImageDrawable(m_context.getResources()
						.getDrawable(R.drawable.ic_call_log_list_outgoing_call));
			}
			
			// Outbound wins over FreePP; every other entry is labelled Phone.
			if(itemData.isOutboundCallLog()){
				calllogView.type.setText("Saving ");
				calllogView.type.setTextColor(m_context.getResources().getColor(R.color.trgb_ffffa100));
			}
			else if(itemData.isFreeppCallLog()){
				calllogView.type.setText("FreePP ");
				calllogView.type.setTextColor(m_context.getResources().getColor(R.color.trgb_ff39b100));
			}else{
				calllogView.type.setText("Phone ");
				calllogView.type.setTextColor(m_context.getResources().getColor(R.color.trgb_ff009cff));
			}
			// The last row gets the full-width divider and the others the short one; both are
			// reset on each bind.
			if(position != getCount() - 1){
				calllogView.lineLack.setVisibility(View.VISIBLE);
				calllogView.lineAll.setVisibility(View.GONE);
			}else{
				calllogView.lineLack.setVisibility(View.GONE);
				calllogView.lineAll.setVisibility(View.VISIBLE);
			}
			// The checkbox is an image whose background shows whether this entry's id is selected;
			// the notifyDataSetChanged after each selection change redraws it.
			if(mSelectedCallLog.contains(itemData.id)){
				calllogView.checkBoxSingle.setBackgroundResource(R.drawable.bg_checkbox_pressed);
			}else{
				calllogView.checkBoxSingle.setBackgroundResource(R.drawable.bg_checkbox_normal);
			}
			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_delete);
		
		loading=(ProgressBar)findViewById(R.id.loadingCalllogBar);
		
		loading.setVisibility(View.VISIBLE);
		LayoutInflater inflater = getLayoutInflater();
		mCalllogList = getListView();
		
		View v=inflater.inflate(R.layout.calllog_list_count_view, null);
		// The footer is added before any adapter is set and is marked not selectable, so taps on
		// it never reach onListItemClick.
		mCalllogList.addFooterView(v, null, false);
		
		// initData sets mCallLogManager, which the query's background step calls, so it has to run
		// before queryCalllog.
		initData();
		queryCalllog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mAsyLoaderNumberName == null){
			mAsyLoaderNumberName = new AsyLoaderNumberName(this);
		}
		mAsyLoaderNumberName.resetCache();
		mAsyLoaderNumberName.resume();
		
		queryCalllog();
	}
	
	/**
	 * Wires the select-all box and both buttons to this activity and starts with the delete button
	 * disabled, since nothing is selected yet.
	 */
	private void initData() {
		mAsyLoaderNumberName = new AsyLoaderNumberName(this);
		mCallLogManager = CallLogManager.getInstance();
		mCheckBoxAll = (CheckBox) findViewById(R.id.checkBoxAll);
		mCheckBoxAll.setOnCheckedChangeListener(this);
		mQueryDelBtn = (Button) findViewById(R.id.btn_bottom_query);
		mQueryDelBtn.setOnClickListener(this);
		mCancelDelBtn = (Button) findViewById(R.id.btn_bottom_cancel);
		mCancelDelBtn.setOnClickListener(this);
		
		mQueryDelBtn.setEnabled(false);
		
	}
	
	/**
	 * Set false just before a programmatic setChecked on the select-all box, so the
	 * onCheckedChanged it triggers leaves the selection alone.
	 */
	private boolean isUserChecked=true;
	
	@SuppressLint("UseValueOf")
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes mCalllogs; the footer is not selectable, so it never arrives here.
        Calllog ClickingCalllog=mCalllogs.get(position);
        boolean beforeStatus=mSelectedCallLog.contains(ClickingCalllog.id);
        if(beforeStatus==false){
        	mSelectedCallLog.add(ClickingCalllog.id);
        }else{
        	// Boxing makes this remove(Object), which removes the id value; remove(int) would
        	// remove by index instead. The SuppressLint above silences the lint warning about new
        	// Integer.
        	mSelectedCallLog.remove(new Integer(ClickingCalllog.id));
        }
        
        // Delete is enabled exactly when at least one entry is selected.
        if(mSelectedCallLog.size()!=0){
        	mQueryDelBtn.setEnabled(true);
        }else{
        	mQueryDelBtn.setEnabled(false);
        }
        
        isUserChecked=true;
        // Keeps the select-all box in step: e.g. with 3 entries, selecting the third row makes
        // size 3 equal 3 and ticks the box, and deselecting any row then unticks it. isUserChecked
        // is cleared first so the callback neither selects nor clears everything.
        if(mSelectedCallLog.size()==mCalllogs.size()){
        	isUserChecked=false;
        	mCheckBoxAll.setChecked(true);
        }else if(mSelectedCallLog.size()!=mCalllogs.size()&&mCheckBoxAll.isChecked()==true){
        	isUserChecked=false;
        	mCheckBoxAll.setChecked(false);
        }
        
        mListItemAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a user toggle rebuilds the selection: ticking selects every loaded id and unticking
		// clears all; ticking with no entries changes nothing.
		if(isUserChecked){
	        if (isChecked && mCalllogs.size()> 0) {
	        	mSelectedCallLog.clear();
	        	for(int i=0;i<mCalllogs.size();i++){
	        		mSelectedCallLog.add(mCalllogs.get(i).id);
	        	}
	        	mQueryDelBtn.setEnabled(true);
	        } else if (!isChecked){
	        	mSelectedCallLog.clear();
	        	mQueryDelBtn.setEnabled(false);
	        }
		}
		// Re-armed here so the next toggle counts as the user's.
		isUserChecked=true;
		if(mListItemAdapter!=null){
			mListItemAdapter.notifyDataSetChanged();
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom_query:
			// Deletion starts only from this dialog's positive button; the negative button has no
			// listener and just closes the dialog.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.graffiti_dialog_title));
			dialog.setMessage(getString(R.string.STR_DEFINE_DELETE_THE_CALL_RECORDS));
			dialog.setNegativeButton(R.string.STR_SETTIME_BACK_NO,null);
			dialog.setPositiveButton(R.string.STR_MMS_CLASSIC_OK,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
						// The progress dialog stays up while the delete runs off the UI thread.
						final ProgressDialog mProgressDialog2 = new ProgressDialog(
							CallLogDeleteActivity.this);
							mProgressDialog2.setProgressDrawable(null);
							mProgressDialog2.setMessage(
							new StringBuffer().append(getString(R.string.STR_REGISTER_FREEPP_WAIT)));
							mProgressDialog2.show();
				
						/**
						 * start delete calllogs
						 */
						ExecutorUtil.getLocalExecurot().execute(new Runnable() {
							@Override
							public void run() {
								// The selection is copied into an int array for delCallLog here on
								// the executor thread, before the UI-thread step clears it.
								int[] ids=new int[mSelectedCallLog.size()];
								for(int i=0;i<mSelectedCallLog.size();i++){
									ids[i]=mSelectedCallLog.get(i);
								}
								mCallLogManager.delCallLog(ids);
								// Dismissing, clearing and finishing are posted back to the UI
								// thread because they touch the dialog and the activity.
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										mProgressDialog2.dismiss();
										mSelectedCallLog.clear();
										CallLogDeleteActivity.this.finish();
									}
									
								});
							}
						});
				}
			});
			dialog.show();
			break;
		case R.id.btn_bottom_cancel:
			// Cancel leaves without deleting anything.
			CallLogDeleteActivity.this.finish();
			break;
		default:
			break;
		}
	}
	
	
	private void queryCalllog() {
		// Each call starts a fresh QueryCalllog, and only the latest one is kept in mQueryTask.
		mQueryTask = new QueryCalllog();
		mQueryTask.execute();
	}
	
	private QueryCalllog mQueryTask;
	private ListView mCalllogList = null;
	private ProgressBar loading;

	/**
	 * Callback from the LoadComplete interface this activity implements; it redraws the rows
	 * unless the activity is finishing or no adapter exists yet.
	 */
	@Override
	public void onLoadComplete() {
		Print.d(TAG, "onLoadComplete");
		if(!this.isFinishing() && mListItemAdapter!= null){
			mListItemAdapter.notifyDataSetChanged();
		}
	}
	
	
}
