/*
 * Shows an agent profile (name and rounded avatar) passed in the launching intent and lets the
 * user send an add-friend request with an optional message. onCreate reads the "method" extra and
 * inflates the layout, then findViews wires the views before initViewData fills them. While
 * resumed, the activity is subscribed to three UiEventCenter topics and gets results through
 * handleMessage: add-friend outcomes close the screen with a toast, and an avatar download for
 * this agent reloads the image. Keyboard show and hide events from ResizeLayout are posted to a
 * private Handler that hides or shows the profile background.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.base.ResizeLayout;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.recommendfriend.recommend.RecommondFriendDao;
import com.elvefen.faces.android.ui.recommendfriend.recommend.Recommondfriendbean;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class FriendAgentActivity extends BaseActivity implements Handler.Callback{
	public static final String TAG = "FriendAgentActivity";

	/**
	 * Extra key under which initViewData reads the AgentProfile parcelable.
	 */
	public static final String AGENT_PROFILE = "agentProfile";
	public static final String REMOTE_PROFILE = "remoteProfile"; 

	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	 * constructs the activity; keyboard resize messages are handled there.
	 */
	private UiHandler mUiHandler = new UiHandler();

	private AgentProfile mAgProfile;
	private View m_mainView;

	private ImageView ivProfileDetailHead;
	private LinearLayout llBack;
	private TextView tvProfileName;
	private EditText etMessage;
	private TextView tvInvite;
	private RelativeLayout rlTitleBar;
	private ResizeLayout root;
	/**
	 * Replaced in onCreate by the "method" extra; only the value "agent" makes initViewData load a
	 * profile.
	 */
	private String action = "";
	private String sid;
	private String sourceType;
	/**
	 * White 2dp border with 12dp rounded corners, not oval; applied only when a remote avatar URL
	 * is loaded, never to the default drawable.
	 */
	Transformation transformation = new RoundedTransformationBuilder()
			.borderColor(Color.WHITE)
			.borderWidthDp(2f)
			.cornerRadiusDp(12f)
			.oval(false)
			.build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		action = bundle.getString("method");

		m_mainView = getLayoutInflater().inflate(R.layout.activity_friend_agent, null);
		setContentView(m_mainView);
		ivProfileDetailHead = (ImageView)findViewById(R.id.prof_detail_headview);
		// findViews must run first because initViewData uses tvInvite, tvProfileName and root.
		findViews();
		initViewData();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with the unSubscribe calls in onPause, so the activity is registered only between
		// onResume and onPause.
		UiEventCenter.subscribe("NIM_INVITATION_TOPIC",this);
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC",this);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC",this);
	}

	public void findViews() {
		root = (ResizeLayout) findViewById(R.id.root);

		llBack = (LinearLayout) findViewById(R.id.ll_back);

		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
		tvInvite = (TextView) findViewById(R.id.tv_invitation);
		etMessage = (EditText) findViewById(R.id.tv_message);
	}
	
	private void initViewData() {
		tvInvite.setBackgroundColor(ThemeUtils.getColorByIndex());
		// The profile is read only when the method is "agent". For any other method mAgProfile
		// stays null, and the invite button further down is only dimmed.
		if (action.equals("agent")) {
			Bundle extras = getIntent().getExtras();
			mAgProfile = extras.getParcelable(AGENT_PROFILE);
			sourceType = extras.getString("sourceType");
			if (mAgProfile!=null) {
				tvProfileName.setText(mAgProfile.getName());
			}

			// A non-blank getAvatarUrl selects loading getItemAvatarUrl with the rounded
			// transform; a null or all-space URL loads the default drawable instead.
			if (mAgProfile.getAvatarUrl() != null
					&& mAgProfile.getAvatarUrl().trim().length() > 0) {
				Picasso.with(Freepp.context)
						.load(mAgProfile.getItemAvatarUrl())
						.fit()
						.placeholder(R.drawable.me_avatar_current_profile_default)
						.error(R.drawable.me_avatar_current_profile_default).transform(transformation)
						.into(ivProfileDetailHead);
			} else {
				Picasso.with(Freepp.context)
						.load(R.drawable.me_avatar_current_profile_default)
						.placeholder(R.drawable.me_avatar_current_profile_default)
						.error(R.drawable.me_avatar_current_profile_default)
						.into(ivProfileDetailHead);
			}
		} 
		// The listener only maps isShow to SIZE_HALF or SIZE_FULL in arg1 and posts it; uiResize
		// changes the views when mUiHandler handles the message.
		root.setKeyBoardStatusListener(new ResizeLayout.KeyBoardStatusListener(){

			@Override
			public void getKeyBoardStatus(boolean isShow, int nowBottom) {
				Message message = new Message();
				message.what = UiHandler.UI_RESIZE;
				if (isShow) {
					message.arg1 = UiHandler.SIZE_HALF;
				} else {
					message.arg1 = UiHandler.SIZE_FULL;
				}
				mUiHandler.sendMessage(message);
			}

		});
		// Three states: with no profile the button is dimmed and gets no listener; if the agent's
		// agid is already in the current profile's friend list, the text is replaced and the
		// button dimmed; otherwise a click sends the request.
		if(mAgProfile == null){
			tvInvite.setAlpha(0.5f);
		}else if(NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId()).contains(mAgProfile.getAgid())){
			tvInvite.setText(R.string.STRID_079_006);
			tvInvite.setAlpha(0.5f);
		}else{
			tvInvite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (HttpUtil.isInternetAvailable()) {

						String message = etMessage.getText().toString();
						// An empty or whitespace-free-empty field falls back to the default
						// message string.
						if (TextUtils.isEmpty(message)) {
							message = getString(R.string.STRID_077_003);
						}
						// Each stored recommended-friend row whose agid equals this agent's item
						// id is deleted by its row id before the request is sent.
						List<Recommondfriendbean> list = RecommondFriendDao.queryAll();
						for (int i = 0; i<list.size(); i++) {
							String agid = list.get(i).getAgid();
							if (mAgProfile.getItemId().equals(agid)) {
								RecommondFriendDao.deleteShop(list.get(i).getId());
							}
						}
						List<Recommondfriendbean> lists = RecommondFriendDao.queryAll();
						// Sends the current profile id, the agent's item id, its converted base
						// profile, the message and an empty string; the outcome arrives later
						// through handleMessage as MSG_ADD_FRIEND_WHAT.
						NIMFriendManager.getInstance().requestAddFriends(Util.getCurrentProfileId(), mAgProfile.getItemId(), mAgProfile.convertToBaseProfile(),message,"");
					} else {
						handleNoNetworkState();
					}
				}
			});
		}
	}
	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();

		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
	}
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT: // add-friend invitation result
			// InvitationSent and SearchTimeout both close the screen with the same toast,
			// CannotAddSelf closes with its own toast, and Success toasts then opens the
			// conversation; any other code leaves the screen open.
			String requestCode = bundle.getString("key.request.code");

			if ("AddFriend.InvitationSent".equals(requestCode)) {
				finish();
				Print.toast(getResources().getString(R.string.STRID_078_002));
			} else if ("AddFriend.Success".equals(requestCode)) {
				Print.toast(getResources().getString(R.string.STRID_079_003));

				//make conversation
				if(mAgProfile != null) {
					// Finishing before starting MsgListActivity keeps this screen out of the back
					// stack behind the conversation.
					finish();
					enterMsgListActivity(mAgProfile.getItemId());
				}

			} else if ("AddFriend.SearchTimeout".equals(requestCode)) {
				finish();
				Print.toast(getResources().getString(R.string.STRID_078_002));
			} else if ("AddFriend.CannotAddSelf".equals(requestCode))
			{
				finish();
				Print.toast(getResources().getString(R.string.STRID_050_098));
			}
			break;
		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT: // avatar downloaded
			String id = msg.getData().getString("key.id");
			if (id.equals(mAgProfile.getAgid())) {
				// Only an avatar event for the shown agent's agid triggers a reload, posted 300 ms
				// later on the image view and using the same blank-URL rule as initViewData.
				ivProfileDetailHead.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mAgProfile.getAvatarUrl() != null
								&& mAgProfile.getAvatarUrl().trim().length() > 0) {
							Picasso.with(Freepp.context)
									.load(mAgProfile.getItemAvatarUrl())
									.fit().placeholder(R.drawable.me_avatar_current_profile_default)
									.error(R.drawable.me_avatar_current_profile_default).transform(transformation)
									.into(ivProfileDetailHead);
						} else {
							Picasso.with(Freepp.context)
									.load(R.drawable.me_avatar_current_profile_default)
									.placeholder(R.drawable.me_avatar_current_profile_default)
									.error(R.drawable.me_avatar_current_profile_default)
									.into(ivProfileDetailHead);
						}						
					}
				}, 300);
			}
				
			break;
		}
		return false;
	}

	/**
	 * Drops every message once the activity is finishing, so views are not changed after finish.
	 */
	private class UiHandler extends Handler {

		/**
		 * Values carried in arg1 of a UI_RESIZE message.
		 */
		public static final int SIZE_FULL = 101;
		public static final int SIZE_HALF = 102;
		public static final int UI_RESIZE = 10;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(FriendAgentActivity.this.isFinishing()){
				return ;
			}
			if (msg.what == UI_RESIZE) {
				uiResize(msg.arg1);
			}
		}
	}

	public void uiResize(int size) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_profile_background);
		// SIZE_HALF (keyboard shown) hides the profile background; any other value, such as
		// SIZE_FULL, shows it again.
		if (size == UiHandler.SIZE_HALF) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
	}
	
	private void enterMsgListActivity(String convId) {
		Intent intent = new Intent(this, MsgListActivity.class);
		// The agent's item id is passed as the conversation id.
		intent.putExtra("conv_id", convId);
		startActivity(intent);
	}
}
