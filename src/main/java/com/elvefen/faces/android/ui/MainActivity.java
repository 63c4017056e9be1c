package com.elvefen.faces.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.ContentChangeListener;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.impl.ContactModifyCache;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.manager.impl.SynToServerImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.NotifiProcess;
import com.elvefen.faces.android.ui.outbound.CallLogDialpadActivity;
import com.elvefen.faces.android.ui.contact.FriendActivity;
import com.elvefen.faces.android.ui.contact.ContactDetailCallLogActivity;
import com.elvefen.faces.android.ui.contact.FriendInvitationActivity;
import com.elvefen.faces.android.ui.contact.InvitationRequestActivity;
import com.elvefen.faces.android.ui.device.DeviceSettingActivity;
import com.elvefen.faces.android.ui.moments.FriendMomentActivity;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.conv.ConvListActivity;
import com.elvefen.faces.android.ui.mms.share.ShareActivity;
import com.elvefen.faces.android.ui.setting.SettingActivity;
import com.elvefen.faces.android.ui.base.BaseTabActivity;
import com.elvefen.faces.android.ui.widget.TabGroup;
import com.elvefen.faces.android.ui.wifi.WifiSettingActivity;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.NetworkDetector;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;

/**
 * Main screen hosting the tabs.
 */
public class MainActivity extends BaseTabActivity implements View.OnClickListener ,LogoutManager.LogoutListener,ContentChangeListener{
	
	/**
	 * Callback a tab activity registers so the dial-pad tab button can show or hide its pad; the
	 * flag is the new visibility.
	 */
	public interface DialPadTabOnclickEvent{
		public void clickEnent(boolean b);
	}
	
	public final static String TAG_DIALPAD = "dialpad";
	public final static String TAG_MY_DEVICE = "mydevice";
	public final static String TAG_CONTACT = "contact";
	public final static String TAG_MMS = "mms";
	public final static String TAG_MORE = "more";
	
	public final static String KEY_TAB_TAG = "tab_tag";
	public final static String TAG = MainActivity.class.getSimpleName();
	
	public static final String SYSTEM_CALL_ACTION = "android.intent.action.CALL_PRIVILEGED";
	
	private TabHost mTabHost = null;
	private TabGroup mTabGroup;
	private TextView mUnReadMmsCount;
	private ImageView mDialPad ;
	private TextView mNewTab;
	/**
	 * Dial-pad visibility as seen by the tab button; starts shown, and the tab icon is kept in
	 * step with it.
	 */
	private boolean mDialPadState = true;
	public static int SHARE_BACK = 1;
	public static String HIDE_VIEW = "hide_view";
	private boolean isFinish ;
	private MessageCallBack messageCallBack = new MessageCallBack();
	/** An invitation link's profile search is under way (its answer comes as 9120007). */
	private boolean mInvitationSearch;
	/** The main screen while it exists, for openDrawer. */
	private static java.lang.ref.WeakReference<MainActivity> sMain = new java.lang.ref.WeakReference<MainActivity>(null);

