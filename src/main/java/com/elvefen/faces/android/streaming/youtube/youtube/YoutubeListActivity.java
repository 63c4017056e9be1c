/*
 * Loads YouTube live broadcasts page by page on a background thread and shows them in a
 * RecyclerView, opening YoutubePlayerActivity for a tapped row. onCreate sets up the list and
 * calls executeYoutubeApi, which starts the thread. On it, retrieveMyYoutubeBroadcasts and
 * handleApiResult call each other until no next-page token remains, appending to the shared
 * mLiveBroadcasts. Results and auth errors reach the main thread as messages to mHandler, which
 * either binds a new VideoListAdapter or launches a recovery intent whose result in
 * onActivityResult restarts loading. Row taps are detected by RecyclerItemTouchListener, not by
 * the view holders.
 */
package com.elvefen.faces.android.streaming.youtube.youtube;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.streaming.youtube.YoutubeManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//==========================================
// class YoutubeListActivity
//==========================================
public class YoutubeListActivity extends BaseActivity implements View.OnClickListener
{
	//=============================
	// constants
	//=============================
    public static final int RECOVERABLE_AUTH_ERROR = 1;
    
    /**
     * The what codes for mHandler messages: RETRIEVE_FINISHED once loading ends,
     * RECOVERABLE_AUTH_ERROR when the account needs user consent.
     */
    public static final int RETRIEVE_FINISHED = 0;
     
    /**
     * Request code for the auth recovery intent; onActivityResult matches it to decide whether to
     * retry loading.
     */
    public static final int RC_RECOVERABLE = 9002;

    private static final String TAG = "YoutubeListActivity";
  
    //=============================
    // member data
    //=============================
    private RecyclerView mVideoRecyclerView;
    
    /**
     * Shared by the loading thread, which appends each page, and the main thread, which hands this
     * same list to the adapter and reads it on tap.
     */
    private List<LiveBroadcast> mLiveBroadcasts;
    
    private VideoListAdapter mAdapter;
    
    /**
     * Token of the next page to request; empty means the first page. It is never reset, so a retry
     * after auth recovery continues from the page that failed, while earlier pages stay in
     * mLiveBroadcasts.
     */
    private String mNextPageToken = "";

