/*
 * Shows a single moment in a one-row list. The moment's id comes from the serialized moment in the
 * launching intent, and the row itself is loaded from MomentsManager. While resumed, the screen
 * listens for moment UI events, upload progress and delayed image loads, and it redraws the row
 * only for events that carry this moment's id. Keyboard and emoji-board callbacks scroll the list
 * so the reply input stays above them, keeping the first offset in m_firstScrollY so that hiding
 * can scroll back. Posting progress is shown through m_handler, and the back button reports the
 * moment id once a change has been seen.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.FileUploadProgress;
import com.elvefen.faces.android.http.HttpUploadCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.manager.message.nim.MomentPushMessage;
import com.elvefen.faces.android.ui.base.ResizeLayout;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class MomentDetailActivity extends BaseMomentsActivity implements ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback, BaseMomentsActivity.EmojiBoardStatusiblle, HttpUploadCallbackListener
{
	public static final String TAG = MomentDetailActivity.class.getSimpleName();
	/**
	 * Result code set on back when momentEditChangeFlag is true, with the moment id under
	 * "moment_id"; otherwise the result is 2.
	 */
	public static final int RESULT_MOMENT_EDIT_CHANGE = 88;
	
	/**
	 * Message codes for m_handler; its switch matches the literal values 10, 11 and 12, and also
	 * 0, which hides the reply view.
	 */
	protected static final int POST_PROGRESS_VISIBLE = 10;
	protected static final int POST_PROGRESS_INVISIBLE = 11;
	protected static final int POST_PROGRESS_TIMEOUT = 12;
	
	private RelativeLayout		rlTitleBar;
	private String m_momentId;
	private BaseMoment m_moment_base = null;
	private boolean showInput = false;
	private boolean momentEditChangeFlag = false;

	/**
	 * Runs on the thread that creates the activity, so every dialog and view change below happens
	 * on the UI thread even when the message is posted from elsewhere.
	 */
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					m_replyRootLinearLayout.setVisibility(View.GONE);
					break;
				}
				case 10:
				{
					showProgressDialog();
					// 120 * 1000 = 120000 ms, so if no code 11 arrives within two minutes the code
					// 12 message closes the dialog anyway.
					sendEmptyMessageDelayed(POST_PROGRESS_TIMEOUT, 120 * 1000);
					break;
				}
				case 11:
				{
					closeProgressDialog();
					// Cancels the pending timeout so it cannot later close a dialog opened by a
					// newer post.
					removeMessages(POST_PROGRESS_TIMEOUT);
					break;
				}
				case 12:
				{
					closeProgressDialog();
					break;
				}
				default:
				{
					break;
				}
			}
		}
	};
	

	/**
	 * Stays 0 in this class; it is passed unchanged to the adapter, which hands it to each
	 * FriendMomentItem.
	 */
	private int momentFlag = 0;

	private FrameLayout m_hideKeyBoardFrameLayout;
	private View m_root_emoji_edittext;
	private ListView m_lv_moment_detail;
	private MomentDetailAdapter m_dataAdapter;
	private ArrayList<BaseMoment> m_dataList;
	private ResizeLayout m_rootView;
	//上一个软键盘弹出后，所有控件需要滚动的距离
	private int m_firstScrollY;
	//上一个软键盘弹出后，Emoji板和软键盘切换时，EditText需要滚动的距离
	private int m_switchScrollY;
	private AlertDialog m_progressDialog;
	
	/**
	 * Read from the "auto_play" extra before the adapter is built; the adapter keeps its own copy,
	 * so later reads of the extra do not reach existing rows.
	 */
	private boolean autoPlay = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moments_detail);
		// Must run before initializeData, which fills m_dataList and notifies m_dataAdapter, both
		// created here.
		initComponents();

		initializeData();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Paired with the unsubscribe in onPause, so handleMessage only reacts while this screen
		// is in front.
		UiEventCenter.subscribe("MOMENTS_MANAGER_TOPIC", this);
		NIMHttpCallbackManager.getInstance().registUpLoadListener(this);
		//此页面监听的是MomentsItem中的图片加载
		ImageAsyncLoader.registerDelayListener(this);
		// Redraws the row, since events sent while the screen was paused were not received.
		m_dataAdapter.notifyDataSetChanged();

	}

	
	@Override
	protected void onPause() 
	{
		super.onPause();
		UiEventCenter.unSubscribe("MOMENTS_MANAGER_TOPIC", this);
		NIMHttpCallbackManager.getInstance().unregistUpLoadListener(this);
		
		// Playback is stopped and the adapter forgets the playing moment, so returning does not
		// show a stale playing state.
		MomentsAudioHelper.getInstance().stopAudio();
		
		m_dataAdapter.resetAudioView();
		
		// Offsets are cleared so the next keyboard show measures afresh instead of reusing
		// distances from before the pause.
		m_firstScrollY = 0;
		m_switchScrollY = 0;
		
		hideReplyView();
		
		//停止所有的video
		JCVideoPlayer.releaseAllVideos();
	}
	
	@Override
	public void onBackPressed() {
		// When the video player consumes back, for example to leave full screen, the activity
		// stays open.
		if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
	}

	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// Sets the adapter's one-shot flag; the next getView clicks the row's reply button, so a
		// launch with "showInput" opens the input straight away.
		m_dataAdapter.showReply(showInput);
	}
	

	@Override
	protected void onNewIntent(Intent intent) 
	{
		// Reuses this instance for a new moment: the old row is dropped and replaced by the
		// manager's copy of the moment named in the new intent.
		Print.e(TAG, "onNewIntent");
		super.onNewIntent(intent);
		m_dataList.clear();
		Moment moment = null;
		if(intent != null)
		{
			m_moment_base = (BaseMoment) intent.getSerializableExtra("moment_base");
			autoPlay = intent.getBooleanExtra("auto_play", false);
			intent.getBooleanExtra("showInput", false);
		}
		// Requires the "moment_base" extra to be a Moment; if the intent is null, the previously
		// shown moment is loaded again.
		m_momentId = ((Moment) m_moment_base).getMomentId();
		moment = MomentsManager.getInstance().getMoment(m_momentId);
		m_dataList.add(moment);
		m_dataAdapter.notifyDataSetChanged();
	}

	
	private void initComponents()
	{
		//初始化表情板
		setEmojiBoardStatusiblle(this);
		this.rlTitleBar =  (RelativeLayout) findViewById(R.id.rl_navigation_bar);
		int color = ThemeUtils.getColorByIndex();
		rlTitleBar.setBackgroundColor(color);
		m_hideKeyBoardFrameLayout = (FrameLayout)findViewById(R.id.rl_hide_keyboard);
		m_root_emoji_edittext = findViewById(R.id.root_emoji_edittext);
		m_lv_moment_detail = (ListView)findViewById(R.id.lv_moment_detail);
		createEmojiEditText(m_root_emoji_edittext, m_hideKeyBoardFrameLayout);
		m_rootView =(ResizeLayout) findViewById(R.id.root);
		// On the first keyboard show the list is scrolled up and the distance is stored; on hide
		// it is scrolled back by the same amount.
		m_rootView.setKeyBoardStatusListener(new ResizeLayout.KeyBoardStatusListener() 
		{
			
			@Override
			public void getKeyBoardStatus(boolean visibility, int height) 
			{
				if (visibility)
				{
					if(m_isFirstShowKeyboard)
					{
						//)))))))))))))重新原来EmojiBoard高度，以解决表情列表被遮挡问题(((((((((((
						ViewGroup.LayoutParams layoutEmojiRootParams = m_emojiLayout.getLayoutParams();
						layoutEmojiRootParams.height = height;
						m_emojiLayout.setLayoutParams(layoutEmojiRootParams);
						//调用此方法，表情的小图标显示才正常
						m_emojiLayout.invalidate();
						//)))))))))))))重新原来EmojiBoard高度，以解决表情列表被遮挡问题(((((((((((
						
						int scrollY = m_rootView.getRootView().getHeight() - getClickedViewY();
						int replyViewHeight = m_replyRootLinearLayout.getHeight();
						scrollY = height + replyViewHeight - scrollY;
						
						//重置
						m_firstScrollY = scrollY;
						// A negative result means there is already room. It is still stored, and
						// the negative value makes the hide paths here and in getEmojiBoardStatus
						// skip scrolling back.
						if(m_firstScrollY < 0)
						{
							return;
						}
						
						m_lv_moment_detail.scrollBy(0, m_firstScrollY);
					}
					else
					{
						// Later shows scroll by the smaller of m_firstScrollY and
						// -m_switchScrollY. Example: first 180, switch -50 gives 50 > 180 false,
						// so the list scrolls 50.
						if(-m_switchScrollY > m_firstScrollY)
						{
							m_lv_moment_detail.scrollBy(0, m_firstScrollY);
						}
						else
						{
							m_lv_moment_detail.scrollBy(0, -m_switchScrollY);
						}
					}
				} 
				else
				{
					// A hide caused by switching to the emoji board shows the board instead of
					// undoing the scroll.
					if(m_isShowEmojiView)
					{
						showEmoji();
					}
					else
					{
						if(m_replyRootLinearLayout.getVisibility() == View.VISIBLE)
						{
							// Hiding the reply view is posted as message 0 rather than done inside
							// this callback.
							m_handler.sendEmptyMessage(0);
							
						}
						if(m_firstScrollY < 0)
						{
							return;
						}
						// Undoes the upward scroll made when the keyboard appeared.
						m_lv_moment_detail.scrollBy(0, -m_firstScrollY);
					}
				}

			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Set when a create or modify event or a returned edit reloaded this moment.
				if(momentEditChangeFlag){
					Intent intent = new Intent();
					intent.putExtra("moment_id", m_momentId);
					setResult(RESULT_MOMENT_EDIT_CHANGE, intent);
				}else{
					setResult(2);
				}

				finish();
			}
		});

		// autoPlay must be known before the adapter is constructed because it is a constructor
		// argument.
		Intent intent = getIntent();
		if(intent != null){
			autoPlay = intent.getBooleanExtra("auto_play", false);
		}
		m_dataList = new ArrayList<BaseMoment>();
		m_dataAdapter = new MomentDetailAdapter(this,m_dataList,
				momentFlag,autoPlay);
		m_lv_moment_detail.setAdapter(m_dataAdapter);
	}
	
	//初始化显示列表
	private void initializeData()
	{
		Print.e(TAG, "initializeData");
	      Intent intent = getIntent();
	      
	      
	      if(intent != null)
	      {
	         m_moment_base = (BaseMoment) intent.getSerializableExtra("moment_base");
	         
	         autoPlay = intent.getBooleanExtra("auto_play", false);
	         showInput = intent.getBooleanExtra("showInput", false);
	      }
	      m_momentId = ((Moment) m_moment_base).getMomentId();
	      
	      Moment moment = MomentsManager.getInstance().getMoment(m_momentId);
	      ArrayList<Moment> moments = new ArrayList<Moment>();
	      moments.add(moment);
	      //找到属于群的动态，需要设置群成员显示名称
	      buildDisplayNameMap(moments);
	      m_dataList.add(moment);
	      m_dataAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Every branch returns false. Row refreshes replace the whole single-entry list and notify the
	 * adapter, and only events naming this moment's id do so, except the download-complete case,
	 * which redraws unconditionally.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean ret = false;
		
		switch(msg.what)
		{
			case MomentManagerUiMessage.WHAT_MOMENTS_CREATE:
			case MomentManagerUiMessage.WHAT_MOMENTS_MODIFY:
			{
				// The progress dialog is closed before the id is checked, so a create or modify
				// event for any moment ends the wait.
				Message message = Message.obtain();
		    	message.what = POST_PROGRESS_INVISIBLE;
		    	message.arg1 = msg.what;
		    	m_handler.sendMessage(message);
		    	
				// The payload is either a database row id (Integer) or a moment id (String); for
				// any other type moment stays null and nothing is redrawn.
				if(msg.obj!=null){
					Moment tmpMoment = (Moment) m_moment_base;
					Moment moment = null;
					if(msg.obj instanceof Integer){
						int id = (Integer) msg.obj;
						moment = MomentsManager.getInstance().getMomentsDao().queryMomentByID(id);
						// The row id names a just-sent moment whose local id was replaced by the
						// server's, so a moment is only foreign when neither id matches.
						if(moment != null && tmpMoment.getId() != id && !tmpMoment.getMomentId().equals(moment.getMomentId())){
							return false;
						}
					}else if(msg.obj instanceof String){
						String momentId = (String) msg.obj;
						if(!momentId.equals(tmpMoment.getMomentId())){
							return false;
						}
						moment = MomentsManager.getInstance().getMoment(momentId);
					}
					// A row id that finds no stored moment also leaves the list untouched.
					if(moment != null)
					{
						m_dataList.clear();
						m_dataList.add(moment);
						m_dataAdapter.notifyDataSetChanged();
						// Makes the back button return RESULT_MOMENT_EDIT_CHANGE.
						momentEditChangeFlag = true;
					}
				}

				break;
			}
			
			case MomentPushMessage.GET_TIMELINES:
			{
				Print.i(TAG, "-------------------GET_TIMELINES---------------------");
				if(msg.obj!=null){
					String momentId = (String) msg.obj;
					// Timeline refreshes redraw the row but do not mark the moment as changed.
					if(m_momentId.equals(momentId)){
						m_dataList.clear();
						Moment moment = MomentsManager.getInstance().getMoment(momentId);
						m_dataList.add(moment);
						m_dataAdapter.notifyDataSetChanged();
					}
				}

				break;
			}
			case MomentManagerUiMessage.WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE:
			{
				Print.i(TAG, "-------------------WHAT_MOMENT_ATTACH_DOWNLOAD_COMPLETE---------------------");
				// Only redraws; the existing moment object in the list is kept.
				m_dataAdapter.notifyDataSetChanged();
				break;
			}
			case MomentManagerUiMessage.WHAT_MOMENTS_REFRESH:
			case MomentManagerUiMessage.WHAT_MOMENTS_COMMENT_DELETE:
			{
				Print.i(TAG, "-------------------WHAT_MOMENTS_REFRESH---------------------");
				
				if(msg.obj!=null){
					String momentId = (String) msg.obj;
					if(m_momentId.equals(momentId)){
						m_dataList.clear();
						Moment moment = MomentsManager.getInstance().getMoment(momentId);
						m_dataList.add(moment);
						m_dataAdapter.notifyDataSetChanged();
					}
				}

				break;
			}
			case MomentManagerUiMessage.WHAT_MOMENTS_PLAY_AUDIO:
			{
				Print.i(TAG, "-------------------WHAT_MOMENTS_PLAY_AUDIO---------------------");
				List<String> permission = PermissionUtil.checkPermission(this, "android.permission.RECORD_AUDIO");
				// Audio plays only when the RECORD_AUDIO permission check returns no missing
				// permissions; otherwise the request is made.
				if(permission.size() != 0)
				{
					ActivityCompat.requestPermissions(this, permission.toArray(new String[permission.size()]), 33);
				}
				else
				{
					Attachment attachment = (Attachment)msg.obj;
					if(m_momentId.equals(attachment.getMomentId())){
						m_dataList.clear();
						Moment moment = MomentsManager.getInstance().getMoment(attachment.getMomentId());
						m_dataList.add(moment);
						m_dataAdapter.notifyDataSetChanged();
					}
					// Plays through the item the adapter last cached for that id; for an id not in
					// its cache this does nothing.
					m_dataAdapter.playAudio(attachment.getMomentId());
				}
				break;
			}
			// Only the row is refreshed; playback itself is left to the item's video view.
			case MomentManagerUiMessage.WHAT_MOMENTS_PLAY_VIDEO:{
				Print.i(TAG, "-------------------WHAT_MOMENTS_PLAY_VIDEO---------------------");
				Attachment attachment = (Attachment)msg.obj;
				if(m_momentId.equals(attachment.getMomentId())){
					m_dataList.clear();
					Moment moment = MomentsManager.getInstance().getMoment(attachment.getMomentId());
					m_dataList.add(moment);
					m_dataAdapter.notifyDataSetChanged();
				}
				break;
			}
			case MomentManagerUiMessage.WHAT_MOMENTS_THUMB_DOWNLOADED:
			case MomentManagerUiMessage.WHAT_MOMENTS_IMAGE_DOWNLOADED:{
				Attachment attachment = (Attachment)msg.obj;
				if(m_momentId.equals(attachment.getMomentId())){
					m_dataList.clear();
					Moment moment = MomentsManager.getInstance().getMoment(attachment.getMomentId());
					m_dataList.add(moment);
					m_dataAdapter.notifyDataSetChanged();
				}
				break;
			}
			case MomentManagerUiMessage.WHAT_MOMENTS_CREATE_FAIL:
			// Failure only closes the progress dialog; the row is not reloaded.
			case MomentManagerUiMessage.WHAT_MOMENTS_MODIFY_FAIL:{
				Message message = Message.obtain();
				message.what = POST_PROGRESS_INVISIBLE;
				message.arg1 = msg.what;
				m_handler.sendMessage(message);
				break;
			}
			default:
			{
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Applies each finished image to the view recorded with its result, skipping views that are
	 * not ImageViews, results without a bitmap, and everything once the activity is finishing.
	 */
	@Override
	public void onLoadImageCompleteDelayNotify(int errorCode,
			List<ImageResult> imageResultList) {
		if(isFinishing()) return;
		for(ImageResult imageResult : imageResultList){
			String key =  imageResult.key;
			int type = imageResult.type;
			Print.d(TAG,"----------onLoadImageComplete------------------key : " +key+"         type : "+type);
			
			
			View itemView = imageResult.getView();
			if(itemView!=null && itemView instanceof ImageView){
				ImageView imageView = (ImageView) itemView;
				if(imageResult.getBitmap()!= null)
					imageView.setImageDrawable(imageResult.newDrawable(this));
			}
		}
	}
	
	/**
	 * Keeps the list position consistent with the offsets saved by the keyboard listener while the
	 * user toggles between keyboard and emoji board.
	 */
	@Override
	public void getEmojiBoardStatus(boolean visibility, int height) 
	{
		if (visibility)
		{
			if(m_firstScrollY < 0)
			{
				return;
			}
			if(m_isFirstShowKeyboard)
			{
				// Cleared here so the next keyboard show takes the stored-offset branch instead of
				// measuring again.
				m_isFirstShowKeyboard = false;
				//滚动过度，暂时先不处理
				m_switchScrollY = height - (m_rootView.getRootView().getHeight() - getClickedViewY()) - m_firstScrollY;
				m_switchScrollY = 0;
				if(-m_switchScrollY > m_firstScrollY)
				{
					m_lv_moment_detail.scrollBy(0, -m_firstScrollY);
				}
				else
				{
					m_lv_moment_detail.scrollBy(0, m_switchScrollY);
				}
			}
			else
			{
				if(-m_switchScrollY > m_firstScrollY)
				{
					m_lv_moment_detail.scrollBy(0, -m_firstScrollY);
				}
				else
				{
					m_lv_moment_detail.scrollBy(0, m_switchScrollY);
				}
			}
		} 
		else
		{
			// A negative m_firstScrollY means no upward scroll was made, so there is nothing to
			// undo.
			if(m_firstScrollY < 0)
			{
				return;
			}
			if(!m_isShowKeyboard)
			{
				if(-m_switchScrollY > m_firstScrollY)
				{
					return;
				}
				// Hiding the board with no keyboard undoes both scrolls. Example: first 180,
				// switch 0 scrolls by -180.
				m_lv_moment_detail.scrollBy(0, -(m_firstScrollY + m_switchScrollY));
			}
			else
			{
				//键盘从表格切换时，不滚动
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 2, a result of RESULT_MOMENT_SEND reloads the moment and marks it as
		// changed, just as a modify event does.
		if(requestCode == 2){
			//match the request
			if(resultCode == MomentPostTextActivity.RESULT_MOMENT_SEND){
				Moment moment = MomentsManager.getInstance().getMoment(m_momentId);
				if(moment != null)
				{
					m_dataList.clear();
					m_dataList.add(moment);
					m_dataAdapter.notifyDataSetChanged();
					momentEditChangeFlag = true;
				}
			}
		}
	}

	/**
	 * Builds a new dialog on every call and replaces the stored reference; touches outside do not
	 * close it.
	 */
	public void showProgressDialog() {
		m_progressDialog = DialogFactory
				.createProgressDlg(this, getString(R.string.STRID_067_015)+"...");
		m_progressDialog.setCanceledOnTouchOutside(false);
		m_progressDialog.show();
	}
	
	public void closeProgressDialog(){
		// Guards against closing before any dialog was shown.
		if (m_progressDialog!=null) {
			m_progressDialog.dismiss();
		}
	}

	/**
	 * Lets other code post POST_PROGRESS_* messages to this screen's handler.
	 */
	public Handler getM_handler() {
		return m_handler;
	}

	@Override
	public void uploadCallBackListener(FileUploadProgress progress) {
		if (m_progressDialog!=null) {
			TextView msg = (TextView) m_progressDialog.findViewById(R.id.message);
			int p = progress.getPercentage();
			if(p > 99){
				p = 99;
			}
			msg.setText(getString(R.string.STRID_067_015)+"... "+String.valueOf(p)+"%");
		}
	}
}
