/*
 * Shows the members of one group conversation in a grid, with extra tiles for inviting and
 * removing members and a button for leaving the group. On each resume it subscribes to three event
 * topics and calls startQuery(). startQuery() posts to a background HandlerThread, which posts
 * QUERY_GROUP_MEMBERS_FINISH back to m_uiHandler. GroupManagerHandlerMsg() then rebuilds
 * m_profileIds from the GroupManager and DeviceManager caches and refreshes the adapter. Events
 * from the event center reach processHandlerMsg(), which ignores other conversations and either
 * queries again or closes the screen. The quit button either leaves directly or first asks for a
 * new admin, whose choice returns through onActivityResult().
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.command.GroupCommands;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.JscUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.elvefen.faces.android.utility.sortkey.ItemComparator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GroupMemberActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = GroupMemberActivity.class.getSimpleName();

	/**
	 * Request codes for started activities; in this class only INTENT_RESULT_NEW_ADMIN is passed
	 * to startActivityForResult, and onActivityResult also switches on INTENT_RESULT_DELETE_USERS.
	 */
	public static final int INTENT_RESULT_INVITE_USERS = 1; // 邀请用户
	public static final int INTENT_RESULT_MODIFY_CONVNAME = 2; // 修改会话名称
	public static final int INTENT_RESULT_SET_BGIMG = 3; // 设置背景图片
	public static final int INTENT_RESULT_DELETE_USERS = 4;// 删除用户
	public static final int INTENT_RESULT_NEW_ADMIN = 5;// 选择管理员

	/**
	 * Used as the "what" of query-thread messages, so QueryHandlerThread.startQuery can merge
	 * repeated requests that are still pending.
	 */
	private static final int QUERY_TYPE_GROUP_MEMBERS = 0;

	/**
	 * Item ids of the invite and remove tiles; onItemClick compares a tapped item's id with these
	 * to tell the tiles apart from real members.
	 */
	public static final String INVITE_MEMBER_NUMBER = "+1"; // 添加成员
	public static final String DELETE_MEMBER_NUMBER = "+2"; // 删除成员

	public static final String INTENT_CONV_ID = "conv_id";
	/**
	 * When true the user is no longer in the group: the quit button gets other text, the invite
	 * tile is not added and leaving only deletes the local conversation.
	 */
	public static final String INTENT_PEER_IS_NOT_EXIST = "peer_is_not_exist";

	private TextView m_titleName;

	private ImageButton m_backBtn;
	private GridView m_member_gridView;
	private Button m_quitBnt;
	private GroupManagerAdapter m_adapter;
	private GroupManagerHandler m_uiHandler;
	private NIMFriendManager m_friendanager;
	private MessageManager m_mmsManager;

	/**
	 * Backing list of the grid, shared with m_adapter: the admin is at index 0, then other members
	 * and devices, then the tiles. The rebuild methods lock on it.
	 */
	private List<IItem> m_profileIds;

	private String m_convId;
	/**
	 * Set in GroupManagerHandlerMsg when the cached admin id equals the current user's id; no code
	 * here sets it back to false.
	 */
	private boolean isGroupAdmin = false;// 判断当前用户是不是群主
	private boolean peerIsNotExist = false; // 标识当前用户是否已被踢出群组

	/**
	 * True from onResume until onStop; GroupManagerHandler drops query results while it is false.
	 */
	private boolean m_isWinOpen = false;

	private QueryHandlerThread m_queryThread;
	private Group m_group;
	@SuppressWarnings("unused")
	private int m_isRemind;

	private boolean m_isRequest = true;

	/**
	 * The same instance is subscribed to every topic, so unSubEventCenter can remove it with the
	 * same reference.
	 */
	private MessageCallBack m_messageCallBack = new MessageCallBack();

	private Comparator<IItem> mFriendComparator = new ItemComparator();

	/**
	 * The invite and remove tiles are reused across rebuilds. updateData assigns their pids and
	 * finds them with contains/remove, which matches the same instance.
	 */
	BaseProfile inviteProfile = new GroupMemberProfile();
	BaseProfile deleteProfile = new GroupMemberProfile();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Print.d(TAG, "---GroupManagerActivity onCreate()---");

		setContentView(R.layout.mms_conv_group_members);

		m_convId = getIntent().getStringExtra(INTENT_CONV_ID);
		peerIsNotExist = getIntent().getBooleanExtra(INTENT_PEER_IS_NOT_EXIST, false);

		// Without a conversation id nothing can be looked up, so the activity closes before any
		// views or data are set up.
		if (TextUtils.isEmpty(m_convId)) {
			finish();
			return;
		}

		// initUI reads peerIsNotExist, read just above. initData creates the list, adapter and UI
		// handler that onResume's refreshData needs.
		initUI();
		setListeners();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Print.d(TAG, "---GroupManagerActivity onResume()---");
		// Subscribing before the query means group events that arrive while it runs are not
		// missed. The query result is handled later on the main looper, after m_isWinOpen below is
		// already true.
		subEventCenter();
		refreshData();
		m_isWinOpen = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides any progress dialog so it does not outlive the visible window.
		hideProDlg();
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_isWinOpen = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unSubEventCenter();
		// Quitting stops the query looper and drops its pending messages. Clearing the field makes
		// startQuery create a new thread if it is called again.
		if (m_queryThread != null) {
			m_queryThread.quit();
			m_queryThread = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Print.d(TAG, "finalize -- executed.");
		super.finalize();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quit:
			Map<String, GroupMemberSetting> currentGroupMemberSettingsByGid = GroupManager
					.getInstance().getCurrentGroupMemberSettingsByGid(m_convId);
			// Counts all member entries and those with ID type 5. For example, an admin (type 5)
			// with one other type-5 member and one device gives total 3 and normal count 2, so the
			// admin must pick a successor.
			int memberTotal = 0;
			int normalUserCount = 0;
			if (currentGroupMemberSettingsByGid != null) {
				memberTotal = currentGroupMemberSettingsByGid.size();
				for (GroupMemberSetting member : currentGroupMemberSettingsByGid
						.values()) {
					if (Util.getIDType(member.getMemberProfileId()) == 5) {
						++normalUserCount;
					}
				}
			}
			// 群主且还有其他普通成员时需先选出新的群主
			if (peerIsNotExist || !isGroupAdmin || memberTotal <= 1 || normalUserCount < 2) {
				exitGroup();
			} else {
				selectNewAdmin();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker closed without a result delivers no data, so nothing is done.
		if (data == null) {
			return;
		}
		String value = null;
		switch (requestCode) {
		case INTENT_RESULT_DELETE_USERS:// 删除用户
			value = data.getStringExtra("selected_user_freeppids");
			if (!TextUtils.isEmpty(value)) {
			}
			break;
		case INTENT_RESULT_NEW_ADMIN:// 选择新的管理员
			value = data.getStringExtra("selected_user_freeppids");
			if (!TextUtils.isEmpty(value)) {
				// The chosen id string is passed as requestLeave's second argument, where
				// exitGroup passes null.
				GroupManager.getInstance().requestLeave(m_convId, value);
			}
			break;
		default:
			break;
		}
	}

	private void initUI() {
		RelativeLayout titlebarRTL = ((RelativeLayout) findViewById(R.id.rl_title_bar));
		titlebarRTL.setBackgroundColor(ThemeUtils.getColorByIndex());

		ImageButton ibtn_title_menu = (ImageButton) findViewById(R.id.btn_title_menu);
		ibtn_title_menu.setVisibility(View.GONE);

		m_backBtn = (ImageButton) findViewById(R.id.btn_title_back);
		m_backBtn.setVisibility(View.VISIBLE);

		m_titleName = (TextView) findViewById(R.id.title);

		m_member_gridView = (GridView) findViewById(R.id.gridview);
		m_quitBnt = (Button) findViewById(R.id.quit);
		// A user who was removed sees other text on the quit button.
		if(peerIsNotExist){
			m_quitBnt.setText(R.string.STRID_050_087);
		}
		m_quitBnt.setOnClickListener(this);
		m_member_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions past the end of the list are ignored, in case the grid and the list
				// differ during a rebuild.
				if (position >= m_profileIds.size()) {
					return;
				}

				IItem item = m_profileIds.get(position);

				String freeppid = item.getItemId();
				// 邀请好友
				if (freeppid.equals(INVITE_MEMBER_NUMBER)) {

					Intent intent = new Intent(GroupMemberActivity.this, SelectContactListActivity.class);

					List<String> profileIds = new ArrayList<String>();
					for (IItem _item : m_profileIds) {
						profileIds.add(_item.getItemId());
					}

					// Joins the ids of all entries except the final grid entry and hands them to
					// the contact picker as the existing members.
					String existUserNums = ConvMsgUtil.joinProfileIds(profileIds.subList(0, m_profileIds.size() - 1));
					// 可选的最大群成员数量
					int maxUserNums = m_group == null ? 0 : 200;

					intent.putExtra("exist_user_nums", existUserNums);
					intent.putExtra("max_user_nums", maxUserNums);
					intent.putExtra("group_id", m_convId);
					intent.putExtra("selectFlag", "1");
					startActivity(intent);
				}
				// 踢出成员
				else if (freeppid.equals(DELETE_MEMBER_NUMBER)) {
					Intent intent = new Intent(GroupMemberActivity.this, SelectGroupMemberListActivity.class);
					// 可选的最大群成员数量
					int maxUserNums = m_group == null ? 0 : 200;

					intent.putExtra("group_id", m_convId);
					intent.putExtra("max_user_nums", maxUserNums);
					intent.putExtra("selectFlag", "2");
					startActivity(intent);
				} else if (Util.getIDType(freeppid) == 5) {
					BaseProfile member = (BaseProfile) item;
					BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(member
							.getItemId());
					Intent intent = new Intent(GroupMemberActivity.this, FriendInfoActivity.class);
					if (profile != null) {//在好友列表中, 更新界面用好友信息
						FriendProfile fProfile = new FriendProfile(profile, new FriendSetting());
						Bundle bundle = new Bundle();
						bundle.putParcelable("Profile", fProfile);
						intent.putExtras(bundle);
					} else {//不在好友列表中, 申请加为好友可以显示申请加好友信息
						intent.putExtra("Profile", member);
					}
					startActivity(intent);
				} else if (JscUtil.isRobot(freeppid)) {
					// Opens the robot's info page with this group's id; this needs m_group to be
					// cached.
					ConvMsgUtil.startFriendInfoPage(view, freeppid, m_group.getGroupId(), true);
				}
			}
		});
	}

	private void initData() {
		m_mmsManager = MessageManager.getInstance();
		m_friendanager = NIMFriendManager.getInstance();
		m_profileIds = new ArrayList<IItem>();
		m_uiHandler = new GroupManagerHandler(this);
		// The adapter gets the same list instance that the query rebuilds in place.
		m_adapter = new GroupManagerAdapter(this, m_profileIds, m_convId);
		m_member_gridView.setAdapter(m_adapter);
	}

	private void setListeners() {
		m_backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void refreshData() {
		// Reloads the group from the cache on every resume; it is null while the conversation id
		// is not cached.
		m_group = GroupManager.getInstance().getCurrentGroups().get(m_convId);
		if (m_isRequest) {
			m_isRequest = false;
		}
		// m_group comes from the group cache and is null while the convId is missing from that
		// cache.
		String groupName = m_group == null ? null : m_group.getGroupName();
		if (TextUtils.isEmpty(groupName)) {
		}
		startQuery(QUERY_TYPE_GROUP_MEMBERS);
	}

	private void inviteUsers(String selectNumbers) {
		// Without a network connection the request is not sent and a toast is shown.
		if (!HttpUtil.isInternetAvailable()) {
			Print.toast("No Network");
			return;
		}

		List<String> parseProfileIds = ConvMsgUtil.parseProfileIds(selectNumbers);
		// An empty selection sends nothing. Otherwise a progress dialog is shown and stays until
		// something later hides it.
		if (parseProfileIds == null || parseProfileIds.size() == 0) {
			return;
		}

		showProDlg(R.string.STRID_050_095, null);
		Print.e(TAG, "6/20添加好友进入群组");
		GroupManager.getInstance().inviteNewMember(parseProfileIds, m_convId);
		return;
	}

	private void deleteUsers(String deleteUserStr) {
		if (!HttpUtil.isInternetAvailable()) {
			Print.toast("No Network");
			return;
		}

		List<String> parseProfileIds = ConvMsgUtil.parseProfileIds(deleteUserStr);
		if (parseProfileIds == null || parseProfileIds.size() == 0) {
			return;
		}

		showProDlg(R.string.STRID_000_053, null);
		Print.e(TAG, "6/20删除好友踢出群组");
		GroupManager.getInstance().deleteMember(parseProfileIds, m_convId);
		return;
	}

	// 弹出起名框
	private void showApplyConvDialog(String otherIds) {
		if (!HttpUtil.isInternetAvailable()) {
			handleNoNetworkState();
			return;
		}

		// The conversation id is parsed together with the other ids; at least two ids are needed
		// to create a new conversation.
		List<String> profileIdSet = ConvMsgUtil.parseProfileIds(m_convId + "," + otherIds);

		if (profileIdSet.size() <= 1) {
			return;
		}

		View view = LayoutInflater.from(this).inflate(R.layout.mms_edit_txt_layout, null);
		final EditText edit = (EditText) view.findViewById(R.id.edit_txt);
		edit.setHint(R.string.STRID_051_013);
		// Names are limited to 20 characters.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		edit.setCursorVisible(true);
		edit.setSelected(true);
		edit.setSelection(edit.getText().toString().trim().length());

		final AlertDialog dialog = DialogFactory.createAlertDialog(this);
		dialog.setTitle(R.string.STRID_051_013);
		dialog.setView(view);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.STRID_000_001),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showProDlg(R.string.STRID_050_006, null);
						m_mmsManager.createConv(profileIdSet, edit.getText().toString().trim());
					}
				});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.STRID_000_002),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		dialog.show();
		// The watcher is attached after show() because AlertDialog.getButton returns a button only
		// once the dialog has been shown. It switches the positive button off while the trimmed
		// text is empty.
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean status = !TextUtils.isEmpty(s.toString().trim());
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(status);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void exitGroup() {
		// Offline, no confirmation is shown and the no-network handling runs instead.
		if (HttpUtil.isInternetAvailable()) {
			showAlertDialogWithOKAndCancel(getString(R.string.STRID_050_018),
					getString(R.string.STRID_051_012), getString(R.string.STRID_050_060), getString(R.string.STRID_050_061), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showProDlg(R.string.STRID_050_018, null);

							// A user who was already removed only deletes the local conversation.
							// A member first sends the leave request with no successor and then
							// deletes it locally.
							if (peerIsNotExist) {
								m_mmsManager.deleteConv(m_convId,
										Util.getCurrentProfileId());
							} else {
								GroupManager.getInstance().requestLeave(m_convId, null);
								m_mmsManager.deleteConv(m_convId,
										Util.getCurrentProfileId());
							}
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		} else {
			handleNoNetworkState();
		}
	}

	private void selectNewAdmin() {
		Intent intent = new Intent(this, SelectGroupMemberListActivity.class);
		// 可选的最大群成员数量
		int maxUserNums = m_group == null ? 0 : 2;

		intent.putExtra("group_id", m_convId);
		intent.putExtra("max_user_nums", maxUserNums);
		intent.putExtra("select_new_admin_flag", true);
		startActivityForResult(intent, INTENT_RESULT_NEW_ADMIN);
	}

	private void startQuery(int id) {
		// The thread is created on the first query and reused afterwards. The progress dialog
		// shown here is hidden when QUERY_GROUP_MEMBERS_FINISH is handled.
		if (m_queryThread == null) {
			m_queryThread = new QueryHandlerThread("QueryGroupManagerActivityThread");
			m_queryThread.start();
		}
		showProDlg(null);
		Print.e(TAG, "6/20查询群组所有好友");
		m_queryThread.startQuery(id);
	}

	// 查询群中所有成员
	private void queryData() {
		// Reads only cached data: member settings, member profiles and the group's devices.
		// Entries are appended, so the caller must clear the list first.
		Map<String, GroupMemberSetting> gmSettingList = GroupManager.getInstance()
				.getCurrentGroupMemberSettingsByGid(m_convId);
		Map<String, ? extends BaseProfile> currentGroupMemberProfilesByGid = GroupManager.getInstance()
				.getCurrentGroupMemberProfilesByGid(m_convId);
		List<BaseDevice> deviceList = DeviceManager.getInstance().getDeviceListByGroupId(m_convId);

		if (gmSettingList != null) {
			synchronized (m_profileIds) {
				for (GroupMemberSetting setting : gmSettingList.values()) {
					int type = Util.getIDType(setting.getMemberProfileId());
					// A device member is matched by its main robot's rid; if several devices
					// match, the last one in deviceList wins. Devices without a match are left
					// out.
					if (type == 13) {// 设备
						BaseDevice baseDevice = null;
						for (BaseDevice device : deviceList) {
							if (device.getMainRobot().getRid().equals(setting.getMemberProfileId())) {
								baseDevice = device;
							}
						}
						if (baseDevice != null) {
							m_profileIds.add(baseDevice);

						}

					} else if (type == 5 || type == 23) {// 好友
						BaseProfile gmProfile = currentGroupMemberProfilesByGid.get(setting
								.getMemberProfileId());

						// The admin is skipped here because the admin is inserted at index 0
						// below. This line needs m_group to be non-null.
						if (gmProfile != null && !gmProfile.getPid().equals(m_group.getAdminPid())) {
							m_profileIds.add(gmProfile);
						}
					}
				}
			}
			// 添加群主
			m_profileIds.add(0, NIMProfileManager.getInstance().getProfileByPid(
					m_group.getAdminPid(), ""));

		}
	}

	private void clearData() {
		synchronized (m_profileIds) {
			m_profileIds.clear();
		}
	}

	/**
	 * 更新界面,显示更新过的数据
	 */
	private void updateData() {
		synchronized (m_profileIds) {
			String title = GroupManager.getInstance().getGroupConvNameWithMemberNum(m_convId, null);
			m_titleName.setText(title);

			// Pids are set on first use so the tiles carry the ids that onItemClick checks.
			if (TextUtils.isEmpty(inviteProfile.getPid())) {
				inviteProfile.setPid(INVITE_MEMBER_NUMBER);
			}

			if (TextUtils.isEmpty(deleteProfile.getPid())) {
				deleteProfile.setPid(DELETE_MEMBER_NUMBER);
			}

			// Both tiles are removed and appended again so each appears once, at the end. For
			// example, an admin with three other members gets [admin, m1, m2, m3, +1, +2].
			if (m_profileIds.contains(inviteProfile)) {
				m_profileIds.remove(inviteProfile);
			}

			if (m_profileIds.contains(deleteProfile)) {
				m_profileIds.remove(deleteProfile);
			}

			if (!peerIsNotExist) {
				m_profileIds.add(inviteProfile);
			}
			
			if (isGroupAdmin) {
				m_profileIds.add(deleteProfile);
			}

			m_adapter.RefreshList(m_profileIds, m_convId);
			m_adapter.notifyDataSetChanged();
			Print.d(TAG, "刷新列表数据");
		}
	}

	void processHandlerMsg(Message msg) {
		Bundle data = msg.getData();
		String id = null;
		if (data != null) {
			id = data.getString("key.conversation.id");
		}
		// Messages carrying another conversation's id are dropped, except CONV_APPLY. Messages
		// without an id pass this filter.
		if (msg.what != MmsUiMessage.CONV_APPLY && !TextUtils.isEmpty(id) && !id.equals(m_convId)) {
			Print.i(TAG, "processHandlerMsg not process, because convId : " + id + ",  mConvId : " + m_convId);
			return;
		}
		switch (msg.what) {
		case GroupCommands.REQUEST_GET_GROUP:
			// 群信息获取完毕, 结束为获取群信息产生的progress
			Print.e(TAG, "6/20获取群组结果");
			// Group info has arrived, so the member list is queried again and the progress dialog
			// from that request is hidden.
			startQuery(QUERY_TYPE_GROUP_MEMBERS);
			hideProDlg();
			break;
		case MmsUiMessage.CONV_JOIN_USER:
		case MmsUiMessage.CONV_LEAVE_USER:
			// 重新请求数据
			if (m_convId.equals(id)) {
				startQuery(QUERY_TYPE_GROUP_MEMBERS);
			}
			break;
		case MmsUiMessage.CONV_KICK_OUT:
			if (m_convId.equals(id)) {
				// 删除群组
				finish();
			}
			break;
		case MmsUiMessage.MSG_DELETE_ALL:
			hideProDlg();
			break;
		case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:
			m_convId.equals(id);
			break;
		case GroupUiMessage.MSG_LEAVE_WHAT:
		// Leaving the group or deleting the conversation closes this screen.
		case MessageUiMessage.CONV_DELETE_SINGLE:
			finish();
			break;
		case GroupUiMessage.MSG_INVITE_NEW_MEMBER:
			Print.e(TAG, "6/20邀請成員結束");
			break;
		case GroupUiMessage.MSG_INVITE_DISMISS:
			Print.e(TAG, "6/20踢出成員結束");
			break;
		case MessageUiMessage.CONV_MEMBER_JOINED:
		case MessageUiMessage.CONV_MEMBER_LEFT:
			// Queries again only when the member who joined or left is the current user.
			if (TextUtils.equals(msg.getData().getString("key.profile.id"), Util.getCurrentProfileId())) {
				checkGroupInfo();
			}
			break;
		case 9170010:
			// Finds the grid's ImageView tagged with the avatar thumbnail path and redraws it from
			// the current user's friend profiles.
			String avatarProfileId = msg.getData().getString("key.id");

			new File(AvatarManager.getAvatarThumbPath(avatarProfileId));
			View nimView = m_member_gridView.findViewWithTag(AvatarManager.getAvatarThumbPath(avatarProfileId));
			if (nimView != null && nimView instanceof ImageView) {
				BaseProfile profile = NIMFriendManager.getInstance().getCurrentFriendProfiles(
						Util.getCurrentProfileId()).get(avatarProfileId);
				ImageUtil.showOrDownloadAvatar(TAG, ((ImageView) nimView), profile);
			}
			break;
		default:
			break;
		}
	}

	private void checkGroupInfo() {
		// Both branches query again; the comparison of the cached member count with the member
		// list only decides which log line is written.
		if (m_group.getMemberNumber() != GroupManager.getInstance().getGroupMembers(m_group.getGroupId()).size()) {
			Print.d(TAG, "群组数量有变化，开始查询");
			startQuery(QUERY_TYPE_GROUP_MEMBERS);
		} else {
			Print.d(TAG, "群组数量无变化，开始查询");
			startQuery(QUERY_TYPE_GROUP_MEMBERS);
		}
	}

	private boolean isWinOpen() {
		return m_isWinOpen;
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity in memory. It
	 * passes messages on only while the window is open.
	 */
	static class GroupManagerHandler extends Handler {
		private WeakReference<GroupMemberActivity> m_context;

		public GroupManagerHandler(GroupMemberActivity activity) {
			m_context = new WeakReference<GroupMemberActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			GroupMemberActivity activity = m_context == null ? null : m_context.get();
			if (activity == null) {
				return;
			}
			if (!activity.isWinOpen()) {
				return;
			}
			activity.GroupManagerHandlerMsg(msg);
		}
	}

	void GroupManagerHandlerMsg(Message msg) {
		switch (msg.what) {
		case MmsUiMessage.QUERY_GROUP_MEMBERS_FINISH:
			// 清除所有数据
			clearData();
			Group group = GroupManager.getInstance().getCurrentGroups().get(m_convId);
			// A group missing from the cache yields an empty admin id, so the user is not marked
			// as admin.
			String adminId = group != null ? group.getAdminPid() : "";
			if (adminId.equals(Util.getCurrentProfileId())) {
				isGroupAdmin = true;
			}
			// 读取所有数据
			queryData();
			updateData();
			// 隐藏ProDialog
			hideProDlg();
			break;
		default:
			break;
		}
	}

	/**
	 * Called on each resume and paired with unSubEventCenter in onDestroy.
	 */
	private void subEventCenter() {
		UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
		UiEventCenter.subscribe("NIM_GROUP_TOPIC", m_messageCallBack);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
	}

	private void unSubEventCenter() {
		UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", m_messageCallBack);
		UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", m_messageCallBack);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", m_messageCallBack);
	}

	class MessageCallBack implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			processHandlerMsg(msg);
			return false;
		}
	}

	/**
	 * The background thread does no loading itself. It turns a query request into a message to the
	 * UI handler, and the cache reads then run on the main thread.
	 */
	private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
		private Handler mQuerHandler;

		public QueryHandlerThread(String name) {
			super(name);
		}

		public void startQuery(int id) {
			// The handler is created on first use, after start(), so getLooper() returns the
			// thread's looper.
			if (mQuerHandler == null) {
				mQuerHandler = new Handler(getLooper(), this);
			}

			// A request is skipped while one with the same id is still queued, so a burst of
			// events leads to one rebuild.
			if (!mQuerHandler.hasMessages(id)) {
				Message m = mQuerHandler.obtainMessage();
				m.what = id;
				m.sendToTarget();
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_TYPE_GROUP_MEMBERS:
				Print.d(TAG, "群成员页面  清理所有数据-------:QUERY_TYPE_GROUP_MEMBERS");
				Message uiMsg = m_uiHandler.obtainMessage();
				uiMsg.what = MmsUiMessage.QUERY_GROUP_MEMBERS_FINISH;
				uiMsg.sendToTarget();
				break;
			default:
				break;
			}
			// Returning true marks the message as handled by this callback.
			return true;
		}
	}

	@SuppressWarnings("unused")
	class GroupMemberItem<T> {
		private T mItem;

		public GroupMemberItem(T item) {
			mItem = item;
		}

		public T getItem() {
			return mItem;
		}
	}
}