    /**
     * Runs on the thread that created the activity, so the background loader sends messages here
     * instead of touching views itself.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
            case RECOVERABLE_AUTH_ERROR:
            	hideProDlg();
            	// The exception carries an intent for the user to grant access; its result arrives
            	// in onActivityResult under RC_RECOVERABLE.
            	UserRecoverableAuthIOException recoverAuthException = (UserRecoverableAuthIOException) msg.obj;
                startActivityForResult(recoverAuthException.getIntent(), RC_RECOVERABLE);
                break;

            case RETRIEVE_FINISHED:
            	// Each time loading ends, a new adapter is built over the whole accumulated list
            	// instead of notifying an existing one.
            	mAdapter = new VideoListAdapter(YoutubeListActivity.this, mLiveBroadcasts);
            	mVideoRecyclerView.setAdapter(mAdapter);
            	hideProDlg();
            	break;
            }
        }
    };

    //=============================
    // public methods
    //=============================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_list);
        
        // Must run before the RecyclerView setup below, which uses mVideoRecyclerView.
        findViews();
        
        // Created before executeYoutubeApi starts the thread that appends to it.
        mLiveBroadcasts = new ArrayList<LiveBroadcast>(); 
        
		// Row changes do not change the RecyclerView's own size, so it can skip re-measuring
		// itself.
		mVideoRecyclerView.setHasFixedSize(true);
		
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);		
		mVideoRecyclerView.setLayoutManager(mLinearLayoutManager); 

		DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(mVideoRecyclerView.getContext(), mLinearLayoutManager.getOrientation());		
		mVideoRecyclerView.addItemDecoration(mDividerItemDecoration);
		
		// Row taps are recognised here from raw touches: a tap passes the touched row's position
		// to startYoutubePlayerActivity, and a long press only logs.
		mVideoRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(YoutubeListActivity.this, new OnItemEventListener()
		{
		    @Override
		    public void onItemClick(View view, int position)
		    {
		    	Print.d(TAG, "onItemChecked : postion " + position);
		    		
		    	startYoutubePlayerActivity(position);
		    }

		    @Override
		    public void onLongPress(View view, int position)
		    {
		    	Print.d(TAG, "onLongPress position : " + position);
		    }
		}));
		
		// Loading starts at once, but no rows appear until RETRIEVE_FINISHED sets an adapter.
		executeYoutubeApi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
	
    @Override
    protected void onPause()
    {
        super.onPause();
    }
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RC_RECOVERABLE)
        {
            // Only a granted consent retries; any other result just logs, and loading is not
            // retried.
            if(resultCode == RESULT_OK)
            {
            	executeYoutubeApi();
            }
            else
            {
            	Print.w(TAG, "youtubeApiExecute failed.");
            }
        }
    }

	@Override
	public void onClick(View v) 
	{
		// Only the back button is wired to this listener, by findViews.
		switch (v.getId()) 
		{
		case R.id.btn_back:
			onBackPressed();
			break;
			
		default:
			break;
		}
	}
    
    //=============================
    // private methods
    //=============================
    private void findViews()
    {
    	((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(this);
    	((TextView)findViewById(R.id.tv_title)).setText("Event List(*)");
    	
    	mVideoRecyclerView = (RecyclerView)findViewById(R.id.video_recycler_view);
    }
    
	private void executeYoutubeApi()
	{
		// If no account name is stored under this config key, nothing is loaded: no dialog, no
		// thread and no adapter, so the list stays empty.
		if(TextUtils.isEmpty(Freepp.getConfig().getString("key.sso.account", "")))
		{
			Print.w(TAG, "youtubeApiExecute: null account");
			return;
		}
			
		showProDlg(null);
		
		// Network calls cannot run on the main thread, so the whole paged fetch runs on this one
		// thread and reports back only through mHandler.
		Thread mThread = new Thread()
		{
			@Override
			public void run()
			{
				retrieveMyYoutubeBroadcasts();
			}
		};
		
		mThread.start();
	}
	
    private void retrieveMyYoutubeBroadcasts()
    {
        try
        {
        	// Requests the id, contentDetails, snippet and status parts; the adapter reads snippet
        	// and status.
        	YouTube.LiveBroadcasts.List liveBroadcastRequest = YoutubeManager.getInstance().getYoutube().liveBroadcasts().list("id,contentDetails,snippet,status");
        	liveBroadcastRequest.setBroadcastStatus("all");
        	liveBroadcastRequest.setBroadcastType("all");
        	// The first call sends no token; later calls send the one stored by handleApiResult.
        	if(TextUtils.isEmpty(mNextPageToken) == false)
        	{
        		liveBroadcastRequest.setPageToken(mNextPageToken);
        	}
        	
        	LiveBroadcastListResponse liveBroadcastListResponse = liveBroadcastRequest.execute();
        	// Example with three pages: the first response carries token A, so handleApiResult
        	// stores it and calls back here; the second carries B; the third has none and sends
        	// RETRIEVE_FINISHED, leaving all three pages' items in mLiveBroadcasts. Each page adds
        	// two frames to this thread's stack.
        	handleApiResult(liveBroadcastListResponse);
        }
        catch (UserRecoverableAuthIOException e)
        {
            Print.w(TAG, "retrieveMyYoutubeUploads:recoverable exception", e);
            Message msg = new Message();
            msg.what = RECOVERABLE_AUTH_ERROR;
            // The exception travels as msg.obj so the handler can start its recovery intent on the
            // main thread.
            msg.obj = e;
            mHandler.sendMessage(msg);
        }
        catch (IOException e)
        {
            // Other I/O failures log and send the finished message, so the progress dialog is
            // hidden and the pages loaded so far are shown.
            Print.w(TAG, "retrieveMyYoutubeUploads:exception", e);
            mHandler.sendEmptyMessage(RETRIEVE_FINISHED);
        }
    }
    
    private void handleApiResult(LiveBroadcastListResponse liveBroadcastListResponse)
    {
    	if(liveBroadcastListResponse != null)
    	{
    		// Items are appended, never replaced, so the list grows across pages and across
    		// retries.
    		mLiveBroadcasts.addAll(liveBroadcastListResponse.getItems());
    		
    		// A null token marks the last page; otherwise the next page is fetched recursively on
    		// this same thread.
    		if(liveBroadcastListResponse.getNextPageToken() != null)
    		{
    			mNextPageToken = liveBroadcastListResponse.getNextPageToken();
    			retrieveMyYoutubeBroadcasts();
    		}
    		else
    		{
    			mHandler.sendEmptyMessage(RETRIEVE_FINISHED);
    		}
    	}
    	else
    	{
    		Print.e(TAG, "liveBroadcastListResponse cannot be null");
    	}
    }
    
    private void startYoutubePlayerActivity(int videoDataPosition)
    {
        Intent intent = new Intent();
        intent.setClass(this, YoutubePlayerActivity.class);
        Bundle bundle = new Bundle();
        
        // videoDataPosition indexes mLiveBroadcasts directly, matching the adapter, which shows
        // the same list in the same order.
        Print.d(TAG, String.format("video id : %s", mLiveBroadcasts.get(videoDataPosition).getId()));
        // The player receives source type 0 and the broadcast id under these keys.
        bundle.putInt("source_type", 0);
        bundle.putString("source_id", mLiveBroadcasts.get(videoDataPosition).getId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //==========================================
    // class RecyclerItemTouchListener
    //==========================================
    public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener
    {
    	//=============================
    	// member data
    	//=============================
        GestureDetector mGestureDetector;

        private View mChildView;
        
        private RecyclerView mTouchView;

        //=============================
        // public methods
        //=============================
        public RecyclerItemTouchListener(Context context, final OnItemEventListener listener)
        {
            // The detector turns the raw events fed in by onInterceptTouchEvent into taps and long
            // presses. Both callbacks read mChildView and mTouchView as set by earlier events.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    if (mChildView != null && listener != null)
                    {
                        listener.onItemClick(mChildView, mTouchView.getChildPosition(mChildView));
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e)
                {
                    if (mChildView != null && listener != null)
                    {
                        listener.onLongPress(mChildView, mTouchView.getChildPosition(mChildView));
                    }
                }
            });
        }
        
        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)
        {
            // The event reaches the detector before mChildView is updated, so on finger-up the tap
            // callback sees the row found for the preceding event, normally the finger-down at the
            // same spot.
            mGestureDetector.onTouchEvent(e);

            // mChildView == null -- touch the blank area
            mChildView = view.findChildViewUnder(e.getX(), e.getY());
            mTouchView = view;

            // Returning false never claims the gesture, so the RecyclerView still scrolls and the
            // detector only observes.
            return false;
        }
        
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e)
        {
        }
        
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
        {
        }
    }
    
    //==========================================
    // class VideoListAdapter
    //==========================================
    public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder>
	{
    	//=============================
    	// member data
    	//=============================
		private Context mContext;
		private List<LiveBroadcast> mLiveBroadcasts;

		//=============================
    	// public methods
    	//=============================
		public VideoListAdapter(Context context, List<LiveBroadcast> videoInfoList)
		{
			// Keeps the caller's list reference, so getItemCount and binding read the activity's
			// own list.
			mContext = context;
			mLiveBroadcasts = videoInfoList;
		}
		
		@Override
		public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_video_item, null, false);
			return new VideoViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final VideoViewHolder holder, final int position)
		{
			holder.mTitleView.setText(mLiveBroadcasts.get(position).getSnippet().getTitle());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// getValue gives milliseconds since the epoch, which are formatted in the device's
			// default time zone.
			holder.mPublishTimeView.setText(formatter.format(new Date(mLiveBroadcasts.get(position).getSnippet().getPublishedAt().getValue())));
			holder.mStatusView.setText(mLiveBroadcasts.get(position).getStatus().getLifeCycleStatus());

			Log.d(TAG, "url : " + mLiveBroadcasts.get(position).getSnippet().getThumbnails().getDefault().getUrl());

			if(mLiveBroadcasts.get(position).getSnippet().getActualEndTime() != null)
			{
				// Duration in milliseconds, used only for logging: start 1,000,000 and end
				// 4,600,000 give 3,600,000, one hour.
				long time = mLiveBroadcasts.get(position).getSnippet().getActualEndTime().getValue() - mLiveBroadcasts.get(position).getSnippet().getActualStartTime().getValue();
				Log.d(TAG, "time : " + time);
			}
			
			// The thumbnail load runs 300 ms later on the view's message queue, using the position
			// this bind received.
			holder.mThumbnailView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ImageUtil.imageLoaderDisplayUrl(TAG, holder.mThumbnailView, mLiveBroadcasts.get(position).getSnippet().getThumbnails().getDefault().getUrl(), R.drawable.gallery_image_error);
				}
			}, 300);
		}
		
		@Override
        public int getItemCount()
        {
			return mLiveBroadcasts.size();
        }
		
		//==========================================
	    // class VideoViewHolder
	    //==========================================
		public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{
	    	//=============================
	    	// member data
	    	//=============================
			public ImageView mThumbnailView;
			public TextView mTitleView;
			public TextView mPublishTimeView;
			public TextView mStatusView;
			/**
			 * Set only by the two-argument constructor. The adapter uses the one-argument one, so
			 * in this list mListener stays null and taps come from RecyclerItemTouchListener.
			 */
			public OnItemClickListener mListener;

			//=============================
	    	// public methods
	    	//=============================
			public VideoViewHolder(View itemView)
			{
				super(itemView);
				mThumbnailView = (ImageView) itemView.findViewById(R.id.iv_video_thumbnail);
				mTitleView = (TextView) itemView.findViewById(R.id.tv_video_title);
				mPublishTimeView = (TextView) itemView.findViewById(R.id.tv_video_publish_time);
				mStatusView = (TextView) itemView.findViewById(R.id.tv_video_status);
			}
			
			public VideoViewHolder(View itemView, OnItemClickListener listener)
			{
				super(itemView);
				mThumbnailView = (ImageView) itemView.findViewById(R.id.iv_video_thumbnail);
				mTitleView = (TextView) itemView.findViewById(R.id.tv_video_title);
				mPublishTimeView = (TextView) itemView.findViewById(R.id.tv_video_publish_time);
				mStatusView = (TextView) itemView.findViewById(R.id.tv_video_status);
				mListener = listener;
				// Only this constructor makes the whole row clickable.
				itemView.setOnClickListener(this);
			}
			
			@Override
			public void onClick(View v)
			{
				// Passes the row's position in the latest layout.
				mListener.onItemClick(getLayoutPosition());
			}
		}
    }
}
