/*
 * Shows the settings screen for one conversation, whether a one-to-one chat or a group. The screen
 * has a grid of members that can end in an invite cell, plus rows to rename, add to contacts,
 * toggle reminders, set a background, open the picture gallery, clear messages and leave. A
 * one-to-one list is built directly in refreshData. A group list is loaded in stages on a
 * background HandlerThread: member ids, then contacts, then cards. Each stage posts its result to
 * GroupManagerHandler, which stores it, redraws the grid and queues the next stage. Server results
 * arrive through the UiEventCenter topics and reach processHandlerMsg, which ignores messages for
 * other conversations. mE164Numbers is the ordered id list that the grid, the click handler and
 * the query thread all read, and mMembers mirrors it position for position.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.SpecialService;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.GroupMemberProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.db.dao.SeviceDao;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.becomes.SetMsgListBgImgActivity;
import com.elvefen.faces.android.ui.mms.ViewImageActivity;
import com.elvefen.faces.android.utility.AnalyticsUtil;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupManagerActivity extends BaseActivity
						implements View.OnClickListener, ImageAsyncLoader.ImageLoadedCompleteDelayNotify, Handler.Callback{
	public static final String TAG = GroupManagerActivity.class.getSimpleName();
	public static final String INTENT_CONV_ID = "conv_id";
	/**
	 * Marker id kept as the last entry of mE164Numbers to draw the invite cell;
	 * notifyMembersChanged never looks it up as a profile, and the grid click handler opens the
	 * contact picker for it.
	 */
	public static final String INVITE_MEMBER_NUMBER = "+1";//邀请群成员按钮对应的number
	
	public static final int INTENT_RESULT_INVITE_USERS = 1; // 返回邀请用户.
	public static final int INTENT_RESULT_MODIFY_CONVNAME = 2; // 返回修改群聊主题
	public static final int INTENT_RESULT_SET_BGIMG = 3;//返回设置背景图片
	/**
	 * Request code for the member picker opened by selectNewAdmin; its result carries the
	 * successor ids passed to the second leave request.
	 */
	public static final int INTENT_RESULT_NEW_ADMIN = 4; // the new admin picked before the admin leaves
	
	/**
	 * The query types double as message codes on the query thread's handler, so hasMessages can
	 * drop a repeat request of the same type while one is still pending.
	 */
	private static final int QUERY_TYPE_GROUP_MEMBERS = 0;
	private static final int QUERY_TYPE_GROUP_CONTACTS = 1;
	private static final int QUERY_TYPE_GROUP_VCARDS = 2;
	
	/**
	 * Required extra; when it is empty, onCreate finishes before any view or field is set up.
	 */
	private String mConvId;
	/**
	 * 1 means reminders on and 0 means off; setRemindStatus keeps this and the switch image in
	 * step, and a toggle copies it into the stored conversation.
	 */
	private int mIsRemind;//本地定义一个消息提醒值

	//ui
	private TextView mTitleName;
	private GridView mGridView;
	private LinearLayout mGroupNameLayout;
	private TextView mGroupNameTV;
	private LinearLayout mAddContactLayout;
	private ImageView mIsRemindImg;
	private LinearLayout mSetBgImgLayout;
	private LinearLayout mPicGalleryLayout;
	private LinearLayout mClearMsgLayout;
	private Button mQuitBnt;

	//adapter
	private GroupManagerAdapter mAdapter;

	//param
	private Conversation mConvObj;// 本地点对点/群聊对象.
	/**
	 * Ordered ids shown in the grid, with INVITE_MEMBER_NUMBER last when present; the query thread
	 * gets a copy rather than this list.
	 */
	private List<String> mE164Numbers;
	private List<IItem> mMembers;// the members as the grid shows them, rebuilt from mE164Numbers
	private String mMyPid;
	/**
	 * Keyed by id and replaced as a whole each time the contacts query result arrives.
	 */
	private Map<String, Contact> mContacts;
	/**
	 * Keyed by id and replaced as a whole by each cards query result; the one-to-one path in
	 * refreshData fills it directly.
	 */
	private Map<String, VcardUiEntity> mVcards;
	
	private SpecialService mSpecialObj = null;	//服务号对象

	//moudles  ：handler，thread，manager
	private GroupManagerHandler mUiHandler;
	/**
	 * Created on the first startQuery and quit in onDestroy; queries still pending at that point
	 * are dropped.
	 */
	private QueryHandlerThread mQueryThread;
	private MessageManager mMmsManager;
	private ContactManager mContactManager;
	/**
	 * Holds the latest progress dialog; each operation replaces it, and it is dismissed by the
	 * matching result in processHandlerMsg or in onPause.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * True from the end of onResume until onStop; GroupManagerHandler drops query results while it
	 * is false.
	 */
	private boolean mIsWinOpen = false;
	
    /**
     * Query results are posted here from the background thread. Holding the activity weakly means
     * queued messages do not keep a finished screen alive. Messages are dropped when the activity
     * is gone or the window is not open.
     */
    static class GroupManagerHandler extends Handler{
    	private WeakReference<GroupManagerActivity> m_context;

    	public GroupManagerHandler(GroupManagerActivity context){
    		m_context = new WeakReference<GroupManagerActivity>(context);
    	}
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		GroupManagerActivity context = m_context == null ? null : m_context.get();
    		if (context != null && context.isWinOpen()) {
    			context.processHandlerMsg(msg);
    		}
    	}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_conv_group);
		mConvId = getIntent().getStringExtra(INTENT_CONV_ID);
		if (TextUtils.isEmpty(mConvId)) {
			finish();
		} else {
			initUI();
			initData();
			subEventCenter();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
		mIsWinOpen = true;
		ImageAsyncLoader.registerDelayListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		ImageAsyncLoader.unregisterDelayListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIsWinOpen = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unSubEventCenter();
		if (null != mQueryThread) {
			mQueryThread.quit();
			mQueryThread = null;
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
		case R.id.layout_convname://群聊主题
			Intent modifyNameIntent = new Intent(this, ModifyConvNameActivity.class);
			modifyNameIntent.putExtra(INTENT_CONV_ID, mConvId);
			startActivityForResult(modifyNameIntent, INTENT_RESULT_MODIFY_CONVNAME);
			break;
		case R.id.layout_addcontact:
			// The conversation id is the friend's profile id; the friend's number is among the ids
			// its profile holds (the others are mails).
			String friendNumber = null;
			BaseProfile friend = NIMProfileManager.getInstance().getCurrentFriendBaseProfiles().get(mConvId);
			if (friend != null) {
				for (String id : friend.getIdentityList()) {
					// Takes the first identity without an '@'; when there is none, or no friend
					// profile exists, null is passed as the number.
					if (!id.contains("@")) {
						friendNumber = id;
						break;
					}
				}
			}
			SystemIntent.addOrInsertContact(this, friendNumber);
			break;
		case R.id.isremind://消息提醒开关
			// Flips the local value. The new value is written to the stored conversation only when
			// one exists; otherwise only the switch image changes.
			boolean isRemind = mIsRemind == 1;//本地1为开启消息提醒功能
			setRemindStatus(!isRemind);
			if (mConvObj != null) {
				mConvObj.setIsRemind(mIsRemind);
				mMmsManager.getConversationDao().updateConv(mConvObj);
			}
			break;
		case R.id.layout_setbgimg://设置背景图片
			Intent bgIntent = new Intent(this, SetMsgListBgImgActivity.class);
			// The background screen receives the conversation id under "pid" and an empty file
			// name.
			bgIntent.putExtra("pid", mConvId);
			bgIntent.putExtra("mBgFileName", "");
			startActivityForResult(bgIntent, INTENT_RESULT_SET_BGIMG);
			
			AnalyticsUtil.onEvent(this, "UI_MMS_BACKGROUND");
			break;
		case R.id.layout_mms_pic_gallery://对话相册
			Intent togalleryIntent = new Intent ();
			togalleryIntent.setClass(GroupManagerActivity.this, ViewImageActivity.class);
			togalleryIntent.putExtra("conv_id", mConvId);
			startActivity(togalleryIntent);
			break;
		case R.id.layout_clearmsg://清空该聊天短信
			clearMsgs();
			break;
		case R.id.quit://退出群聊
			exitGroup();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			switch (requestCode) {
			case INTENT_RESULT_INVITE_USERS://邀请用户返回
				String numbers = data.getStringExtra(SelectContactListActivity.INTENT_KEY_SELECTED_USER_FREEPPIDS);
				if(!TextUtils.isEmpty(numbers)){
					if(mConvObj!=null&&mConvObj.getConvType()==ConvMsgConstant.CONV_TYPE_GROUP){//群聊天列表中对话即为群聊，直接邀请
						inviteUsers(numbers);
					}else {
						// In a one-to-one chat, inviting becomes creating a new conversation with
						// the peer plus the chosen ids. This is skipped when the chat is a
						// broadcast conversation or the peer's card is a Camtalk card.
						if(!isServiceNum(mConvId)&&!isCamtalk(mVcards.get(mConvId))){//点对点，非服务号
							showApplyConvDialog(numbers);
						}
					}
				}
				break;
			case INTENT_RESULT_MODIFY_CONVNAME://返回修改群聊主题
				String convName = data.getStringExtra("intent_returnkey_modified_convname");
				if (!TextUtils.isEmpty(convName)) {
					// Updates the cached conversation and the label; the next refreshData rereads
					// the stored name.
					mConvObj.setConvName(convName);
					mGroupNameTV.setText(convName);
				}
				break;
			case INTENT_RESULT_SET_BGIMG://返回设置背景图
				boolean setBgImgOk = data.getBooleanExtra("intent_returnkey_setok", false);
				if(setBgImgOk){//设置OK，finish掉当前界面
					finish();
				}
				break;
			case INTENT_RESULT_NEW_ADMIN:
				// The picked ids go to a second leave request as the successor; an empty pick
				// sends nothing, and the user stays in the group.
				String newAdminPids = data.getStringExtra(SelectGroupMemberListActivity.INTENT_KEY_SELECTED_USER_FREEPPIDS);
				if (!TextUtils.isEmpty(newAdminPids)) {
					GroupManager.getInstance().requestLeave(mConvId, newAdminPids);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onLoadImageCompleteDelayNotify(int type, List<ImageResult> result) {
		// Any avatar image finishing rebuilds the grid so its cells can show the image; other
		// image types are ignored.
		if (type == ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID ||
				type == ImageRequest.TYPE_REQ_AVATAR_BY_FREEPPNUM ||
				type == ImageRequest.TYPE_REQ_SERVICEAVATAR_BY_IMGPATH) {
			notifyMembersChanged();
		}
	}
	
	private void initUI(){
		mTitleName = ((TextView) findViewById(R.id.title));
		mGridView = (GridView) findViewById(R.id.gridview);

		//群名称片段
		mGroupNameLayout = (LinearLayout) findViewById(R.id.layout_convname);
		mGroupNameTV = (TextView) findViewById(R.id.convname);

		//添加到通讯录按钮片段
		mAddContactLayout = (LinearLayout) findViewById(R.id.layout_addcontact);

		//消息提醒开关
		mIsRemindImg = (ImageView) findViewById(R.id.isremind);

		//设置背景图片片段
		mSetBgImgLayout = (LinearLayout) findViewById(R.id.layout_setbgimg);

		//设置查看对话相册片段
		mPicGalleryLayout = (LinearLayout) findViewById(R.id.layout_mms_pic_gallery);

		//“清空该聊天短信”片段
		mClearMsgLayout = (LinearLayout) findViewById(R.id.layout_clearmsg);

		//“退出该聊天”按钮
		mQuitBnt = (Button) findViewById(R.id.quit);
		
		//添加响应事件
		mGroupNameLayout.setOnClickListener(this);
		mAddContactLayout.setOnClickListener(this);
		mIsRemindImg.setOnClickListener(this);
		mSetBgImgLayout.setOnClickListener(this);
		mPicGalleryLayout.setOnClickListener(this);
		mClearMsgLayout.setOnClickListener(this);
		mQuitBnt.setOnClickListener(this);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Positions past mE164Numbers are ignored, which guards against a click that lands
				// while the list is being rebuilt.
				if (position < mE164Numbers.size()) {
					String number = mE164Numbers.get(position);
					if (number.equals(INVITE_MEMBER_NUMBER)) {
						Intent intent = new Intent(GroupManagerActivity.this, SelectContactListActivity.class);
						// Joins every id except the last one, because the invite cell is always
						// last. For example, [A, B, C, +1] sends "A,B,C" as the ids already
						// present.
						String existNumbers = ConvMsgUtil.joinProfileIds(mE164Numbers.subList(0, mE164Numbers.size() - 1));
						int maxUserNums = 0;
						// The limit stays 0 for a one-to-one chat or an unknown conversation and
						// is 200 for any other type.
						if (mConvObj != null && mConvObj.getConvType() != ConvMsgConstant.CONV_TYPE_SINGLE) {
							maxUserNums = 200;
						}
						intent.putExtra("exist_user_nums", existNumbers);
				        intent.putExtra("max_user_nums", maxUserNums);
						startActivityForResult(intent, INTENT_RESULT_INVITE_USERS);
					} else {
						// mMembers has one item per id in mE164Numbers at the same position, as
						// built by notifyMembersChanged, so this cast reads the clicked member.
						BaseProfile member = (BaseProfile) mMembers.get(position);
						BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(member
								.getItemId());
						Intent intent = new Intent(GroupManagerActivity.this, FriendInfoActivity.class);
						// A stored profile is wrapped as a FriendProfile with default settings;
						// otherwise the grid item itself is passed, which can be a group record or
						// a bare profile holding only the id.
						if (profile != null) {//在好友列表中, 更新界面用好友信息
							FriendProfile fProfile = new FriendProfile(profile, new FriendSetting());
							Bundle bundle = new Bundle();
							bundle.putParcelable("Profile", fProfile);
							intent.putExtras(bundle);
						} else {//不在好友列表中, 申请加为好友可以显示申请加好友信息
							intent.putExtra("Profile", member);
						}
						startActivity(intent);
					}
				}
			}
		});
	}
	
	private void initData(){
		// The adapter is given mMembers itself, so later changes to that list show up after
		// notifyDataSetChanged.
		mMmsManager = MessageManager.getInstance();
		mContactManager = ContactManagerImpl.getInstance();
		mMyPid = Util.getCurrentProfileId();
		mContacts = new HashMap<String, Contact>();
		mVcards = new HashMap<String, VcardUiEntity>();
		mE164Numbers = new ArrayList<String>();
		mMembers = new ArrayList<IItem>();
		mUiHandler = new GroupManagerHandler(this);//handler处理，只做UI处理

		//取得服务号信息
		if(isServiceNum(mConvId)){
			mSpecialObj = new SeviceDao().querySpecialService(mConvId);
		}
		
		mAdapter = new GroupManagerAdapter(this,mMembers,mConvId);
		mGridView.setAdapter(mAdapter);
		
		// 去服务器获取群信息.
		mConvObj = mMmsManager.querySingleConv(mConvId, mMyPid);
		// A group also asks the server for fresh group info; the answer comes back through the
		// event center, which triggers a new member query.
		if (mConvObj != null && mConvObj.getConvType() == ConvMsgConstant.CONV_TYPE_GROUP) {
			GroupManager.getInstance().requestGetGroupInfo(mConvId);
		}
	}

	private void refreshData() {
        // One-to-one chats, or ids with no stored conversation, are built here on the UI thread.
        // Groups are loaded through the query thread instead.
        mConvObj = mMmsManager.querySingleConv(mConvId, mMyPid);
		if (mConvObj == null || mConvObj.getConvType() == ConvMsgConstant.CONV_TYPE_SINGLE) {
			// The count is fixed at 2: the peer and the user.
			mTitleName.setText(String.format(Locale.US, "%s(2)", getString(R.string.STR_CONVERSATION_MANAGEMENT)));
			mE164Numbers.clear();
			mE164Numbers.add(mConvId);
			Contact tempContact = mContactManager.getContactByE164Num(mConvId);
			if (tempContact != null) {
				mContacts.put(mConvId, tempContact);
			}
			VcardUiEntity tempVcard = getVcardUiEntity(mConvId);
			if (tempVcard != null) {
				mVcards.put(mConvId, tempVcard);
			}
			
			// The invite cell is left out for broadcast conversations and Camtalk peers, so their
			// grid has only the peer.
			if(!(isServiceNum(mConvId)||isCamtalk(mVcards.get(mConvId)))){
				mE164Numbers.add(INVITE_MEMBER_NUMBER);
			}
			notifyMembersChanged();

			mGroupNameLayout.setVisibility(View.GONE);
			// The add-to-contacts row shows only when the peer is not in the contacts; otherwise
			// the row and its divider are hidden.
			if(tempContact == null){// not contact
				mAddContactLayout.setVisibility(View.VISIBLE);
			} else {//is contact
				mAddContactLayout.setVisibility(View.GONE);
				findViewById(R.id.convname_underline).setVisibility(View.GONE);
			}

			//点对点对话不可退出；没有消息时隐藏“清空该聊天短信”
			mQuitBnt.setVisibility(View.GONE);
			// A lastMsgTime of 0 counts as "no messages", so the clear row and the divider above
			// it are hidden.
			if(mConvObj == null || 0 == mConvObj.lastMsgTime){
				findViewById(R.id.segbgimg_underline).setVisibility(View.GONE);
				mClearMsgLayout.setVisibility(View.GONE);
			}

			//初始化“消息免打扰”按钮状态，若没有对话对象，默认是信息提醒打开状态
			if(mConvObj == null){
				setRemindStatus(true);
			} else {
				setRemindStatus(mConvObj.getIsRemind() == 1);
			}
		} else {
			// 1、显示群名
			if (!TextUtils.isEmpty(mConvObj.getConvName())) {
				mGroupNameTV.setText(mConvObj.getConvName());
			}

			// 2、设置mIsRemindImg的属性
			setRemindStatus(mConvObj.getIsRemind() == 1);
			
			// The member query starts the chain that goes on to the contacts and then the cards.
			startQuery(QUERY_TYPE_GROUP_MEMBERS);
		}
    }

	private void setRemindStatus(boolean isChecked){
		// Sets both the stored value and the image; onClick reads mIsRemind to decide the next
		// state.
		if(isChecked == true){
			mIsRemind = 1;
			mIsRemindImg.setBackgroundResource(R.drawable.btn_switch_on);
		} else {
			mIsRemind = 0;
			mIsRemindImg.setBackgroundResource(R.drawable.btn_switch_off);
		}
	}

	//邀请联系人加入群
    private void inviteUsers(String numbers) {
    	// Drops the user, current members and repeat ids. If nothing is left, no request is sent
    	// and no dialog appears.
    	List<String> canInvitedNums = getRealInvitedNumbers(ConvMsgUtil.parseProfileIds(numbers));
        if (canInvitedNums == null || canInvitedNums.size() == 0) {
        } else {
        	// The dialog stays up, not cancelable, until the invite result or onPause dismisses
        	// it.
        	mProgressDialog = new ProgressDialog(GroupManagerActivity.this);
    		mProgressDialog.setTitle(R.string.STR_MMS_MSGLIST_MENU_CONV);
    		mProgressDialog.setMessage(getString(R.string.STR_MMS_OPERATING));
    		mProgressDialog.setCancelable(false);
    		mProgressDialog.show();
            GroupManager.getInstance().inviteNewMember(canInvitedNums, mConvId);
        }
    }
	
	//创建对话
	private void showApplyConvDialog(String returnNumber) {
		// The peer comes first, then the returned ids. For example, conversation "A" with "B,C"
		// gives "A,B,C", and a dialog is shown only when parsing yields more than one id.
		String numbers = mConvId+","+returnNumber;
		final List<String> numbersSet = ConvMsgUtil.parseProfileIds(numbers);
		if (numbersSet.size() > 1) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.mms_edit_text_layout, null);
			final EditText edit = (EditText)view.findViewById(R.id.edit_txt);
			edit.setHint(R.string.STR_ENTER_MARKNAME);
			// The conversation name is capped at 20 characters.
			InputFilter filter = new InputFilter.LengthFilter(20);
			edit.setFilters(new InputFilter[]{filter});
			edit.setCursorVisible(true);
			edit.setSelected(true);
			edit.setSelection(edit.getText().toString().trim().length());

			final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.STR_MMS_MSGLIST_DIALOG_ALERT_INPUT_CONVNAME)
			.setView(view)
			.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null) 
			.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mProgressDialog = new ProgressDialog(GroupManagerActivity.this);
					mProgressDialog.setTitle(R.string.STR_MMS_MSGLIST_MENU_CONV);
					mProgressDialog.setMessage(getString(R.string.STR_MMS_OPERATING));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					// The result comes back as a CONV_APPLY message, which opens the new
					// conversation on success.
					mMmsManager.createConv(numbersSet, edit.getText().toString().trim());
				}
			}).create();
			dialog.show();
			
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
					// After each edit, OK is enabled only while the trimmed text is not empty.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							!TextUtils.isEmpty(arg0.toString().trim()));
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
				}
			});
		}
	}
	
	private void clearMsgs() {
		// Clearing runs on the local executor off the UI thread; the progress dialog is dismissed
		// when the MSG_DELETE_ALL result arrives.
		AlertDialog.Builder dialog =
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.STR_DIALOG_NOTE))
			.setMessage(R.string.STR_MMS_CLEAR_ALL_MESSAGES)
			.setNegativeButton(R.string.STR_SETTIME_BACK_NO, null)
			.setPositiveButton(R.string.STR_MMS_CLASSIC_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mProgressDialog = new ProgressDialog(GroupManagerActivity.this);
					mProgressDialog.setTitle(R.string.MMS_DEL_CONVERSATION);
					mProgressDialog.setMessage(getString(R.string.STR_MMS_OPERATING));
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					ExecutorUtil.getLocalExecurot().execute(new Runnable() {						
						@Override
						public void run() {
							mMmsManager.deleteMsgsByConv(mConvId, mMyPid);
							AnalyticsUtil.onEvent(GroupManagerActivity.this, "UI_MMS_MESSAGE_CLEARALL");
						}
					});
				}
			});
		dialog.show();
	}
	
	//退出群聊
	private void exitGroup(){
		// Confirms, then sends a leave request with no successor; processHandlerMsg either
		// finishes the screen or asks for a new admin.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.STR_MMS_CONV_EXIT);
		dialog.setMessage(getString(R.string.STR_MMS_MSGLIST_DEL_CONV_ALERT));
		dialog.setNegativeButton(R.string.STR_SETTIME_BACK_NO, null);
		dialog.setPositiveButton(R.string.STR_MMS_CLASSIC_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mProgressDialog = new ProgressDialog(GroupManagerActivity.this);
				mProgressDialog.setTitle(R.string.STR_MMS_CONV_EXIT);
				mProgressDialog.setMessage(getString(R.string.STR_MMS_OPERATING));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
				// The result comes back as 9150010: success closes this screen; the admin picks a new one first.
				GroupManager.getInstance().requestLeave(mConvId, null);
			}
		});

		dialog.show();
	}
	
	/** The group's admin leaves: a member is picked as the new admin first, as the conversation list does. */
	private void selectNewAdmin() {
		// Passes the group id and the new-admin flag; the ids picked come back under request code
		// INTENT_RESULT_NEW_ADMIN.
		Intent intent = new Intent(this, SelectGroupMemberListActivity.class);
		intent.putExtra(SelectGroupMemberListActivity.INTENT_KEY_GROUP_ID, mConvId);
		intent.putExtra("max_user_nums", 2);
		intent.putExtra(SelectGroupMemberListActivity.INTENT_KEY_SELECT_NEW_ADMIN_FLAG, true);
		startActivityForResult(intent, INTENT_RESULT_NEW_ADMIN);
	}

	////结束对话框流程////
	
	private void startQuery(int queryType) {
		// The thread is started on first use and then reused; each call queues one query of the
		// given type.
		if (mQueryThread == null) {
			mQueryThread = new QueryHandlerThread("QueryGroupManagerActivityThread");
			mQueryThread.start();
		}
		mQueryThread.startQuery(queryType);
	}

	// 刷新群成员信息.
	private void refreshData(List<String> data) {
		// A null or empty result leaves only the invite cell in the grid.
		mE164Numbers.clear();
		if (null != data && data.size() > 0) {
			mE164Numbers.addAll(data);
		}
		// 1、显示群成员数量
		mTitleName.setText(String.format(Locale.US, "%s(%d)", getString(R.string.STR_CONVERSATION_MANAGEMENT), mE164Numbers.size() + 1));

		// The invite cell is added before the contacts query copies the list, so that copy also
		// holds the marker id.
		mE164Numbers.add(INVITE_MEMBER_NUMBER);
		startQuery(QUERY_TYPE_GROUP_CONTACTS);
		notifyMembersChanged();
	}

    ////////////////////////////////////////统一回调////////////////////////////////////////    
	
	void processHandlerMsg(Message msg) {// ui主线程统一回调方法
		// CONV_APPLY passes whatever id it carries, since the new conversation has its own id.
		// Messages with no id also pass; any other id is logged and ignored.
		Bundle bundle = msg.getData();
		String convId = bundle == null ? null : bundle.getString("key.conversation.id");
		if (msg.what == MmsUiMessage.CONV_APPLY || msg.what == MessageUiMessage.CONV_APPLY) {
		} else if (!TextUtils.isEmpty(convId) && !convId.equals(mConvId)) {
			Print.i(TAG, "processHandlerMsg not process, " + "because convId : " + convId + ",  mConvId : " + mConvId);
			return;
		}
		switch (msg.what) {
		case MmsUiMessage.CONV_INVITE_USER:// 邀请成员返回
		case GroupUiMessage.MSG_INVITE_NEW_MEMBER:
			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}

			// 0 means success and reloads the members; 1000 and -1 show the busy and no-network
			// tips; any other code shows the invite failure.
			if (msg.arg1 == 0) {
				startQuery(QUERY_TYPE_GROUP_MEMBERS);
			} else if (msg.arg1 == 1000) {
				Print.toast(GroupManagerActivity.this, getString(R.string.STR_SYSTEM_BUSY_TIP));
			} else if(msg.arg1 == -1) {
				Print.toast(GroupManagerActivity.this, getString(R.string.STR_MMS_CREATE_CONV_NO_NETWORK));
			} else {
				Print.toast(GroupManagerActivity.this, getString(R.string.conv_invite_user_failed));
			}
			break;
		
		case MmsUiMessage.CONV_APPLY:// 创建对话返回
		case MessageUiMessage.CONV_APPLY:// the message manager's create-conversation result
			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}

			if (msg.arg1 == 0) {
				// On success the created conversation comes as msg.obj and is opened only when it
				// has an id.
				Conversation convObj = (Conversation) msg.obj;
				if (convObj != null
						&& !TextUtils.isEmpty(convObj.getConvId())) {
					Navigator.navigateToMessage(this, convObj.getConvId());
				}
			} else if (msg.arg1 == 1000) {
				Print.toast(GroupManagerActivity.this, getString(R.string.STR_SYSTEM_BUSY_TIP));
			} else if(msg.arg1 == -1) {
				Print.toast(GroupManagerActivity.this, getString(R.string.STR_MMS_CREATE_CONV_NO_NETWORK));
			} else {
				Print.toast(GroupManagerActivity.this, getString(R.string.STR_MMS_CREATE_CONV_FAILED));
			}

			// Rebuilds the screen after every outcome, success or failure.
			refreshData();
			break;
		
		case MmsUiMessage.CONV_JOIN_USER:
		case MmsUiMessage.CONV_LEAVE_USER:// 对话信息更新，重新查询群成员
		case MessageUiMessage.CONV_MEMBER_JOINED:
			// Messages with no conversation id pass the filter above, so this match is required
			// before reloading.
			if (mConvId.equals(convId)) {
				startQuery(QUERY_TYPE_GROUP_MEMBERS);
			}
			break;
		
		case ContactUiMessage.CONTACT_DATA_CHANGED:// 重新查询联系人
			startQuery(QUERY_TYPE_GROUP_CONTACTS);
			break;
		
		case 9040006:// 群成员的名片更新
			// A message with this code carries an id in obj; cards are reloaded only when that id
			// is shown in the grid.
			if (mE164Numbers != null && mE164Numbers.contains((String) msg.obj)) {
				startQuery(QUERY_TYPE_GROUP_VCARDS);
			}
			break;
		
		case MmsUiMessage.CONV_QUIT:// 退出对话返回
		case GroupUiMessage.MSG_LEAVE_WHAT:
			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}

			// The "Leave.NeedCandidate" request code takes precedence over arg1 and sends the user
			// to pick a successor instead of leaving.
			if ("Leave.NeedCandidate".equals(bundle.getString("key.request.code"))) {
				selectNewAdmin();
			} else if (msg.arg1 == 0) {
				finish();
			} else if (msg.arg1 == 1000) {
				Print.toast(GroupManagerActivity.this, getString(R.string.STR_SYSTEM_BUSY_TIP));
			} else if(msg.arg1 == -1) {
				Print.toast(GroupManagerActivity.this, getString(R.string.STR_MMS_CREATE_CONV_NO_NETWORK));
			}else{
				Print.toast(GroupManagerActivity.this, getString(R.string.conv_quit_conv_failed));

			}
			break;
		
		case MmsUiMessage.CONV_KICK_OUT:// 被踢出对话
			if (mConvId.equals(convId)) {
				Print.toast(GroupManagerActivity.this, getString(R.string.conv_kickout_conv));
				finish();
			}
			break;
		
		case MmsUiMessage.MSG_DELETE_ALL:// 清空消息返回
		case MessageUiMessage.MSG_DELETE_ALL:
			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			break;
		
		case MmsUiMessage.QUERY_GROUP_MEMBERS_FINISH:// 群成员查询结果
			// Stage one of the chain: store the ids, then queue the contacts query.
			refreshData((List<String>)msg.obj);
			break;
		
		case MmsUiMessage.QUERY_GROUP_CONTACTS_FINISH:// 联系人查询结果
			mContacts.clear();
			Map<String, Contact> tempContacts = (Map<String, Contact>)msg.obj;
			if (null != tempContacts && tempContacts.size() > 0) {
				mContacts.putAll(tempContacts);
			}
			notifyMembersChanged();
			// A one-to-one peer found among the contacts hides the add row and its divider.
			if(mConvObj != null && mConvObj.getConvType() == ConvMsgConstant.CONV_TYPE_SINGLE
					&& tempContacts.get(mConvId) != null){
				mAddContactLayout.setVisibility(View.GONE);
				findViewById(R.id.convname_underline).setVisibility(View.GONE);
			}
			// Stage three of the chain: the cards query follows each contacts result.
			startQuery(QUERY_TYPE_GROUP_VCARDS);
			break;
		
		case MmsUiMessage.QUERY_GROUP_VCARDS_FINISH:// 名片查询结果
			mVcards.clear();
			Map<String, VcardUiEntity> tempVcards = (Map<String, VcardUiEntity>)msg.obj;
			if (null != tempVcards && tempVcards.size() > 0) {
				mVcards.putAll(tempVcards);
			}
			notifyMembersChanged();
			break;
		
		case 9040001:// 重新查询名片
			startQuery(QUERY_TYPE_GROUP_VCARDS);
			break;
		case MmsUiMessage.SYNC_GROUP_CONVINFO_AND_USERINFO:// 重新查询群成员
			if (mConvId.equals(convId)) {
				startQuery(QUERY_TYPE_GROUP_MEMBERS);
			}
			break;
		}
	}
    
    
    private boolean isWinOpen() {
		// Read by GroupManagerHandler to drop query results while the window is not open.
		return mIsWinOpen;
	}
    
    private void subEventCenter() {
		// Five topics; unSubEventCenter removes the same five in onDestroy.
		UiEventCenter.subscribe("MMS_IN_EVENT_CENTER", this);
		UiEventCenter.subscribe("CONTACT_IN_EVENT_CENTER", this);
		UiEventCenter.subscribe("VCARD_IN_EVENT_CENTER", this);
		UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
		UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
	}
	
	private void unSubEventCenter() {
		UiEventCenter.unSubscribe("MMS_IN_EVENT_CENTER", this);
		UiEventCenter.unSubscribe("CONTACT_IN_EVENT_CENTER", this);
		UiEventCenter.unSubscribe("VCARD_IN_EVENT_CENTER", this);
		UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		processHandlerMsg(msg);
		return false;
	}
	
	// The older version's MmsManager, VcardManager and ConvMMSUtil held these; here they are
	// answered from the nim conversations, groups and profiles.

	// A service number is a broadcast conversation.
	private boolean isServiceNum(String convId) {
		// Reads the stored conversation on each call; an id with no stored conversation counts as
		// not a service number.
		Conversation conv = mMmsManager.querySingleConv(convId, mMyPid);
		return conv != null && conv.getConvType() == ConvMsgConstant.CONV_TYPE_BROADCSAT;
	}

	// A Camtalk card is that of a device (id type 13).
	private static boolean isCamtalk(VcardUiEntity vcard) {
		// A null card is never a Camtalk card.
		return vcard != null && Util.getIDType(vcard.getNumber()) == 13;
	}

	// The selected ids that are not yet members of the group, nor the user.
	private List<String> getRealInvitedNumbers(List<String> selected) {
		// For example, selecting [me, A, B, A] with members [B] gives [A]. When the member list is
		// null, only the user and repeats are dropped.
		List<String> members = GroupManager.getInstance().getGroupMemberPidsByGid(mConvId);
		List<String> result = new ArrayList<String>();
		for (String id : selected) {
			if (!id.equals(mMyPid) && (members == null || !members.contains(id)) && !result.contains(id)) {
				result.add(id);
			}
		}
		return result;
	}

	// The card shown for a member: the name the user knows the profile by.
	private VcardUiEntity getVcardUiEntity(String pid) {
		// Returns null when the user has no name for the id, so such ids get no card entry.
		String name = Util.getNameOrAlias(pid, mMyPid);
		return TextUtils.isEmpty(name) ? null : new VcardUiEntity(pid, name);
	}

	private Map<String, VcardUiEntity> getVcardUiEntity(List<String> pids) {
		// Only ids with a name get an entry; callers check for a missing key, not a null value.
		Map<String, VcardUiEntity> vcards = new HashMap<String, VcardUiEntity>();
		for (String pid : pids) {
			VcardUiEntity vcard = getVcardUiEntity(pid);
			if (vcard != null) {
				vcards.put(pid, vcard);
			}
		}
		return vcards;
	}

	// The grid's items follow mE164Numbers: each id as its stored profile, else as the group's
	// record of the member, the invite entry as an item holding INVITE_MEMBER_NUMBER.
	private void notifyMembersChanged() {
		// An id with neither a stored profile nor a group record gets a new GroupMemberProfile
		// holding only its id. This keeps mMembers the same length as mE164Numbers, which the grid
		// click handler relies on.
		mMembers.clear();
		Map<String, GroupMemberProfile> records = GroupManager.getInstance().getCurrentGroupMemberProfilesByGid(mConvId);
		for (String id : mE164Numbers) {
			IItem item = INVITE_MEMBER_NUMBER.equals(id) ? null : NIMProfileManager.getInstance().getProfileDao().getBaseProfile(id);
			if (item == null && records != null) {
				item = records.get(id);
			}
			if (item == null) {
				GroupMemberProfile profile = new GroupMemberProfile();
				profile.setPid(id);
				item = profile;
			}
			mMembers.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	////////////////////////////////////////子线程////////////////////////////////////////
	
    private class QueryHandlerThread extends HandlerThread implements Handler.Callback {
	
		private Handler mQuerHandler;

		public QueryHandlerThread(String name) {
			super(name);
		}

		public void startQuery(int queryType) {
			// The handler is created on the first call; getLooper waits until the started thread
			// has its looper.
			if (null == mQuerHandler) {
				mQuerHandler = new Handler(getLooper(), this);
			}
			// Only a pending message of the same type blocks a new one; a query already running
			// does not, so one more can queue behind it.
			if(!mQuerHandler.hasMessages(queryType)){// avoid to send query repeatedly
				Message msg = mQuerHandler.obtainMessage();
				msg.what = queryType;
				if (queryType != GroupManagerActivity.QUERY_TYPE_GROUP_MEMBERS){
					List<String> numbers = new ArrayList<String>();
					// The contacts and cards queries get a copy of the ids taken on the calling UI
					// thread, so the worker never walks the list the UI changes.
					for (String num : mE164Numbers) {
						numbers.add(num);
					}
					msg.obj = numbers;
				}
				msg.sendToTarget();
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case QUERY_TYPE_GROUP_MEMBERS:
					Message message = mUiHandler.obtainMessage();
					message.what = MmsUiMessage.QUERY_GROUP_MEMBERS_FINISH;
					message.obj = GroupManager.getInstance().getGroupMemberPidsByGid(mConvId);
					message.sendToTarget();
					break;
				case QUERY_TYPE_GROUP_CONTACTS:
					List<String> numbers1 = (List<String>)msg.obj;
					if(numbers1!=null && numbers1.size()>0){
						Message contactsmsg = mUiHandler.obtainMessage();
						contactsmsg.what = MmsUiMessage.QUERY_GROUP_CONTACTS_FINISH;
						contactsmsg.obj = mContactManager.getContactsByNumbersForMms(numbers1);
						contactsmsg.sendToTarget();
					}
					break;
				case QUERY_TYPE_GROUP_VCARDS:
					List<String> numbers2 = (List<String>)msg.obj;
					if(numbers2!=null && numbers2.size()>0){
						Message vcardsmsg = mUiHandler.obtainMessage();
						vcardsmsg.what = MmsUiMessage.QUERY_GROUP_VCARDS_FINISH;
						vcardsmsg.obj = getVcardUiEntity(numbers2);
						vcardsmsg.sendToTarget();
					}
					break;
				}
			return true;
		}
	}
}
