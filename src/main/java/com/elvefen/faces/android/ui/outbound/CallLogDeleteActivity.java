/*
 * Screen that lists the stored call log entries with per-row check images and deletes the chosen
 * ones. onCreate builds the views, then initData and queryCalllog; QueryCalllog loads the entries
 * through CallLogManager off the UI thread and hands them to CalllogAdapter. The selection is a
 * list of Calllog ids in mSelectedCallLog, shared by row clicks, the select-all box, the adapter
 * (which draws the check state) and the delete task. After the confirm dialog, deletion runs on a
 * background executor and the activity finishes on the UI thread.
 */
package com.elvefen.faces.android.ui.outbound;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseListActivity;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class CallLogDeleteActivity extends BaseListActivity implements View.OnClickListener, AsyLoaderNumberName.LoadComplete, CompoundButton.OnCheckedChangeListener{
	private static final String TAG = CallLogDeleteActivity.class.getSimpleName();
	private CallLogManager mCallLogManager;
	/**
	 * Replaced by each query result; row positions in the ListView index this list.
	 */
	private List<Calllog> mCalllogs = new ArrayList<Calllog>();
	private AsyLoaderNumberName mAsyLoaderNumberName;
	/**
	 * Holds Calllog ids, not row positions; the click toggle checks contains first, so an id
	 * appears at most once.
	 */
	private List<Integer> mSelectedCallLog = new ArrayList<Integer>();
	private CheckBox mCheckBoxAll;
	private Button mQueryDelBtn;
	private Button mCancelDelBtn;
	
	private ListView mCalllogList = null;
	private CalllogAdapter mListItemAdapter;

	private ProgressBar loading;
	private RelativeLayout mTitleAndList;
	/**
	 * True means the next onCheckedChanged came from the user; code sets it false before ticking
	 * the select-all box itself, so the listener leaves the selection alone, and the listener sets
	 * it back to true.
	 */
	private boolean isUserChecked = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_log_delete);

		loading = (ProgressBar)findViewById(R.id.loadingCalllogBar);
		mTitleAndList = (RelativeLayout)findViewById(R.id.rl);

		// found list view
		loading.setVisibility(View.VISIBLE);
		LayoutInflater inflater2 = this.getLayoutInflater();
		mCalllogList = this.getListView();
		View line = inflater2.inflate(R.layout.calllog_list_count_view, null);
		// The footer is added as not selectable, so only data rows reach onListItemClick with
		// positions that index mCalllogs.
		mCalllogList.addFooterView(line, null, false);
		
		mTitleAndList.setBackgroundColor(ThemeUtils.getColorByIndex());
		
		this.initData();
		this.queryCalllog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already created the loader, so this only creates one when the field is
		// null.
		if(null == mAsyLoaderNumberName){
			mAsyLoaderNumberName = new AsyLoaderNumberName(this);
		}
		mAsyLoaderNumberName.resetCache();
		mAsyLoaderNumberName.resume();

		this.queryCalllog();
	}

	private void initData() {
		mAsyLoaderNumberName = new AsyLoaderNumberName(this);
		mCallLogManager = CallLogManager.getInstance();
		mCheckBoxAll = (CheckBox)findViewById(R.id.checkBoxAll);
		mCheckBoxAll.setOnCheckedChangeListener(this);
		mQueryDelBtn = (Button)findViewById(R.id.btn_bottom_query);
		mQueryDelBtn.setOnClickListener(this);
		mCancelDelBtn = (Button)findViewById(R.id.btn_bottom_cancel);
		mCancelDelBtn.setOnClickListener(this);
		// Stays disabled until at least one entry is selected.
		mQueryDelBtn.setEnabled(false);
		findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		

	}

	@SuppressLint("UseValueOf")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// No header is added, so the list position maps straight onto mCalllogs.
		Calllog calllog = mCalllogs.get(position);

		if(!mSelectedCallLog.contains(calllog.id)){
			mSelectedCallLog.add(calllog.id);
		}else{
			// Boxing to Integer picks remove(Object); remove(int) would treat an id of 3 as the
			// row index 3.
			mSelectedCallLog.remove(new Integer(calllog.id));
		}
		
		if(mSelectedCallLog.size() != 0){
			mQueryDelBtn.setEnabled(true);
		}else{
			mQueryDelBtn.setEnabled(false);
		}
		
		//if checkbox is checked ,need set it be false
		isUserChecked = true;
		// With 5 entries, selecting the fifth ticks the box; clearing one then leaves 4, so the
		// box is unticked. Both changes happen with isUserChecked false, so the remaining 4 ids
		// are not wiped.
		if (mSelectedCallLog.size() == mCalllogs.size()){
			isUserChecked = false;
			mCheckBoxAll.setChecked(true);
		}else if(mSelectedCallLog.size() != mCalllogs.size() && mCheckBoxAll.isChecked()){
			isUserChecked = false;
			mCheckBoxAll.setChecked(false);
		}
				
		// Redraws the rows so every check image matches the new selection.
		mListItemAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

		// Only user changes rebuild the selection; ticking the box with an empty list changes
		// nothing.
		if (isUserChecked){
			if(isChecked && mCalllogs.size() > 0){
				mSelectedCallLog.clear();
				int count = mCalllogs.size();
				for(int i=0; i < count; i++){
					mSelectedCallLog.add(mCalllogs.get(i).id);
				}
				mQueryDelBtn.setEnabled(true);
			}else if(!isChecked){
				mSelectedCallLog.clear();
				mQueryDelBtn.setEnabled(false);
			}
		}
		isUserChecked = true;

		// The adapter is null until the first query finishes.
		if(null != mListItemAdapter)
			mListItemAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_bottom_query:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.STRID_000_050);
			builder.setMessage(R.string.STRID_067_039);
			// A null listener just closes the dialog.
			builder.setNegativeButton(R.string.STRID_000_002, null);
			builder.setPositiveButton(R.string.STRID_000_001, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final ProgressDialog mProgressDialog = new ProgressDialog(CallLogDeleteActivity.this);
					mProgressDialog.setProgressDrawable(null);
					mProgressDialog.setMessage(new StringBuffer().append(getString(R.string.STRID_000_052)));
					mProgressDialog.show();
					ExecutorUtil.getLocalExecutor().execute(new Runnable() {
						public void run() {
							// Copies the boxed ids into the int array that delCallLog takes.
							int[] arrIds = new int[mSelectedCallLog.size()];
							for (int i = 0; i < mSelectedCallLog.size(); i++) {
								int id = mSelectedCallLog.get(i);
								arrIds[i] = id;
							}
							mCallLogManager.delCallLog(arrIds);
							// Dialog and finish() are UI calls, so they go back to the main thread
							// after the delete.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mProgressDialog.dismiss();
									mSelectedCallLog.clear();
									finish();

								}
							});

						}

					});
				}
			});
			builder.show();
			break;
		case R.id.btn_bottom_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private QueryCalllog mQueryTask;

	private void queryCalllog() {
		mQueryTask = new QueryCalllog();
		mQueryTask.execute();
	}
	
	public class QueryCalllog extends FreePPAsyncTask<Void, Void, List<Calllog>>{
		@Override
		protected List<Calllog> doInBackground(Void... arg0) {
			
			// mCallLogManager is set in initData, which onCreate runs before the first query.
			return CallLogDeleteActivity.this.mCallLogManager.queryCallLog();
		}
		
		@Override
		protected void onPostExecute(List<Calllog> result) {
			super.onPostExecute(result);
			// The adapter gets the same list reference, so its positions and mCalllogs agree.
			mCalllogs = result;
			if (mListItemAdapter == null) {
				mListItemAdapter = new CalllogAdapter(result, CallLogDeleteActivity.this);
				mCalllogList.setAdapter(mListItemAdapter);
				
			}else{
				mListItemAdapter.changeData(result);
			}
			// The spinner is hidden only once data has arrived.
			loading.setVisibility(View.GONE);

		}
	}
	
	@Override
	public void onLoadComplete() {
		Print.d(TAG, "onLoadComplete");
		// Skips the redraw once the activity is closing.
		if(isFinishing())
			return;
		if(null != mListItemAdapter)
			mListItemAdapter.notifyDataSetChanged();
		
	}
	
	public class CalllogAdapter extends BaseCalllogAdapter {

		private LayoutInflater m_LayoutInflater;
		private Context m_context;
		private List<Calllog> m_Data;

		public CalllogAdapter(List<Calllog> m_Data, Context context) {
			super();
			this.m_Data = m_Data;
			this.m_context = context;
			m_LayoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {

			// Null data shows as zero rows.
			return m_Data != null ? m_Data.size() : 0;
		}

		@Override
		public Object getItem(int location) {

			return m_Data.get(location);
		}

		@Override
		public long getItemId(int position) {

			// Item ids are row positions, not Calllog ids.
			return position;
		}
		
		public void changeData(List<Calllog> m_Data) {
			this.m_Data = m_Data;
			notifyDataSetChanged();
		}
		public int removeItem(int position) {
			m_Data.remove(position);
			notifyDataSetChanged();
			// Returns how many rows remain after removal.
			return m_Data.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalllogView holder;
			// Rows are recycled; the holder keeps the child views so findViewById runs once per
			// inflated row.
			if (convertView == null) {
				convertView = m_LayoutInflater.inflate(R.layout.calllog_delete_item, null);

				holder = new CalllogView();
				findView(holder, convertView);
				convertView.setTag(holder);

			} else {
				holder = (CalllogView) convertView.getTag();
			}

			Calllog calllog = m_Data.get(position);

			mAsyLoaderNumberName.loadNumber(holder.name, calllog.number);
			String contactId = Util.getContactId(Freepp.context, calllog.number);
			String mcontactName = Util.getDisplayName(Freepp.context,contactId);
			// The name comes from a contacts lookup by number; when no display name is found, a
			// fixed string resource is shown.
			if (TextUtils.isEmpty(mcontactName)) {
				holder.name.setText(R.string.STRID_056_033);
			} else {
				holder.name.setText(mcontactName);
				
			}

			holder.number.setText(calllog.number);
			
			holder.date.setText(getCallogTime(calllog.startTime));
			// Only the time of day is shown here; the date part comes from getCallogTime.
			holder.time.setText(DateUtils.formatDateTime(m_context, calllog.startTime, DateUtils.FORMAT_SHOW_TIME));
			// Every row uses the outgoing icon and the same orange "Saving " label, whatever the
			// entry's type.
			holder.callType.setImageDrawable(m_context.getResources().getDrawable(
					R.drawable.ic_call_log_list_outgoing_call));
			

			holder.type.setText("Saving ");
			holder.type.setTextColor(m_context.getResources().getColor(R.color.trgb_ffffa100));
			
			// The last row shows the full-width divider and the others the shorter one.
			if(position != getCount()-1){
				holder.lineLack.setVisibility(View.VISIBLE);
				holder.lineAll.setVisibility(View.GONE);
			}else{
				//last item
				holder.lineLack.setVisibility(View.GONE);
				holder.lineAll.setVisibility(View.VISIBLE);
			}
			
			// The check image follows the selection by Calllog id, so it stays correct when views
			// are recycled.
			if(mSelectedCallLog.contains(calllog.id)){
				
				holder.checkBoxSingle.setBackgroundResource(R.drawable.bg_checkbox_pressed);
			}else{
				
				holder.checkBoxSingle.setBackgroundResource(R.drawable.bg_checkbox_normal);
			 }
			
			
			return convertView;

		}

		public void findView(CalllogView holder, View itemView) {
			holder.name = (TextView) itemView.findViewById(R.id.recent_name);
			holder.number = (TextView) itemView.findViewById(R.id.recent_number);
			holder.time = (TextView) itemView.findViewById(R.id.recent_time);
			holder.date = (TextView) itemView.findViewById(R.id.recent_date);
			holder.callType = (ImageView) itemView.findViewById(R.id.callType);
			holder.type = (TextView) itemView.findViewById(R.id.recent_number_type);
			holder.checkBoxSingle = (ImageView)itemView.findViewById(R.id.checkBoxSingle);
			holder.lineLack = itemView.findViewById(R.id.calllog_line_lack);
			holder.lineAll = itemView.findViewById(R.id.calllog_line_all);

		}

		private class CalllogView {
			TextView name;
			TextView number;
			TextView time;
			TextView date;
			ImageView callType;
			TextView type;
			ImageView checkBoxSingle;
			View lineLack;
			View lineAll;
			
		}

		

	}

}