	/**
	 * The menu button on the tabs' title bars: this main screen keeps that menu (settings and the
	 * rest) on its "more" tab, so the button brings that tab to the front.
	 */
	public static void openDrawer() {
		MainActivity main = sMain.get();
		if (main != null && !main.isFinishing()) {
			main.selectTab(TAG_MORE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sMain = new java.lang.ref.WeakReference<MainActivity>(this);
		Print.i(TAG, "---Main oncreate()--");
		setContentView(R.layout.main);
		
		initTabs();
		SystemIntent.createShortcut(this);
		//bind incoming call service.
		if(Freepp.serviceConnection == null) {
			Intent service = new Intent(Freepp.context, DaemonService.class);
			Freepp.context.startService(service);
		}
		resolveIntent(getIntent());
		
		UiEventCenter.subscribe("NAVIGATION_ITEM_INFO", messageCallBack); 
	}
	
	/**
	 * Returns the current dial-pad flag without touching the icon.
	 */
	public boolean getDialPadVisable(){
		return mDialPadState;
	}
	
	/**
	 * Sets the flag and swaps the tab icon to match; the registered listener is not notified here.
	 */
	public void setDialPadVisable(boolean visable){
		mDialPadState = visable;
		if(mDialPadState){
			mDialPad.setImageResource(R.drawable.ic_tab1_dialpad);
		}else{
			mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
		}
	}
	
	public void registerListener(DialPadTabOnclickEvent l){
		listener = l;
	}
	/**
	 * Single listener slot: each registerListener call replaces the previous one. Paths that call
	 * it without a null check assume a tab has already registered.
	 */
	private DialPadTabOnclickEvent listener;
	/**
	 * 检测是否需要自动更新
	 */
	private void checkServerUpgrade(){
		long curTime = System.currentTimeMillis();
		long nLastCheckTime = Freepp.getConfig().getLong("key.last.auto.check.update.time", 0);
		//距上次检查超过六小时则检查更新
		if(curTime - nLastCheckTime > 21600000L){
			doCheckUpgrade();
		}
		
		//如果上次CheckUpgrade有更新，则再次执行CheckUpgrade，查询服务器更新信息
		boolean isHaveUpdate = Freepp.getCommonConfig().getBoolean("key.is.have.update", false);	
		if(isHaveUpdate){
			FileLog.log(TAG, "Last checkupdate have new version, so checkupdate");
			Freepp.http_kit.checkUpgrade(false);
		}
		
	}
	
	private void doCheckUpgrade(){
		// The check time is stored only when the network is available, so an offline start leaves
		// the timer unchanged and the next start tries again.
		if(NetworkDetector.isNetworkAvailable(this)){
			Freepp.http_kit.checkUpgrade(false);
			Freepp.http_kit.retrieveStickerPackageInfo();
			Freepp.getConfig().put("key.last.auto.check.update.time", 
					System.currentTimeMillis());
		}
		
	}
	
	/**
	 * 显示WiFi休眠策略提醒对话框
	 */
	private void showWifiSleepPolicyDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.reminder_wifi_sleep_policy, null);
		CheckBox cb = ((CheckBox) rootView.findViewById(R.id.reminder_wifi_checkbox));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The box means "don't remind again", so a checked box stores false for the
				// network check flag.
				Freepp.getConfig().put("key.setting.check.network", isChecked == true ? false : true);
				
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.STR_REMINDER_WIFI_TITLE)
				.setView(rootView)
				.setPositiveButton(R.string.STR_REMINDER_WIFI_MODIFY, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SystemIntent.openWifiSetting(MainActivity.this);
					}
				})
				.setNegativeButton(R.string.STR_REMINDER_CLOSE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing the reminder still sends the app to the background, as the back
						// key would have.
						moveTaskToBack(true);
					}
				});
		
		AlertDialog dialog = builder.create();
		// Not cancelable, so back or an outside tap cannot dismiss it; one of the two buttons must
		// be chosen.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Back on key-down never closes this activity. It first hides an open dial pad, then may
		// show the Wi-Fi sleep reminder, and otherwise moves the task to the background.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			Print.i(TAG, "dispatchKeyEvent");
			if(MainActivity.TAG_DIALPAD.equals(mTabHost.getCurrentTabTag()) && mDialPadState){
				mDialPadState = false;
				// Reached only on the dial-pad tab with the pad shown; this assumes that tab has
				// registered a listener.
				listener.clickEnent(false);
				mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
				return ret;
			}else{
				//检测是否有设置WiFi sleep always
				if(Freepp.getConfig().getBoolean("key.setting.check.network", true)) {
					if(!NetworkDetector.isWifiAlwaysConnect(this)) {
						showWifiSleepPolicyDialog();
						return ret;
					}
				}
				
				// If the task cannot be moved back, the event falls through to the default
				// handling.
				if(moveTaskToBack(true)){
					return ret;
				}
			}
		}
		
		ret = super.dispatchKeyEvent(event);
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the saved tab on every resume, so a change made elsewhere in the saved tag is
		// applied when the screen returns.
		selectTab(loadTabStatus());
		updateUnReadMmsCount();
		// Registered only while resumed and dropped in onPause, so unread counts refresh only
		// while the screen is in front.
		Freepp.registerDbContentChangeListener("mms_conv_messages", this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Freepp.unregisterDbContentChangeListener(this);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		SDCardUtil.createNomedioFile();
		
		NIMAccount acc = NIMAccountManager.getInstance().getCurrentAccount();
		// No current account means no session, so the screen closes instead of syncing.
		if(acc != null) {
			
			checkServerUpgrade();	
			Freepp.http_kit.uiRetrieveMessage();
			ContactModifyCache.getInstance().realTimeSynCache();
			
			// Contact sync runs on the local executor, off the UI thread.
			ExecutorUtil.getLocalExecurot().execute(new Runnable() {
				public void run() {
					//更新联系人
					SynToServerImpl.getInstance().requestSynContact(true);					
					//同步联系人缓存
					ContactModifyCache.getInstance().synCacheData();
				}
				
			});
		}else {
			finish();
		}
		
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Pending contact edits are cached when the screen stops.
		ContactModifyCache.getInstance().delayAndCacheData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		resolveIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unSubscribe("NAVIGATION_ITEM_INFO", messageCallBack);
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", messageCallBack);
	}
	
	class MessageCallBack implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Navigation event; the same code that NavigationActivity uses for its own updates.
			// The "new" badge follows the stored value: 0 hides it, 1 shows it, and any other
			// value leaves it as it is.
			case 9030208:
				int show = Freepp.getConfig().getInt("key.navigation.show", 0);
				if(show == 0){
					mNewTab.setVisibility(View.GONE);
				}else if(show == 1){
					mNewTab.setVisibility(View.VISIBLE);
				}
				break;
			// The invitation link's profile search: the friend invitation opens as the QR scan
			// opens it for a profile id (CaptureActivity). Other screens' searches are left alone.
			case NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT:
				if(!mInvitationSearch){
					break;
				}
				mInvitationSearch = false;
				Bundle bundle = msg.getData();
				if("SearchProfile.Success".equals(bundle.getString("key.request.code"))){
					ArrayList<MyProfile> resultArr = bundle.getParcelableArrayList("key.data");
					FriendProfile friendProfile = new FriendProfile();
					friendProfile.setPid(resultArr.get(0).getPid());
					friendProfile.setName(resultArr.get(0).getName());
					friendProfile.setNickname(resultArr.get(0).getNickname());
					friendProfile.setLocale(resultArr.get(0).getLocale());
					friendProfile.setAvatarUrl(resultArr.get(0).getAvatarUrl());
					friendProfile.generateSortKey();

					Intent intent = new Intent(MainActivity.this, FriendInvitationActivity.class);
					intent.putExtra("remoteProfile", friendProfile);
					intent.putExtra("method", "search");
					intent.putExtra("sourceType", "nickname");
					startActivity(intent);
				}else{
					Toast.makeText(MainActivity.this, R.string.STRID_999_000, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Returns false so other subscribers to the same event still see it.
			return false;
		}	
	}
	
	/**
	 * save selected tab tag status;
	 * @param tag， selected tab tag id
	 */
	private void saveTabStatus(String tag){
		Freepp.getConfig().put("key.last.tab.tag", tag);
	}
	
	
	/**
	 * load last selected tab tag
	 * @return last selected tab tag
	 */
	private String loadTabStatus(){
		// With no saved tab, the contact tab is shown.
		return Freepp.getConfig().getString("key.last.tab.tag", TAG_CONTACT);
	}
	
	/**
	 * select tab 
	 * @param tabTag
	 */
	private void selectTab(String tabTag){
		// Index into TabGroup, whose order (dialpad, mms, contact, device, more) is not the order
		// the tabs are added to the TabHost. An unknown tag selects group index 0 but is still
		// passed to the TabHost and saved.
		int index = 0;

		if(TAG_DIALPAD.equalsIgnoreCase(tabTag)){
			index = 0;
		}else if(TAG_MMS.equalsIgnoreCase(tabTag)){
			index = 1;
		}else if(TAG_CONTACT.equalsIgnoreCase(tabTag)){
			index = 2;
		}else if(TAG_MY_DEVICE.equalsIgnoreCase(tabTag)){
			index = 3;
		}else if (TAG_MORE.equalsIgnoreCase(tabTag)){
			index = 4;
		}
		
		
		mTabGroup.select(index);
		mTabHost.setCurrentTabByTag(tabTag);
		saveTabStatus(tabTag);
	}
	
	  //---------------------------------------------------
    //deal with intents from outside
    //--------------------------------------------------
	private void resolveIntent(Intent intent){
		// Launches with no action do nothing extra; the saved tab stays as loaded.
		if(intent.getAction() == null) {
			return;
		}
		
		String action = intent.getAction();
		Print.i(TAG, action);

		//来电
		if(Intent.ACTION_CALL_BUTTON.equals(action)) {
			
		}else if(Intent.ACTION_CALL.equals(action)) {
			selectTab(MainActivity.TAG_DIALPAD);
			String scheme = intent.getScheme();
			// For "call" URIs the part after the scheme is passed on as the number to dial, then
			// the dial-pad tab is shown.
			if(!TextUtils.isEmpty(scheme) && scheme.equals("call")){
				Uri data = intent.getData();
				// call, xxxxxxxxxx, take called number as number input.
				Navigator.setStringValue(data.getSchemeSpecificPart());
				selectTab(MainActivity.TAG_DIALPAD);
			}else{
				Print.w(TAG, "reciver android.intent.action.CALL but the scheme not call,do do nothing");
			}
		}
		//----------- navi to call log ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_CALLLOG.equals(action)) {
			selectTab(TAG_DIALPAD);
		}else if(NavigatorBroadcast.ACTION_NAVI_TO_CONV.equals(action)) {
			//----------- navi to conv list ----------------
			selectTab(TAG_MMS);
		}
		//----------- navi conv list to message  ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_MESSAGE.equals(action)) {
			// Saving the message tab means that tab is shown when this screen resumes after the
			// opened message list.
			saveTabStatus(TAG_MMS);
			Intent intentMsg = new Intent(this, MsgListActivity.class);
			String conv_id = intent.getStringExtra("key.navi.conversation.id");
			intentMsg.putExtra("conv_id", conv_id);
			this.startActivity(intentMsg);
		}else if(NavigatorBroadcast.ACTION_NAVI_TO_SET.equals(action)) {
			saveTabStatus(TAG_MMS);
			Intent intentMsg = new Intent(this, MsgListActivity.class);
			String conv_id = intent.getStringExtra("key.navi.conversation.id");
			intentMsg.putExtra("conv_id", conv_id);
			this.startActivity(intentMsg);
		}else if(NavigatorBroadcast.ACTION_NAVI_TO_SHARE.equals(action)) {
			saveTabStatus(TAG_MMS);
			Intent intentMsg = new Intent(this, ShareActivity.class);
			intentMsg.setType(intent.getType());
			// Copies every extra of the incoming share intent; the result comes back in
			// onActivityResult under SHARE_BACK.
			intentMsg.putExtras(intent.getExtras());
			intentMsg.putExtra("key.outside.share.ismutil", intent.getBooleanExtra("key.outside.share.ismutil", false));
			startActivityForResult(intentMsg, SHARE_BACK);
		}
		//----------- navi message to dialer  ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_DIALER_CALL.equals(action)) {
			String number = intent.getStringExtra("num");
			NotifiProcess.dial(this, number);
		}
		//----------- navi conversation to contact ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_CONTACT_DETAIL.equals(action)) {
			Intent intentToContact = new Intent(this, ContactDetailCallLogActivity.class);
			// With no contact id extra, 0 is sent.
			long contactId = intent.getLongExtra("key.navi.contact.id", 0);
			intentToContact.putExtra("key.contactId", contactId);
			this.startActivity(intentToContact);
		}
		//----------- navi friend request notification to the friend requests ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_CONTACT.equals(action)) {
			// The list is the current profile's, the one the request is for.
			this.startActivity(new Intent(this, InvitationRequestActivity.class));
		}
		//----------- navi moment notification to the moments feed ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_MOMENT.equals(action)) {
			this.startActivity(new Intent(this, FriendMomentActivity.class));
		}
		//----------- navi device notification to the device binding ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_BIND_DEVICE.equals(action)) {
			this.startActivity(new Intent(this, WifiSettingActivity.class));
		}
		//----------- navi stream settings to the device's settings ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_DEVICE_DETAIL.equals(action)) {
			Intent intentDevice = new Intent(this, DeviceSettingActivity.class);
			intentDevice.putExtra("key.device.id", intent.getStringExtra("key.device.id"));
			intentDevice.putExtra("key.device.ip", intent.getStringExtra("key.device.ip"));
			intentDevice.putExtra("key.device.name", intent.getStringExtra("key.device.name"));
			this.startActivity(intentDevice);
		}
		//----------- navi invitation link to the friend invitation ----------------
		else if(NavigatorBroadcast.ACTION_NAVI_TO_INVITATION.equals(action)) {
			// The answer comes to MessageCallBack (9120007).
			mInvitationSearch = true;
			UiEventCenter.subscribe("NIM_PROFILE_TOPIC", messageCallBack);
			NIMProfileManager.getInstance().requestSearchProfileId(1, 0, intent.getStringExtra("PID"));
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A finished share that asks to hide the view gets the same handling as the back key,
		// minus the fall-through to the default key handling.
		if(SHARE_BACK == requestCode && resultCode == RESULT_OK){
			isFinish = data.getBooleanExtra(HIDE_VIEW, false);
			if(isFinish){
				if(MainActivity.TAG_DIALPAD.equals(mTabHost.getCurrentTabTag()) && mDialPadState){
					mDialPadState = false;
					listener.clickEnent(false);
					mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
				}else{
					//检测是否有设置WiFi sleep always
					if(Freepp.getConfig().getBoolean("key.setting.check.network", true)
							&& !NetworkDetector.isWifiAlwaysConnect(this)) {
						showWifiSleepPolicyDialog();
					}else
						if(moveTaskToBack(true)){
						}
				}
			}
		}
	}
	
	//----------------- ui controll -----------------//
	
	/**
	 * init tab host.
	 */
	public void initTabs() {
		mDialPad = (ImageView)findViewById(R.id.tab0);
		mNewTab = (TextView)findViewById(R.id.new_tab3);
		if(mDialPadState){
			mDialPad.setImageResource(R.drawable.ic_tab1_dialpad);
		}else{
			mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
		}
		mUnReadMmsCount = (TextView)findViewById(R.id.txt_msg_count_unread);
		
		mTabHost = getTabHost();  
		// Tab tags must match the TAG_ constants, since selectTab and onClick switch tabs by tag.
		mTabHost.addTab(mTabHost.newTabSpec(MainActivity.TAG_DIALPAD).setIndicator(MainActivity.TAG_DIALPAD).setContent(new Intent(this, CallLogDialpadActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(MainActivity.TAG_MY_DEVICE).setIndicator(MainActivity.TAG_MY_DEVICE).setContent(new Intent(this, SquareActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(MainActivity.TAG_CONTACT).setIndicator(MainActivity.TAG_CONTACT).setContent(new Intent(this, FriendActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(MainActivity.TAG_MMS).setIndicator(MainActivity.TAG_MMS).setContent(new Intent(this, ConvListActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(MainActivity.TAG_MORE).setIndicator(MainActivity.TAG_MORE).setContent(new Intent(this, SettingActivity.class)));
		
		mTabGroup = (TabGroup)findViewById(R.id.tabGroup);
		mTabGroup.setOnClickListener(this);
		
		// Called before the tabs' saved state is used anywhere else, so the first tab shown is the
		// last one chosen.
		selectTab(loadTabStatus());
		int show = Freepp.getConfig().getInt("key.navigation.show", 0);
		if(show == 0){
			mNewTab.setVisibility(View.GONE);
		}else if(show == 1){
			mNewTab.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * update unread tips
	 */
	private void updateUnReadMmsCount(){
		// the conversations of this version are MessageManager's (the older MmsManager's tables are gone)
		int cnt = MessageManager.getInstance().getUnReadCount(Util.getCurrentProfileId());
		if(cnt == 0){
			mUnReadMmsCount.setVisibility(View.INVISIBLE);
		}else{
			mUnReadMmsCount.setVisibility(View.VISIBLE);
			// The badge is capped at 99: 150 unread shows "99".
			mUnReadMmsCount.setText(String.valueOf(cnt > 99 ? 99 : cnt));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab0:
			// A second tap on the dial-pad tab toggles the pad instead of switching tabs. It does
			// nothing until a listener is registered.
			if(mTabHost.getCurrentTabTag().equals(MainActivity.TAG_DIALPAD)){
				if(listener != null){
					mDialPadState = !mDialPadState;
					if(mDialPadState){
						mDialPad.setImageResource(R.drawable.ic_tab1_dialpad);
					}else{
						mDialPad.setImageResource(R.drawable.ic_tab0_dialpad);
					}
					listener.clickEnent(mDialPadState);
				}
			}else{
				mTabGroup.select(0);
				mTabHost.setCurrentTabByTag(MainActivity.TAG_DIALPAD);
				saveTabStatus(MainActivity.TAG_DIALPAD);
			}
			break;
		case R.id.tab1:
			mTabGroup.select(1);
			mTabHost.setCurrentTabByTag(MainActivity.TAG_MMS);
			saveTabStatus(MainActivity.TAG_MMS);
			break;
		case R.id.tab2:
			mTabGroup.select(2);
			mTabHost.setCurrentTabByTag(MainActivity.TAG_CONTACT);
			saveTabStatus(MainActivity.TAG_CONTACT);
			break;
		case R.id.tab3:
			mTabGroup.select(3);
			mTabHost.setCurrentTabByTag(MainActivity.TAG_MY_DEVICE);
			//hide tips view
			Freepp.getConfig().put("key.navigation.show", 0);
			mNewTab.setVisibility(View.GONE);
			saveTabStatus(MainActivity.TAG_MY_DEVICE);
			break;
		case R.id.tab4:
			mTabGroup.select(4);
			mTabHost.setCurrentTabByTag(MainActivity.TAG_MORE);
			saveTabStatus(MainActivity.TAG_MORE);
			break;
		}
	}

	@Override
	public void onChange() {
		// Content change callbacks can arrive off the UI thread, so the badge update is posted to
		// it.
		MainActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateUnReadMmsCount();
			}
		});
	}
}
