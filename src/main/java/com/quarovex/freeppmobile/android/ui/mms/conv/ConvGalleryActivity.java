/*
 * Shows the image messages of one conversation as a list of month groups, each a grid of
 * thumbnails, and lets the user check images and act on them from a bottom button bar. The
 * conversation id comes from the CONV_ID extra; onCreate and onNewIntent both read it and start a
 * background query whose result is split into month groups and written into the list that
 * ConvGalleryListAdapter reads. The title button toggles select mode; while it is on, grid
 * checkboxes call selected and unselect, which keep the shared selection list and enable or
 * disable the bottom buttons. Image load completions and the end of a scroll both refresh the
 * list, but no refresh happens while it is scrolling.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.mms.ViewImageActivity;
import com.quarovex.freeppmobile.android.utility.FreePPAsyncTask;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * this activity is Conv Gallery Activity;
 */
public class ConvGalleryActivity extends BaseActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify,
		ImageAsyncLoader.ImageLoadedComplete, OnScrollListener {

	private final String TAG = ConvGalleryActivity.class.getSimpleName();
	/**
	 * Intent extra key for the conversation id; resolveIntent reads it, and the query task passes
	 * it to MmsManager.
	 */
	public static final String CONV_ID = "conv_id";
	private ListView mListView;
	/**
	 * The adapter keeps a reference to this same list, so the query result is written by clear and
	 * addAll, not by replacing the field.
	 */
	private List<List<BaseMsg>> mSrcPicAdpterList; // all pic message for conv
													// Gallery
	private List<BaseMsg> mSelectPicList; // selected pic message list

	private ConvGalleryListAdapter mListAdapter;

	private ImageButton mdowanload;
	private ImageButton mforward;
	private ImageButton mdelete;
	private ImageButton mback;
	private Button mTitle_option;
	private LinearLayout mbottom_option_layout;

	private String mConvID;
	/**
	 * Latest query task, kept so that a new query can cancel the previous one.
	 */
	private QueryPicMsgSyncTask m_querySyncTask;
	/**
	 * True while checkboxes are shown; the title button's handler flips it after updating the
	 * views.
	 */
	private boolean mSelectMode = false;
	/**
	 * Set for every non-idle scroll state and cleared at idle.
	 */
	private boolean m_isScrolling = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// findview must run before initview and setclickListener, which use the views it finds,
		// and initview must create the lists and adapter before the query's onPostExecute writes
		// into them.
		setContentView(R.layout.mms_gallery);
		Print.i(TAG, "oncreate");
		resolveIntent();
		findview();
		initview();
		setclickListener();
		startQueryPicMsgTask();
	}
	
    @Override  
    protected void onNewIntent(Intent intent) {  
    	super.onNewIntent(intent);
    	Print.i(TAG, "onNewIntent");
    	// setIntent must come before resolveIntent, which reads getIntent; otherwise the previous
    	// conversation id would be queried again.
    	setIntent(intent);
    	resolveIntent();
    	startQueryPicMsgTask();
    }  
	
	
	
	@Override
	protected void onResume() {
		// Registers for image load completions, which arrive in onLoadImageComplete.
		ImageAsyncLoader.registerListener(this);
		super.onResume();
	}

	private void resolveIntent() {
		mConvID = this.getIntent().getStringExtra(CONV_ID);
		// A missing or empty id is logged and the activity is asked to finish.
		if(TextUtils.isEmpty(mConvID)) {
			Print.e(TAG,"Conv ID = "+mConvID);
			this.finish();
		}
	}

	/**
	 * this class is async query PIC Msg from MMSManager
	 */
	final class QueryPicMsgSyncTask extends FreePPAsyncTask<String, Void, List<BaseMsg>> {

		@Override
		protected List<BaseMsg> doInBackground(String... params) {
			// params[0] is the conversation id given to execute by startQueryPicMsgTask.
			return MmsManager.getInstance().queryImageMessages(params[0]);
		}

		@Override
		protected void onPostExecute(List<BaseMsg> result) {
			super.onPostExecute(result);
			// If the activity is finishing, the result is dropped and the list and adapter are
			// left unchanged.
			if(isFinishing()) {
				Print.d(TAG, "QueryPicMsgSyncTask end, but Activity was finish.");
				return ;
			}
			Print.i(TAG, "PicMsgList Size = "+result.size());
			mSrcPicAdpterList.clear();
			mSrcPicAdpterList.addAll(sortPicMsgList(result));
			Print.i(TAG, "mSrcPicAdpterList Size = "+mSrcPicAdpterList.size());
			mListAdapter.notifyDataSetChanged();
		}

		/**
		 * Splits messages into runs of one calendar month, opening a new group when a message's
		 * year or month differs from the message before it. Groups follow input order, so messages
		 * from one month share a group only if adjacent: months March, March, February, March give
		 * three groups of sizes 2, 1 and 1. The -1 start values make the first message open a
		 * group, so no group is empty; an empty input gives no groups.
		 */
		private Collection<? extends List<BaseMsg>> sortPicMsgList(List<BaseMsg> result) {
			List<List<BaseMsg>> sortresult = new ArrayList<List<BaseMsg>>();
			int last_year = -1,last_month = -1;
			Calendar cal = Calendar.getInstance();
			for(BaseMsg msg:result) {
				// msgTime is multiplied by 1000, so it is taken as seconds while setTimeInMillis
				// expects milliseconds.
				cal.setTimeInMillis(msg.msgTime * 1000L);
				if(last_month != cal.get(Calendar.MONTH) || last_year != cal.get(Calendar.YEAR)) {
					sortresult.add(new ArrayList<BaseMsg>());
				} 
				sortresult.get(sortresult.size()-1).add(msg);
				last_year = cal.get(Calendar.YEAR);
				last_month = cal.get(Calendar.MONTH);
			}
			return sortresult;
		}
		
	}

	private void setclickListener() {

		mTitle_option.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Print.i(TAG, "mTitle buton click");
				// Leaving select mode clears the selection and redraws without checkboxes;
				// entering shows the bar, whose buttons stay disabled until something is checked.
				if (mSelectMode) {
					mTitle_option.setText(R.string.STR_SELECT);
					changeBottomViewLayout(false);
					mSelectPicList.clear();
					mListAdapter.notifyDataSetChangedBySelectMod(false);
				} else {
					mTitle_option.setText(R.string.STR_VALIDATE_CANCEL);
					changeBottomViewLayout(true);
					mListAdapter.notifyDataSetChangedBySelectMod(true);
				}
				mSelectMode = !mSelectMode;
			}
		});

		mdowanload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (BaseMsg msg : mSelectPicList) {
					// nothing is done per message yet
				}
				// Ends by leaving select mode through the title button, which also clears the
				// selection.
				mTitle_option.performClick();
			}
		});

		mforward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (BaseMsg msg : mSelectPicList) {
					// nothing is done per message yet
				}
				mTitle_option.performClick();
			}
		});

		mdelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// For each selected message, collects its serial number, deletes its image and
				// thumbnail files, and removes it from ViewImageActivity's static list when that
				// list exists.
				List<String> serialnumList = new ArrayList<String>(mSelectPicList.size());
				for (BaseMsg msg : mSelectPicList) {
					serialnumList.add(msg.msgSerialNum);
					Util.deleteFile(msg.filePath);
					Util.deleteFile(msg.thumbPath);
					if(ViewImageActivity.m_msgsList != null)
						ViewImageActivity.m_msgsList.remove(msg);
				}
				MmsManager.getInstance().delMultMsg(serialnumList, mConvID);
				// Leaving select mode clears mSelectPicList, so this must come after the loop that
				// reads it; the new query then rebuilds the month groups without the deleted
				// messages.
				mTitle_option.performClick();
				startQueryPicMsgTask();
			}
		});
		
		mback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * INVISIBLE hides the bar but keeps its space in the layout.
	 */
	private void changeBottomViewLayout(boolean isshow) {
		if (isshow) {
			mbottom_option_layout.setVisibility(View.VISIBLE);
			setBottomLayoutButtonEnable(false);
		} else {
			mbottom_option_layout.setVisibility(View.INVISIBLE);
		}
	}

	private void initview() {
		mSelectMode = false;
		mSelectPicList = new LinkedList<BaseMsg>();
		mSrcPicAdpterList = new ArrayList<List<BaseMsg>>();
		mTitle_option.setText(R.string.STR_SELECT);

		changeBottomViewLayout(false);
		// The adapter starts in non-select mode over an empty group list that the query fills
		// later.
		mListAdapter = new ConvGalleryListAdapter(mSrcPicAdpterList, ConvGalleryActivity.this, mSelectMode);
		mListView.setAdapter(mListAdapter);
		
		mListView.setOnScrollListener(this);
	}

	private void findview() {
		mback = (ImageButton)findViewById(R.id.iv_gallery_back);
		mTitle_option = (Button) findViewById(R.id.iv_gallery_selector);

		mListView = (ListView) findViewById(R.id.mms_gallery_listview);

		mbottom_option_layout = (LinearLayout) findViewById(R.id.rv_gallery_bottom);
		mdowanload = (ImageButton) findViewById(R.id.mms_image_grid_download);
		mdelete = (ImageButton) findViewById(R.id.mms_image_grid_del);
		mforward = (ImageButton) findViewById(R.id.mms_image_grid_forward);
	}

	private void startQueryPicMsgTask() {
		// Cancels any earlier query before starting one for the current mConvID.
		if (m_querySyncTask != null) {
			m_querySyncTask.cancel(true);
		}
		m_querySyncTask = new QueryPicMsgSyncTask();
		m_querySyncTask.execute(mConvID);
	}

	@Override
	public void onLoadImageComplete(ImageResult result) {
		// A refresh during a scroll is skipped; onScrollStateChanged refreshes once scrolling
		// stops, so images that finished meanwhile still appear.
		if(!m_isScrolling) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoadImageCompleteDelayNotify(int type,List<ImageResult> results) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			Print.i(TAG, "SCROLL_STATE_IDLE");
			m_isScrolling = false;
			mListAdapter.notifyDataSetChanged();
		}else{
			m_isScrolling = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	private void setBottomLayoutButtonEnable(boolean isenable) {
		mdowanload.setEnabled(isenable);
		mforward.setEnabled(isenable);
		mdelete.setEnabled(isenable);
	}
	
	/**
	 * Called when a grid checkbox is checked: enables the bottom buttons, adds the message only if
	 * contains finds it absent, and disables forward when more than 20 are selected.
	 */
	public void selected(BaseMsg msg) {
		setBottomLayoutButtonEnable(true);
		if(!mSelectPicList.contains(msg)){
			mSelectPicList.add(msg);
		}
		if(mSelectPicList.size()>20){
			mforward.setEnabled(false);
		}
		Print.i(TAG, "SelectSize = "+mSelectPicList.size());
	}
	
	/**
	 * Called when a checkbox is unchecked; an empty selection disables the bottom buttons, and 20
	 * or fewer selections enable forward.
	 */
	public void unselect(BaseMsg msg) {
		mSelectPicList.remove(msg);
		if(mSelectPicList.size()==0) {
			setBottomLayoutButtonEnable(false);
		}
		 if(mSelectPicList.size()<=20) {
			 mforward.setEnabled(true);
		 }
		 Print.i(TAG, "SelectSize = "+mSelectPicList.size());
	}
	
	/**
	 * Returns the live selection list itself; the grid adapter reads it to restore checkbox states
	 * and its size to enforce the limit of 20.
	 */
	public List<BaseMsg> getSelectListData() {
		return mSelectPicList;
	}
	
	@Override
	public void onBackPressed() {
		Print.i(TAG, "onBackPressed");
		// In select mode, back leaves select mode through the title button instead of closing the
		// activity.
		if(mSelectMode) {
			mTitle_option.performClick();
		}else {
			super.onBackPressed();
		}
	}
}
