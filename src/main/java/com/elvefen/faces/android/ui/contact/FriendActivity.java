package com.elvefen.faces.android.ui.contact;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.GroupShortcut;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.RobotMenu;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.entity.nim.menu.MenuHelper;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.DevicePushMessage;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.ad.FreeppAdView;
import com.elvefen.faces.android.ui.ad.OnAdLoadListener;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.recommendfriend.RobotListRecyclerViewActivity;
import com.elvefen.faces.android.ui.recommendgroup.GroupListRecyclerViewActivity;
import com.elvefen.faces.android.ui.smartconfig.DetailActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zl.view.activity.CaptureActivity;

/**
 * Acts as its own listener for list clicks, long clicks, the alpha bar, header and title clicks,
 * the search box text, the ad callbacks and, through Handler.Callback, the events delivered by
 * UiEventCenter after the subscriptions in onResume.
 */
public class FriendActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AlphaBarView.OnTouchingAlphaBarChangedListener, View.OnClickListener,
		Handler.Callback, TextWatcher, OnAdLoadListener {

	private String mLetvurl;

	private static final String TAG = "FriendActivity";
	static final int ITEM_ID_SEND_MSG = 0;
	static final int ITEM_AUDIO_CALL_OUT = 1;
	static final int ITEM_VIDEO_CALL_OUT = 2;
	static final int ITEM_SET_ALIAS = 3;
	/**
	 * Backing list handed to the adapter in initData; refreshFriendListView and
	 * searchFriendWithName clear and refill this same instance instead of replacing it.
	 */
	private List<IItem> m_friendList;
	private ListView m_friendListView;
	private FriendListAdapterNew m_friendListAdapter;
	private TextView m_imgContactdot;
	private ImageButton btnMenu;
	private ImageButton btnAddContact;

	/**
	 * Created in onCreate on the main thread, so the messages that worker threads post to it are
	 * handled on the UI thread, where views may be touched.
	 */
	private FriendActivityUIHandler m_uiHandler;

	private View m_emptyView;
	private SearchEditText m_searchEditText;
	private View receivedFriendView;
	private View groupView;
	private View recommendedRobotView;
	private View recommendedGroupView;
	private SwipeRefreshLayout swipeListLayout;
	private String defaultLocale;
	private View m_mainView;
	private TextView mRedDot;

	private ImageView mImgAvatar;
	private ImageView mIvRecommoendedRobotAvatar;
	private ImageView mIvRecommoendedGroupAvatar;
	private ImageView mIvGroupAvatar;

	private FreeppAdView mFreeppAdView;
	private Button mCloseAdButton;
	private View mTitleBar;
	/**
	 * Mirrors the "un.read.red.dot" config flag each time checkRedDot runs.
	 */
	boolean show_dot_flag = false;
	private static final int INTENT_RESULT_APPLY_CONV = 1;
	/**
	 * The what-code that worker threads put on messages for m_uiHandler; FriendActivityUIHandler
	 * acts only on this value.
	 */
	private static final int GET_FRIENDS_LIST_OK = 1000;

	private View mViewShowContact;
	private LinearLayout mLlSendConv;
	private LinearLayout mLlQrcode;
	private LinearLayout mLlAddFriend;
	private ArrayList<RobotMenu> mRobotMenuList;
	private MenuAction menuActionZmer;
	private List<MenuAction> menuActionListTitle;

	private int mPropTag;
	private String mRid;
	private int mGroupAction = -1;
	private ImageView ivRobotHint;
	private ImageView ivGroupHint;

	private final int CALL_AUDIO = 0;
	private final int CALL_VIDEO = 1;
	private final int CALL_AUDIO_CONFERENCE = 2;
	private final int CALL_VIDEO_CONFERENCE = 3;
	private final int CALL_AUDIO_BAND = 4;
	private final int CALL_VIDEO_BAND = 5;
	private final int CALL_AUDIO_TALK = 6;
	private final int CALL_AUDIO_OUTBOUND = 7;

	private final int CONFERENCE_MODE_MANUAL = 1;
	private final int CONFERENCE_MODE_LESSON = 2;

	private String mVideoId;
	private String longClickAvatarId;
	private String actionLabel;
	private int IAXcallType = 0;
	/**
	 * Looked up by the long-clicked avatar id in createListItemDialog; a hit adds that shortcut's
	 * menu actions to the robot or group menu.
	 */
	private Map<String, GroupShortcut> mGroupShortcutMap = new HashMap<String, GroupShortcut>();
	/**
	 * Set by the loop in createListItemDialog: false when the long-clicked id is one of the user's
	 * own local profiles, so the call menus are left out.
	 */
	private boolean flag;
	private long currentSystemTime;
	private boolean openLiveActivity = false;
	private int robotFlag = 0;
	private int groupFlag = 0;
	private int refreshflag = 0;
	/**
	 * True from onCreate until the end of the first onResume; while true, onResume creates the
	 * adapter and the list is read from the database even when no change flag is set.
	 */
	private boolean firstEntry = true;
	/**
	 * Cache of the last friend profiles queried from the database; once it is set,
	 * getFriendListDatasFromDB and searchFriendWithName reuse it instead of querying again.
	 */
	List<FriendProfile> mFriendProfileList = null;
	/**
	 * Holds the default-agent entries taken out of the sorted list; only its first element is put
	 * back, at index 0.
	 */
	List<IItem> mFriendList = null;
	/**
	 * Snapshot of the last full, unfiltered list with the pinned entry; getFriendListDatasFromDB
	 * returns a copy of it while the profile cache is set.
	 */
	List<IItem> mOnlyList;

	/**
	 * Request code passed to requestPermissions when the camera permission is missing.
	 */
	private final int READ_PERMISSION_FROM_CAMERA = 555;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The root view is kept because findViews looks up the list, the empty view and the swipe
		// layout through it.
		m_mainView = getLayoutInflater().inflate(R.layout.newcontact_list, null);
		setContentView(m_mainView);
		findViews();
		firstEntry = true;
		m_uiHandler = new FriendActivityUIHandler();

	}

	/**
	 * Binds every view and listener; it must run before onResume, which reads the hint icons, the
	 * search box and the add button set up here.
	 */
	private void findViews() {

		mTitleBar = findViewById(R.id.contact_list_title);
		mTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		mRedDot = (TextView) findViewById(R.id.menu_red_dot);

		// Header rows are inflated without a parent so they can be attached to the list as header
		// views.
		receivedFriendView = getLayoutInflater().inflate(R.layout.contact_list_header2, null);
		groupView = getLayoutInflater().inflate(R.layout.layout_group, null);
		recommendedRobotView = getLayoutInflater().inflate(R.layout.layout_recommended_robot, null);
		recommendedGroupView = getLayoutInflater().inflate(R.layout.layout_recommended_group, null);

		m_imgContactdot = (TextView) receivedFriendView.findViewById(R.id.img_contact_headview_dot);

		mImgAvatar = (ImageView) receivedFriendView.findViewById(R.id.img_avatar);
		mIvRecommoendedRobotAvatar = (ImageView) recommendedRobotView.findViewById(R.id.iv_recommended_robot_avatar);
		mIvRecommoendedGroupAvatar = (ImageView) recommendedGroupView.findViewById(R.id.iv_recommended_group_avatar);
		mIvGroupAvatar = (ImageView) groupView.findViewById(R.id.iv_group_avatar);
		// Tints the four header avatars with the theme colour, matching the title bar coloured
		// above.
		mImgAvatar.setColorFilter(ThemeUtils.getColorByIndex());
		mIvRecommoendedRobotAvatar.setColorFilter(ThemeUtils.getColorByIndex());
		mIvRecommoendedGroupAvatar.setColorFilter(ThemeUtils.getColorByIndex());
		mIvGroupAvatar.setColorFilter(ThemeUtils.getColorByIndex());
		
		LinearLayout hitView = (LinearLayout) receivedFriendView.findViewById(R.id.layout_contact_head2);
		LinearLayout grouphyView = (LinearLayout) groupView.findViewById(R.id.ll_group_item);
		LinearLayout robotymView = (LinearLayout) recommendedRobotView.findViewById(R.id.ll_recommended_robot_item);
		LinearLayout groupymView = (LinearLayout) recommendedGroupView.findViewById(R.id.ll_recommended_group_item);
		defaultLocale = Util.getDefaultLocale();
		String CCode = Freepp.getConfig().getString("key.cur.account.ccode", "");
		

		ivRobotHint = (ImageView) recommendedRobotView.findViewById(R.id.iv_robot_hint);
		ivGroupHint = (ImageView) recommendedGroupView.findViewById(R.id.iv_group_hint);

		hitView.setOnClickListener(this);
		grouphyView.setOnClickListener(this);
		robotymView.setOnClickListener(this);
		groupymView.setOnClickListener(this);
		m_emptyView = m_mainView.findViewById(R.id.layout_emptyView);

		m_friendListView = (ListView) m_mainView.findViewById(R.id.contact_list);
		// The headers are added here, before initData sets the adapter in the first onResume,
		// because ListView before Android 4.4 rejects addHeaderView after setAdapter.
		m_friendListView.addHeaderView(receivedFriendView);
		m_friendListView.addHeaderView(groupView);

		m_friendListView.setOnItemClickListener(this);
		m_friendListView.setOnItemLongClickListener(this);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// register a listener to pause/resume image loading
		m_friendListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));

		m_searchEditText = (SearchEditText) findViewById(R.id.searchview_edittext);
		m_searchEditText.addTextChangedListener(this);
		// Clearing the search reloads the list from the database on a worker thread, but only on
		// first entry or when the friend manager reports a change.
		m_searchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent() {
			@Override
			public void onClearButtonClicked() {
				if (firstEntry || NIMFriendManager.getInstance().isFriendListChange()) {
					// The change flag is reset before the load starts, so a second trigger
					// arriving before the reload finishes does not start another one.
					NIMFriendManager.getInstance().setFriendListChange(false);
					showProDlg(getString(R.string.STRID_000_047));
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<IItem> list = getFriendListDatasFromDB();
							Message msg = new Message();
							msg.what = GET_FRIENDS_LIST_OK;
							msg.obj = list;
							m_uiHandler.sendMessage(msg);
						}
					}).start();
				}
				firstEntry = false;
			}
		});
		swipeListLayout = (SwipeRefreshLayout) m_mainView.findViewById(R.id.contact_swipe_view);
		swipeListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh forces the friend, invitation and device lists to be fetched
				// from the server again.
				refreshFriendList();

			}
		});

		btnMenu = (ImageButton) findViewById(R.id.btn_title_menu);
		btnAddContact = (ImageButton) findViewById(R.id.btn_title_add_contact);
		btnMenu.setOnClickListener(this);
		btnAddContact.setOnClickListener(this);

		// The ad views are bound only when ads are enabled; mCloseAdButton and mFreeppAdView keep
		// their null default otherwise.
		if (FreeppAdView.isEnableAdmob()) {
			mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
			mFreeppAdView = (FreeppAdView) findViewById(R.id.contact_freepp_ad_view);

			mFreeppAdView.registReceiver();
			mFreeppAdView.loadAd();

			// The close button gets its listener only on devices that are not XDpi.
			if (!mFreeppAdView.isDeviceXDpi()) {
				mCloseAdButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						mFreeppAdView.closeAdView();
						mCloseAdButton.setVisibility(View.GONE);
					}
				});
			}
		}

		mViewShowContact = findViewById(R.id.root_show_contact);
		LinearLayout mLlShow = (LinearLayout) findViewById(R.id.ll_show);
		mLlShow.setBackgroundColor(ThemeUtils.getColorByIndex());
		mLlSendConv = (LinearLayout) findViewById(R.id.ll_send_conv);
		mLlQrcode = (LinearLayout) findViewById(R.id.ll_qrcode);
		mLlAddFriend = (LinearLayout) findViewById(R.id.ll_add_friend);
		// Must run after the three panel rows above have been found, since it attaches their click
		// listeners.
		setListeners();
	}

	/**
	 * Each panel action hides the panel first, then opens its screen.
	 */
	private void setListeners() {
		mLlSendConv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewShowContact.setVisibility(View.GONE);
				Intent intent = new Intent(FriendActivity.this, SelectContactListActivity.class);
				intent.putExtra("key.new.conv", true);
				intent.putExtra("group_id", "");
				// The chosen contacts come back in onActivityResult under
				// INTENT_RESULT_APPLY_CONV; the empty group id marks a conversation that does not
				// belong to a group.
				startActivityForResult(intent, INTENT_RESULT_APPLY_CONV);
			}
		});

		mLlQrcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewShowContact.setVisibility(View.GONE);

				if (Build.VERSION.SDK_INT >= 23) {// 6.0才用动态权限
					List<String> listPermission = PermissionUtil.checkPermission(FriendActivity.this, Manifest.permission.CAMERA);
					// When the camera permission is still missing, only the permission request is
					// made on this path; the scanner is not opened.
					if (listPermission.size() != 0) {
						String[] arrStrings = new String[listPermission.size()];
						arrStrings = listPermission.toArray(arrStrings);
						requestPermissions(arrStrings, READ_PERMISSION_FROM_CAMERA);
					} else {
						// The scanner is started 200 ms later through a Handler bound to the main
						// thread.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent(FriendActivity.this, CaptureActivity.class);
								startActivity(intent);
							}
						}, 200);
					}
				} else {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(FriendActivity.this, CaptureActivity.class);
							startActivity(intent);
						}
					}, 200);
				}

			}
		});

		mLlAddFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewShowContact.setVisibility(View.GONE);
				Intent intent = new Intent(FriendActivity.this, FriendSearchInviteActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Marks the friend list, the received invitations and the device list as changed on the
	 * server, so each of the three checks that follow goes to the server instead of reading only
	 * local data.
	 */
	private void refreshFriendList() {
		NIMFriendManager.getInstance().setIsServerFriendListChange(Util.getCurrentProfileId(), true);
		InvitationManager.getInstance().setIsServerInvitationReceivedListChange(true);
		DeviceManager.getInstance().setIsDeviceListChanged(true);
		checkIsFriendListExpired();
		checkIsDeviceListChanged();
		checkInvitationAvail();
	}

	/**
	 * Creates the three working lists and an adapter bound to m_friendList; called from the first
	 * onResume and again, lazily, if the adapter is still null when a list has to be shown.
	 */
	private void initData() {
		m_friendList = new ArrayList<IItem>();
		mFriendList = new ArrayList<IItem>();
		mOnlyList = new ArrayList<IItem>();
		m_friendListAdapter = new FriendListAdapterNew(this, m_friendList, true);
		m_friendListView.setAdapter(m_friendListAdapter);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Each subscription is undone in onPause, so events are handled only while the activity is
		// in the foreground.
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		UiEventCenter.subscribe("NIM_DEVICE_TOPIC", this);
		btnAddContact.setBackgroundResource(R.drawable.navbar_btn_add_n);

		// Value 1 means the recommended robot list has been opened (saved in onClick) and hides
		// the hint; 0, the default, shows it; any other value leaves the visibility as it is.
		robotFlag = Freepp.getConfig().getInt("recommond.friend.red", 0);
		if (robotFlag == 1) {
			ivRobotHint.setVisibility(View.GONE);
		} else if (robotFlag == 0) {
			ivRobotHint.setVisibility(View.VISIBLE);
		}

		// Unlike the robot hint, any value other than 1 shows the group hint.
		groupFlag = Freepp.getConfig().getInt("groupFlag", 0);
		if (groupFlag == 1) {
			ivGroupHint.setVisibility(View.GONE);
		} else {
			ivGroupHint.setVisibility(View.VISIBLE);
		}
		if (firstEntry) {
			initData();
		}
		checkRedDot();
		currentSystemTime = System.currentTimeMillis();
		notifyHideContactDot();
		checkInvitationAvail();
		refreshContactDot();
		// Setting the same text again fires afterTextChanged, so an active search is run again
		// against fresh data after the activity returns.
		if (!TextUtils.isEmpty(m_searchEditText.getText())) {
			m_searchEditText.setText(m_searchEditText.getText());
		}
		// The first resume ever (config value 0) stores 1 and does a full server refresh; every
		// later resume reads the database on a worker thread, and only when firstEntry is set or
		// the friend list has changed.
		refreshflag = Freepp.getConfig().getInt("refreshflag", 0);
		if (refreshflag == 0) {
			Freepp.getConfig().put("refreshflag", 1);
			refreshFriendList();
		} else {
			if (firstEntry || NIMFriendManager.getInstance().isFriendListChange()) {
				NIMFriendManager.getInstance().setFriendListChange(false);
				showProDlg(getString(R.string.STRID_000_047));
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Unlike getFriendListDatasFromDB, this always queries the database and
						// never reuses the cached lists.
						List<IItem> list = RefreshFriendListDatasFromDB();
						Message msg = new Message();
						msg.what = GET_FRIENDS_LIST_OK;
						msg.obj = list;
						m_uiHandler.sendMessage(msg);
					}
				}).start();
			}
		}

		// Cleared at the end so later resumes skip initData and load the list only when the change
		// flag is set.
		firstEntry = false;
	}

	/**
	 * Description: clears the contact red dots and notifies the change.
	 */
	public void notifyHideContactDot() {
		// update the red dot in contact
		NIMFriendManager.getInstance().setContactShowDot(false);
		// Each flag is cleared first and then announced under its key, so observers redraw with
		// the flag already off.
		Freepp.notifyChange("message");
		// update the red dot
		NIMFriendManager.getInstance().setPhoneContactShowDot(false);
		InvitationManager.getInstance().setisUpdateContactDot(false);
		Freepp.notifyChange("userinvitation_received");
	}

	/**
	 * Drops the topic subscriptions made in onResume and hides the add panel, so it is closed when
	 * the user comes back.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_DEVICE_TOPIC", this);
		mViewShowContact.setVisibility(View.GONE);

	}

	/**
	 * Releases the ad receiver registered in findViews; mFreeppAdView is null when ads are
	 * disabled.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (mFreeppAdView != null) {
			mFreeppAdView.unregistReceiver();
		}

	}

	/**
	 * Receives the events from the subscribed topics; every path returns false, and only the
	 * avatar-download and unread-dot cases break out of the switch to refresh the title red dot.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Events that arrive while the activity is finishing are ignored, so views being torn down
		// are not touched.
		if (isFinishing()) {
			return false;
		}

		Bundle param = msg.getData();
		switch (msg.what) {
		case NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT:
			Print.e("UI Event Callbac", "GET FRIEND");
			// The server friend list has arrived; refreshFriendListView rebuilds from the database
			// and hides the progress dialog shown in checkIsFriendListExpired.
			refreshFriendListView(true);
			return false;
		case NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT:
			Log.e("UI Event Callback", "ADD FRIEND");
			return false;
		case NIMFriendUiMessage.MSG_DELETE_FRIEND_WHAT:
			Log.e("UI Event Callbac", "GET FRIEND");
			return false;
		case NIMFriendUiMessage.MSG_GET_BLACKLIST_WHAT:
			Log.e("UI Event Callbac", "GET BLKLIST");
			return false;
		case DevicePushMessage.SYNC_DEVICES: // the devices were synced from the server: show them
			refreshFriendListView(true);
			return false;
		case NIMFriendUiMessage.MSG_DELETE_BLACKLIST_ENTRY_WHAT:
			Log.e("UI Event Callbac", "DEL BLKLIST");
			return false;
		case NIMFriendUiMessage.MSG_BLOCK_FRIEND_WHAT:
			Log.e("UI Event Callbac", "BLOCK FRIEND");
			return false;
		case NIMFriendUiMessage.MSG_SET_FRIEND_ALIAS_WHAT:
			// The list is redrawn only when the alias change reports the success request code.
			String strReqCode = param.getString("key.request.code");
			if ("SetFriend.Success".equals(strReqCode)) {
				refreshFriendListView(true);
			}
			return false;
		case InvitationUiMessage.MSG_GET_INVITATION_WHAT:
			Log.e("UI Event Callbac", "GET INVI-LIST");
			refreshContactDot();
			return false;
		case InvitationUiMessage.MSG_USER_GET_INVITATION_WHAT:
			Print.d("UI Event Callbac", "GET USER INVI-LIST");
			return false;
		case MessageUiMessage.CONV_APPLY:
			// Guards against an event with no bundle; arg1 == 0 means the conversation started in
			// onActivityResult was created, and it is then opened.
			String convId = null == param ? null : param.getString("key.conversation.id");
			hideProDlg();
			if (msg.arg1 == 0) {
				enterMsgListActivity(convId);
			}
			return false;
		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:
			String profileid = param.getString("key.id");
	
			// List rows tag their avatar ImageView with its thumb path, so the downloaded avatar
			// is reloaded only into a row that is currently on screen.
			final String key = AvatarManager.getAvatarThumbPath(profileid);
			View v = m_friendListView.findViewWithTag(key);
			if (v != null && v instanceof ImageView) {
				BaseProfile profile = NIMFriendManager.getInstance().getCurrentFriendProfiles(Util.getCurrentProfileId()).get(profileid);
				ImageUtil.imageLoaderAvatar(TAG, (ImageView) v, profile);
			}
			break;
		case NIMProfileUiMessage.MSG_UN_READ_RED_DOT_WHAT:
			break;
		default:
			return false;
		}
		checkRedDot();
		return false;
	}

	/**
	 * Receives the list built on a worker thread, then hides the progress dialog and shows the
	 * list on the UI thread.
	 */
	private class FriendActivityUIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == GET_FRIENDS_LIST_OK) {
				@SuppressWarnings("unchecked")
				List<IItem> datas = (List<IItem>) msg.obj;
				hideProDlg();
				refreshFriendListDatasOnUI(datas);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id, not the position, is used as the index, so the two header rows are not counted;
		// this relies on the adapter's getItemId returning the data index.
		IItem item = m_friendListAdapter.getItem((int) id);
		if (item instanceof FriendProfile) {
			FriendProfile fp = (FriendProfile) item;
			Intent friendDetailIntent = new Intent(this, FriendInfoActivity.class);
			friendDetailIntent.putExtra("Profile", fp);
			startActivity(friendDetailIntent);

		} else if (item instanceof BaseDevice) {
			BaseDevice dv = (BaseDevice) item;
			Print.d(TAG, "Device click");
			// A device opens its detail screen only when its main robot is still known to
			// DeviceManager; otherwise a debug toast asks for a refresh.
			if (dv.getMainRobot() != null
					&& DeviceManager.getInstance().isRobotExist(dv.getMainRobot().getRid())) {
				Intent detailIntent = new Intent(this, DetailActivity.class);
				detailIntent.putExtra("key.robot.id", dv.getMainRobot().getRid());
				startActivity(detailIntent);
			} else {
				Print.toastForDebug("Need to refresh friend list");
			}

		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Print.i(TAG, "Long Click Position && ID = " + position + "/" + id);

		// Always consumes the long click, so a normal click is not fired afterwards.
		createListItemDialog(id);
		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// With no result data, for example when the picker is cancelled, nothing is done.
		if (null == data) {
			Print.w(TAG, "onActivityResult: Data is null. ");
			return;
		}

		switch (requestCode) {
		case INTENT_RESULT_APPLY_CONV:
			String convIds = data.getStringExtra("selected_user_freeppids");
			if (TextUtils.isEmpty(convIds)) {
				Print.w(TAG, "onActivityResult: Selected numbers are empty. ");
				return;
			}
			// One selected id opens a conversation directly, with the raw id string as the
			// conversation id; more than one starts a named group conversation.
			final List<String> profileIdList = ConvMsgUtil.parseProfileIds(convIds);
			if (profileIdList.size() == 1) {
				Conversation conv = new Conversation();
				conv.setConvId(convIds);
				conv.setConvType(1);
				enterMsgListActivity(conv.getConvId());
			} else if (profileIdList.size() > 1) {
				// Creating a group conversation needs the server, so without a network only the
				// no-network handling runs.
				if (!HttpUtil.isInternetAvailable()) {
					handleNoNetworkState();
					return;
				}

				View editTextLayout = LayoutInflater.from(this).inflate(R.layout.mms_edit_txt_layout, null);
				final EditText edit = (EditText) editTextLayout.findViewById(R.id.edit_txt);
				edit.setHint(R.string.STRID_051_013);
				// The conversation name is limited to 20 characters.
				edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
				edit.setCursorVisible(true);
				edit.setSelected(true);
				edit.setSelection(edit.getText().toString().trim().length());

				final AlertDialog dialog = DialogFactory.createAlertDialog(this);
				dialog.setTitle(R.string.STRID_051_013);
				dialog.setView(editTextLayout);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.STRID_000_002),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int arg1) {
							}
						});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.STRID_000_001),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int arg1) {
								showProDlg(R.string.STRID_050_006, null);
								// The conversation is created off the UI thread; the result comes
								// back as a CONV_APPLY event, whose handler hides this progress
								// dialog and opens the new conversation.
								ExecutorUtil.getLocalExecutor().execute(new Runnable() {
									@Override
									public void run() {
										MessageManager.getInstance().createConv(profileIdList,
												edit.getText().toString().trim());
									}
								});
							}
						});
				// Not cancelable, so the dialog closes only through its two buttons.
				dialog.setCancelable(false);
				dialog.show();

				// The watcher is added after show() because an AlertDialog's getButton returns
				// null until the dialog is shown; from then on the OK button is enabled only while
				// the trimmed name is not empty.
				edit.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the long-click menu from the item's ID type: type 5 gets message, voice call, video
	 * call and alias; types 13 and 23 get message, shortcut actions and more; any other type gets
	 * no dialog.
	 */
	private void createListItemDialog(long id) {

		// Header rows report a negative id, so long clicks on them are ignored.
		if (id < 0) {
			return;
		}
		final IItem item = m_friendListAdapter.getItem((int) id);
		// For ID type 13 the robot id is mapped to its agid through DeviceManager, and that agid
		// becomes the id used for the self check and the shortcut lookup.
		if (Util.getIDType(item.getItemId()) == 13) {
			longClickAvatarId = DeviceManager.getInstance().getAgidByRid(item.getItemId());
		} else {
			longClickAvatarId = item.getItemId();
		}

		Map<String, MyProfile> mySelfProfileMaps = NIMProfileManager.getInstance().getCurrentLocalProfiles();
		if (Util.getIDType(item.getItemId()) == 5) {
			MyProfile thisProfile = NIMProfileManager.getInstance().getCurrentLocalProfiles()
					.get(Util.getCurrentProfileId());
			String userToken = thisProfile.getServiceToken();
			TextUtils.isEmpty(userToken);
			List<MenuAction> menuActionListTitle = new ArrayList();
			String name = Util.getNameOrAlias(item.getItemId(), Util.getCurrentProfileId());
			menuActionListTitle.add(MenuHelper.createMessageMenu(this));
			// For example, with local profiles {A, B} and B long-clicked, flag becomes true at A,
			// then false at B and the loop stops, so the call menus are left out.
			for (String ceruleanProfileId : mySelfProfileMaps.keySet()) {
				if (ceruleanProfileId.equals(longClickAvatarId)) {
					flag = false;
					break;
				}
				flag = true;
			}
			if (flag) {
				menuActionListTitle.add(MenuHelper.createVoiceCallMenu(this));
				menuActionListTitle.add(MenuHelper.createVideoCallMenu(this));
			}
			menuActionListTitle.add(MenuHelper.createAliasMenu(this));
			buildLongClickDialog(item, menuActionListTitle, name);
		} else if (Util.getIDType(item.getItemId()) == 13
				|| Util.getIDType(item.getItemId()) == 23) {
			List<MenuAction> menuActionListForBot = new ArrayList();
			menuActionListForBot.add(MenuHelper.createMessageMenu(this));
			if (mGroupShortcutMap.get(longClickAvatarId) != null) {
				menuActionListForBot.addAll(mGroupShortcutMap.get(longClickAvatarId).getMenuAction().getMenuActionList());
			}
			menuActionListForBot.add(MenuHelper.createMoreMenu(this));
			buildLongClickDialog(item, menuActionListForBot, item.getItemName());
		}
	}

	@Override
	public void onTouchingLetterChanged(String letter) {
		// Jumps to the first row of the touched letter's section; -1 means the section is empty
		// and the list does not move.
		int position = m_friendListAdapter.getPositionForSection(letter.charAt(0));
		if (position != -1) {
			// setSelection counts header rows, so their number is added; section position 3 with
			// two headers selects row 5.
			m_friendListView.setSelection(position + m_friendListView.getHeaderViewsCount());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_title_menu:
			
			 MainActivity.openDrawer();
			break;
		case R.id.btn_title_add_contact:
			startFriendSearchActivity();
			break;
		case R.id.layout_contact_head2:
			startListHearderView2();
			break;
		case R.id.ll_recommended_robot_item:
			startRobotListActivity();
			ivRobotHint.setVisibility(View.GONE);
			// The flag is saved so that the onResume check keeps the hint hidden on later visits.
			robotFlag = 1;
			Freepp.getConfig().put("recommond.friend.red", 1);
			break;
		case R.id.ll_recommended_group_item:
			startRecommendedGroupListActivity();
			ivGroupHint.setVisibility(View.GONE);
			groupFlag = 1;
			Freepp.getConfig().put("groupFlag", 1);
			break;
		case R.id.ll_group_item:
			startGroupListActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * When the server list has changed and the device is online, it shows a progress dialog and
	 * requests the list, and the reply then triggers the rebuild; offline, or with no server
	 * change, it rebuilds at once from local data.
	 */
	private void checkIsFriendListExpired() {
		if (NIMFriendManager.getInstance().isServerFriendListChange(Util.getCurrentProfileId())) {
			if (HttpUtil.isInternetAvailable()) {
				showProDlg(getString(R.string.STRID_000_047));
				NIMFriendManager.getInstance().requestGetFriendList(Util.getCurrentProfileId(), "");
				// The swipe spinner stops at once because the progress dialog now shows that the
				// request is running.
				swipeListLayout.setRefreshing(false);
			} else {
				handleNoNetworkState();
				refreshFriendListView(true);
			}
		} else {
			refreshFriendListView(true);
		}
	}

	private void checkIsDeviceListChanged() {
		if (DeviceManager.getInstance().isDeviceListChanged()) {
			// When a device sync is needed, the list is redrawn when the sync ends (9200003).
			DeviceManager.getInstance().requestSyncDevices();
		} else {
			refreshFriendListView(true);
		}
	}

	/**
	 * Rebuilds m_friendList from friend profiles plus robot devices, sorts it, pins the
	 * default-agent entry at the top, snapshots it into mOnlyList and shows it, or shows the
	 * search result when search text is present.
	 */
	private synchronized void refreshFriendListView(boolean isHaveToRefresh) {
		if (m_friendList == null) {
			m_friendList = new ArrayList<IItem>();
		}
		m_friendList.clear();

		List<FriendProfile> list = null;
		// The cached profiles are reused only when isHaveToRefresh is false; every call in this
		// class passes true, so the database is queried each time and the cache is renewed.
		if ((mFriendProfileList != null) && isHaveToRefresh != true) {
			list = mFriendProfileList;
		} else {
			list = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
			mFriendProfileList = list;
		}
		m_friendList.addAll(list);

		List<BaseDevice> deviceList = new ArrayList<BaseDevice>();
		// The manager's device list is copied into a new list before it is merged.
		deviceList.addAll(DeviceManager.getInstance().getDeviceListWithRobot());

		for (int i = 0; i < deviceList.size(); i++) {
			deviceList.get(i).getItemId();
		}

		m_friendList.addAll(deviceList);

		hideProDlg();
		// Sorted before pinning, so only the default-agent entry sits out of alphabetical order.
		Collections.sort(m_friendList, this.friendComparator);

		if (m_friendList.size() == 0) {
			m_emptyView.setVisibility(View.VISIBLE);
		} else {
			m_emptyView.setVisibility(View.INVISIBLE);
			for (IItem friend : m_friendList) {
				if (friend instanceof FriendProfile) {
				}
			}
		}
		if (mFriendList == null) {
			mFriendList = new ArrayList<IItem>();
		}
		mFriendList.clear();

		// Entries whose friend type is "DefaultAgent" with the given item name are moved out of
		// the sorted list into mFriendList.
		for (int i = 0; i < m_friendList.size(); i++) {
			// get freepp info 1. friendtype 2. name
			if (!TextUtils.isEmpty(m_friendList.get(i).getFriendType())
					&& m_friendList.get(i).getFriendType().equals("DefaultAgent")
					&& m_friendList.get(i).getItemName().equals("FreePP")) {
				mFriendList.add(m_friendList.get(i));
				m_friendList.remove(m_friendList.get(i));
			}
		}
		if ((mFriendList != null) && (mFriendList.size() > 0)) {
			// The first moved entry goes back at index 0; for sorted [Ann, Bob, agent], the result
			// is [agent, Ann, Bob].
			m_friendList.add(0, mFriendList.get(0));
		}
		mOnlyList.clear();
		// Later calls to getFriendListDatasFromDB return a copy of this full list without touching
		// the database.
		mOnlyList.addAll(m_friendList);

		// With search text present, the filtered view is shown instead of the full list.
		if (!TextUtils.isEmpty(m_searchEditText.getText())) {
			searchFriendWithName(m_searchEditText.getText().toString());
		} else {
			if (m_friendListAdapter == null) {
				initData();
			}
			m_friendListAdapter.notifyFriendDataChanged(m_friendList);
		}

		swipeListLayout.setRefreshing(false);
	}

	/**
	 * Requests the received-invitation list only when the server copy is marked as changed;
	 * offline, only the no-network handling runs.
	 */
	public void checkInvitationAvail() {
		if (InvitationManager.getInstance().isServerInvitationReceivedListChange()) {
			if (HttpUtil.isInternetAvailable()) {
				// The reply arrives as MSG_GET_INVITATION_WHAT, which updates the contact dot
				// count.
				InvitationManager.getInstance().requestInvitationList(Util.getCurrentProfileId());
			} else {
				handleNoNetworkState();
			}
		}
	}

	/**
	 * The badge counts the unchecked received invitations; when the active profile is the
	 * account's own profile, unchecked user invitations are added, so 2 plus 1 shows "3", and zero
	 * hides the badge.
	 */
	private void refreshContactDot() {
		String accountProfileId = NIMAccountManager.getInstance().getCurrentAccount().getProfileId();
		String nowProfileId = Util.getCurrentProfileId();

		Set<String> inivationList = InvitationManager.getInstance().getCurrentInvitationReceivedUncheckLsit();
		int dotCount = 0;
		if (accountProfileId.equals(nowProfileId)) {
			Set<String> userList = InvitationManager.getInstance().getCurrentUserInvitationReceivedUncheckLsit();
			dotCount = inivationList.size() + userList.size();

		} else {
			dotCount = inivationList.size();
		}

		if (dotCount > 0) {
			m_imgContactdot.setVisibility(View.VISIBLE);
			m_imgContactdot.setText(String.valueOf(dotCount));
		} else {
			m_imgContactdot.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the add panel rather than opening a search: showing it turns the title button into a
	 * close icon, and hiding it restores the add icon.
	 */
	private void startFriendSearchActivity() {
		if (mViewShowContact.getVisibility() == View.GONE) {
			mViewShowContact.setVisibility(View.VISIBLE);

			btnAddContact.setBackgroundResource(R.drawable.navbar_btn_close_n);
		} else {
			mViewShowContact.setVisibility(View.GONE);
			btnAddContact.setBackgroundResource(R.drawable.navbar_btn_add_n);
		}

	}

	private void startListHearderView2() {
		Intent intent = new Intent(this, InvitationRequestActivity.class);
		startActivity(intent);
	}

	private void startRobotListActivity() {
		Intent intent = new Intent(this, RobotListRecyclerViewActivity.class);
		intent.putExtra("key.is.from.friend", true);
		startActivity(intent);
	}

	private void startRecommendedGroupListActivity() {
		Intent intent = new Intent(this, GroupListRecyclerViewActivity.class);
		intent.putExtra("key.is.from.friend", true);
		startActivity(intent);
	}

	private void startGroupListActivity() {
		Intent intent = new Intent(this, GroupListActivity.class);
		startActivity(intent);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Every edit of the search box runs the filter; an empty text restores the headers and reloads
	 * the full list.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		searchFriendWithName(s.toString());
	}

	/**
	 * Returns true when the first character is a digit, or when the whole string is a plus sign
	 * followed only by digits: "5abc" and "+123" give true, "+12a" and "abc" give false.
	 */
	public static boolean isStartWithNumber(String content) {
		boolean isSWithI = false;
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(content.charAt(0) + "");

		if (m.matches()) {
			isSWithI = true;
		} else {
			if (!TextUtils.isEmpty(content)) {
				Pattern p1 = Pattern.compile("^\\+\\d+$"); // 开始为+后面是数字
				Matcher m1 = p1.matcher(content);
				if (m1.matches()) {
					isSWithI = true;
				}
			}
		}
		return isSWithI;
	}

	/**
	 * Orders items by display name, placing names that count as starting with a number after all
	 * other names.
	 */
	public static class ItemComparatorFriend implements Comparator<IItem> {

		@Override
		public int compare(IItem lhs, IItem rhs) {
			String name1 = lhs.getItemName();
			String name2 = rhs.getItemName();
			// Empty names sort before all non-empty names and are equal to each other.
			if (TextUtils.isEmpty(name1) || TextUtils.isEmpty(name2)) {
				if (TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2)) {
					return 0;
				}
				return TextUtils.isEmpty(name1) ? -1 : 1;
			}

			boolean s1Number = isStartWithNumber(name1);
			boolean s2Number = isStartWithNumber(name2);
			// For example, "anna" < "Bob" < "42", because "42" counts as numeric and sorts last.
			if (s1Number && !s2Number) {
				return 1;
			} else if (!s1Number && s2Number) {
				return -1;
			}

			// The case-insensitive result is reduced to -1, 0 or 1.
			int cmp = name1.compareToIgnoreCase(name2);
			if (cmp > 0) {
				return 1;
			} else if (cmp == 0) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Initialized with the instance, so the synchronized builders can sort even when they run on a
	 * worker thread.
	 */
	private Comparator<IItem> friendComparator = new ItemComparatorFriend();

	/**
	 * An empty search re-adds the two header rows and reloads the full list on a worker thread;
	 * any other text removes the headers and shows only the matches, sorted without pinning the
	 * default agent.
	 */
	public void searchFriendWithName(String searchName) {

		if (TextUtils.isEmpty(searchName)) {
			m_friendListView.addHeaderView(receivedFriendView);
			m_friendListView.addHeaderView(groupView);
			NIMFriendManager.getInstance().setFriendListChange(false);
			showProDlg(getString(R.string.STRID_000_047));
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<IItem> list = getFriendListDatasFromDB();
					Message msg = new Message();
					msg.what = GET_FRIENDS_LIST_OK;
					msg.obj = list;
					m_uiHandler.sendMessage(msg);
				}
			}).start();
			return;
		} else {
			m_friendListView.removeHeaderView(receivedFriendView);
			m_friendListView.removeHeaderView(groupView);
		}

		List<FriendProfile> friendList = null;
		// Uses the cached profiles when present; otherwise it queries the database but does not
		// store the result in the cache.
		if (mFriendProfileList != null) {
			friendList = mFriendProfileList;
		} else {
			friendList = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
		}
		List<BaseDevice> deviceList = DeviceManager.getInstance().getDeviceListWithRobot();

		List<IItem> filterList = new ArrayList<IItem>();

		for (FriendProfile friend : friendList) {
			String name = Util.getNameOrAliasForSearch(friend);
			// Matching is a case-insensitive substring test on the name or alias that Util picks
			// for search.
			if (name.toLowerCase().contains(searchName.toLowerCase())) {
				filterList.add(friend);
			}
		}
		for (BaseDevice device : deviceList) {
			// A device matches on its alias when it has one and on its item name otherwise; "kit"
			// matches the alias "Kitchen".
			if (!TextUtils.isEmpty(device.getAlias())) {
				if (device.getAlias().toLowerCase().contains(searchName.toLowerCase())) {
					filterList.add(device);
				}
			} else {
				if (device.getItemName().toLowerCase().contains(searchName.toLowerCase())) {
					filterList.add(device);
				}
			}

		}

		if (m_friendList != null) {
			m_friendList.clear();
			m_friendList.addAll(filterList);
			Collections.sort(m_friendList, this.friendComparator);

			if (m_friendList.size() == 0) {
				m_emptyView.setVisibility(View.VISIBLE);
			} else {
				m_emptyView.setVisibility(View.INVISIBLE);
			}
			m_friendListAdapter.notifyFriendDataChanged(m_friendList);
		}

		swipeListLayout.setRefreshing(false);
	}

	/**
	 * Hides any progress dialog when a request fails, so the screen is not left blocked.
	 */
	@Override
	public void handleError(Message msg) {
		super.handleError(msg);
		hideProDlg();
	}

	/**
	 * INVISIBLE rather than GONE keeps the dot's space in the title bar.
	 */
	private void checkRedDot() {
		show_dot_flag = Freepp.getConfig().getBoolean("un.read.red.dot", false);
		if (show_dot_flag) {
			mRedDot.setVisibility(View.VISIBLE);
		} else {
			mRedDot.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the labels of menuActionList in a single-choice dialog titled with the item name; the
	 * chosen index runs the action at the same index with the item's id; no dialog is shown for an
	 * empty menu.
	 */
	public void buildLongClickDialog(final IItem friendItem, final List<MenuAction> menuActionList, String itemName) {
		List<CharSequence> menuActionLabels = new ArrayList<CharSequence>();
		for (int i = 0; i < menuActionList.size(); i++) {
			menuActionLabels.add(menuActionList.get(i).getActionLabel());
		}
		final String[] items = (String[]) menuActionLabels.toArray(new String[0]);
		if (!menuActionLabels.isEmpty()) {
			DialogFactory.createSingleChoiceDialog(FriendActivity.this, itemName, items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							menuActionList.get(item).execute(FriendActivity.this, friendItem.getItemId(), null);
						}
					}).show();
		}
	}

	/**
	 * Runs on a worker thread. With the profile cache set, it returns a copy of mOnlyList;
	 * otherwise it queries profiles and devices, sorts them, pins the default agent and refreshes
	 * both caches.
	 */
	private synchronized List<IItem> getFriendListDatasFromDB() {
		List<IItem> tempList = new ArrayList<IItem>();
		List<FriendProfile> friendList = null;
		List<BaseDevice> deviceList = null;

		if (mFriendProfileList != null) {
			tempList.addAll(mOnlyList);
		} else {
			friendList = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
			// Alias data is checked against the database before the profiles are merged and
			// cached.
			NIMFriendManager.getInstance().checkDBItemAlias(friendList);
			tempList.addAll(friendList);
			mFriendProfileList = friendList;

			deviceList = new ArrayList<BaseDevice>();
			deviceList.addAll(DeviceManager.getInstance().getDeviceListWithRobot());

			tempList.addAll(deviceList);
			Collections.sort(tempList, this.friendComparator);
			if (mFriendList == null) {
				mFriendList = new ArrayList<IItem>();
			}
			mFriendList.clear();

			for (int i = 0; i < tempList.size(); i++) {
				// get freepp info 1. friendtype 2. name
				if (!TextUtils.isEmpty(tempList.get(i).getFriendType())
						&& tempList.get(i).getFriendType().equals("DefaultAgent")
						&& tempList.get(i).getItemName().equals("FreePP")) {
					mFriendList.add(tempList.get(i));
					tempList.remove(tempList.get(i));
				}
			}
			if ((mFriendList != null) && (mFriendList.size() > 0)) {
				tempList.add(0, mFriendList.get(0));
			}
			mOnlyList.clear();
			mOnlyList.addAll(tempList);
		}

		return tempList;
	}

	/**
	 * Same build as the uncached branch of getFriendListDatasFromDB, but it always queries, so
	 * onResume shows changes made while the activity was away.
	 */
	private synchronized List<IItem> RefreshFriendListDatasFromDB() {
		List<IItem> tempList = new ArrayList<IItem>();
		List<FriendProfile> friendList = null;
		List<BaseDevice> deviceList = null;

		friendList = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
		NIMFriendManager.getInstance().checkDBItemAlias(friendList);
		tempList.addAll(friendList);
		mFriendProfileList = friendList;

		deviceList = new ArrayList<BaseDevice>();
		deviceList.addAll(DeviceManager.getInstance().getDeviceListWithRobot());

		tempList.addAll(deviceList);
		Collections.sort(tempList, this.friendComparator);
		if (mFriendList == null) {
			mFriendList = new ArrayList<IItem>();
		}
		mFriendList.clear();

		for (int i = 0; i < tempList.size(); i++) {
			// get freepp info 1. friendtype 2. name
			if (!TextUtils.isEmpty(tempList.get(i).getFriendType())
					&& tempList.get(i).getFriendType().equals("DefaultAgent")
					&& tempList.get(i).getItemName().equals("FreePP")) {
				mFriendList.add(tempList.get(i));
				tempList.remove(tempList.get(i));
			}
		}
		if ((mFriendList != null) && (mFriendList.size() > 0)) {
			tempList.add(0, mFriendList.get(0));
		}
		mOnlyList.clear();
		mOnlyList.addAll(tempList);

		return tempList;
	}

	/**
	 * Runs on the UI thread through m_uiHandler; an active search replaces the loaded list with
	 * its filtered result.
	 */
	private void refreshFriendListDatasOnUI(List<IItem> datas) {
		if (datas.size() == 0) {
			m_emptyView.setVisibility(View.VISIBLE);
		} else {
			m_emptyView.setVisibility(View.INVISIBLE);
		}

		if (!TextUtils.isEmpty(m_searchEditText.getText())) {
			searchFriendWithName(m_searchEditText.getText().toString());
		} else {
			if (m_friendListAdapter == null) {
				initData();
			}
			m_friendListAdapter.notifyFriendDataChanged(datas);
		}

		swipeListLayout.setRefreshing(false);
	}

	/**
	 * Ad-listener callback that shows the close button once an ad is shown.
	 */
	@Override
	public void showAdButton() {
		mCloseAdButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void closeAdButton() {
		mCloseAdButton.setVisibility(View.GONE);
	}

	/**
	 * Opens the message screen for one conversation; reached after a single contact is picked and
	 * after a CONV_APPLY event reports success.
	 */
	private void enterMsgListActivity(String convId) {
		Intent intent = new Intent(this, MsgListActivity.class);
		intent.putExtra("conv_id", convId);
		startActivity(intent);
	}

}
