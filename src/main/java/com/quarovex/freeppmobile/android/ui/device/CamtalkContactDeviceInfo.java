/*
 * Shows a camera-device contact's name and number, and lets the user call it, message it, rename
 * it, or open its settings. Opening settings runs a UPnP search of the local network. If a device
 * with the contact's number answers, the code logs in over HTTP CGI, first with the saved password
 * and then with DEFAULT_PASSWORD. It then checks the firmware, reads the connection status and
 * opens a settings screen. Otherwise it falls back to a DCN push-message login, with a 20-second
 * timer that shows a timeout dialog if no reply comes. The action field, read from the launching
 * intent, decides in onResume whether to start renaming or searching or to finish.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.ui.device.upnp.FreePPUPnPDiscover;
import com.quarovex.freeppmobile.android.ui.device.upnp.UPnPSearchListener;
import com.quarovex.freeppmobile.android.ui.device.upnp.UpnpDeviceInfor;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSaveLoginPassword;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.UiControlBtnByEditTextEnable;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人：设备信息类
 */
public class CamtalkContactDeviceInfo extends Activity implements View.OnClickListener, UPnPSearchListener, CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener{
	
	private static String TAG = CamtalkContactDeviceInfo.class.getSimpleName();

	/**
	 * onResume compares these four strings with the launching intent's action. The rename and
	 * setting branches switch the action to ACTION_CAMTALK_FINISH, so the screen finishes once its
	 * flow ends or when it resumes again.
	 */
	public static String ACTION_CAMTALK_INFO = "action.camtalk.info";
	public static String ACTION_CAMTALK_RENAME = "action.camtalk.rename";
	public static String ACTION_CAMTALK_SETTING = "action.camtalk.setting";
	public static String ACTION_CAMTALK_FINISH = "action.camtalk.finish";

	/**
	 * onCreate replaces this with the intent's action, which may be null. A null action matches no
	 * branch in onResume, so the screen simply stays open as an info view.
	 */
	private String action = ACTION_CAMTALK_INFO;	// 原action
		
	private TextView tvDeviceName;					//显示欢飞家园名称
	private TextView tvDeviceNumber;				//显示欢飞家园E164号码
	
	private ImageButton btnFreeppCall;				//欢飞家园视频通话
	private ImageButton btnFreeppMms; 				//欢飞家园短信

	private View mCamTalkSetting;					//欢飞家园设置

	private ProgressDialog mWaitProgressDialog;		//显示进度条信息
	
	/**
	 * This list is static, so every instance of the activity shares it. It gathers each distinct
	 * device that discovery reports and is emptied before each search.
	 */
	public static List<UpnpDeviceInfor> mUpnpDiscoverList = new ArrayList<UpnpDeviceInfor>();
	private FreePPUPnPDiscover mUpnpDiscover;
	private ProgressDialog mWaitSearchResult;		//显示进度条信息
	
	private ContactManager mContactManager;			//会话列表管理器
	
	private String device_type;						//设备类型
	private String capability;						//能力集
	
	private String displayNumber;					//电话号码
	private String displayName;						//电话名称
	
	private LinearLayout prompt_layout;				// 提示框布局
	private Button i_know_btn;						// 提示知道按钮
	
	/**
	 * updateListView sets this when a discovered device's number equals display_number. It is
	 * reset on every onResume and read in endSearch to choose CGI or DCN login.
	 */
	private boolean bUpnpFound;
	/**
	 * This is the maximum new-name length in characters. A longer name turns the notice red and is
	 * not saved.
	 */
	private int lengthName = 20;
	/**
	 * This is copied from the matching UPnP device and is used as the key for the saved CGI
	 * password. It stays unset when no device matched, so the DCN path keys on displayNumber
	 * instead.
	 */
	private String e164Number;
	
	private CamtalkCgiUtil mCamtalkCgiUtil;			//Http登陆
	private String cookie;
	private String settingUrl;
	private String friendlyName;
	private String ip;
	private String facture;
	/**
	 * This is set to 1 on each resume, and endSearch decrements it only while a device has been
	 * found. With 1, the first check sees 1 > 0 and leaves 0; a later check sees 0 > 0 and fails,
	 * so CGI login starts at most once per resume.
	 */
	private int loginTime;
	
	/**
	 * A login attempt overwrites this with the password saved for the number, which may be null.
	 * The settings screen receives it when login_phase is 1.
	 */
	private String mPassword = DEFAULT_PASSWORD;
	/**
	 * This DCN command is sent with the login request, and it must also appear as a key in the
	 * data of the ackget reply.
	 */
	private String dcnLoginCmd = "elist";
	private DCN mDCN;
	private String mRequestId;
	
	private boolean isAPmode = false;
	/**
	 * The value is 0 before any login, 1 while the saved password is being tried, and 2 while
	 * DEFAULT_PASSWORD is being tried. A rejection in phase 1 retries with the default; a
	 * rejection in phase 2 opens the password-entry screen.
	 */
	private int login_phase = 0 ;
	
	/**
	 * The timer is built in checkDcnLogin but started only when the DCN request returns result
	 * code 0. If it wakes after WAIT_CAMTALK_RESPONSE (20 s) and the screen is still open, the
	 * timeout dialog appears.
	 */
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	private static final long WAIT_CAMTALK_RESPONSE = 20000L;
	
	/**
	 * This value serves as the request code for the DCN password screen and as the
	 * showResultDialog code that means timeout.
	 */
	private static final int DCN_LOGIN = 0;
	
	// 输入新名称
	private TextView tv_modify_contact_name_oldname;
	private EditText edt_modify_contact_name;
	private TextView tv_modify_contact_name_notice;
	private Button btn_modify_contact_name_confirm;
	private Button btn_modify_contact_name_cancel;
	private LinearLayout camtalk_device_info_content;
	private LinearLayout modify_contact_name;
	private LinearLayout camtalk_display_name;
	private TextView title_text;
	private static String DEFAULT_PASSWORD = "admin";
	
	//加载出厂密码提示窗
	private void setup_defaultAuthCode_prompt_layout()
	{
		// The prompt shows only until the user taps the button once, and the stored config flag
		// hides it from then on. When the screen was opened for settings, onResume postpones the
		// search, so the button's handler switches the action to finish and starts the search
		// itself.
		if (!Freepp.getConfig().getBoolean("key.camtalksetting.useflag", false)) 
		{	
			prompt_layout = (LinearLayout) findViewById(R.id.default_auth_code_prompt);
			i_know_btn = (Button) findViewById(R.id.i_know_btn);
			prompt_layout.setVisibility(View.VISIBLE);
			i_know_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					prompt_layout.setVisibility(View.GONE);
					Freepp.getConfig().put("key.camtalksetting.useflag", true);
					if (ACTION_CAMTALK_SETTING.equals(action)) {
						action = ACTION_CAMTALK_FINISH;
						upnpSearch();
					}
				}
			});
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camtalk_contact_device_info);

		// This must run first. It creates mUpnpDiscover and the search dialog, which upnpSearch,
		// dismissProcessingDialog and the prompt button all use.
		initUpnpSearch();
		
		mContactManager = ContactManagerImpl.getInstance();
		
		displayName = this.getIntent().getStringExtra("display_name");
		displayNumber = this.getIntent().getStringExtra("display_number");
		device_type = this.getIntent().getStringExtra("device_type");
		capability = this.getIntent().getStringExtra("capability");

		tvDeviceName = (TextView) findViewById(R.id.camtalk_name);
		tvDeviceNumber = (TextView) findViewById(R.id.camtalk_number);
		
		tvDeviceName.setText(displayName);
		tvDeviceNumber.setText(displayNumber);
		
		btnFreeppCall = (ImageButton) findViewById(R.id.btn_bottom_freeppcall);
		btnFreeppMms = (ImageButton) findViewById(R.id.btn_bottom_freeppmms);
		
		btnFreeppCall.setOnClickListener(this);
		btnFreeppMms.setOnClickListener(this);
		
		mCamTalkSetting = findViewById(R.id.camtalk_setting);
		mCamTalkSetting.setOnClickListener(this);
		
		setup_defaultAuthCode_prompt_layout();
		init_modify_contact_name();

		// The action is read last; onResume, which runs after onCreate, acts on it.
		action = getIntent().getAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		dismissProcessingDialog();
		
		bUpnpFound = false;
		// Each resume allows one CGI login attempt after a successful search.
		loginTime = 1;
		
		if (ACTION_CAMTALK_INFO.equals(action)) {
			// 设备详情
		}
		else if (ACTION_CAMTALK_RENAME.equals(action)) {
			// 改名
			action = ACTION_CAMTALK_FINISH;
			// The action becomes FINISH before the panel opens, so confirming or cancelling the
			// rename closes the activity instead of returning to the info view.
			layer3Display();
		} 
		else if (ACTION_CAMTALK_SETTING.equals(action)) {
			// If the prompt was already acknowledged, the search starts now. Otherwise the
			// prompt's button starts it.
			if (Freepp.getConfig().getBoolean("key.camtalksetting.useflag", false)) {
				// 进入搜索网络后关闭当前界面
				action = ACTION_CAMTALK_FINISH;
				upnpSearch();
			}
			else {
				// 等待提示窗点击知晓后再执行
			}
		} 
		else if (ACTION_CAMTALK_FINISH.equals(action)) {
			// This branch is reached when the user returns to a screen that was launched for
			// rename or settings.
			finish();
		}
	}

	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) 
	{
		// Replies from the device can arrive after the screen is closing, and they are dropped
		// then.
		if (isFinishing())
		{
			Print.w(TAG , "this activity was finish, so onResponse return;");
			return ;
		}

		// A transport exception or any status other than 200 ends the attempt with a no-network
		// toast.
		if (response.exception != null || 200 != response.httpResponseCode) 
		{
			dismissProcessingDialog();
			Toast.makeText(CamtalkContactDeviceInfo.this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
		} 
		else 
		{
			String bTimeout;
			// A missing header counts as an empty string, and values are lowercased, so only
			// "true" in any letter case triggers a dialog. The session-timeout header is checked
			// before the upgrade header.
			List<String> value= response.httpReqponseHeader.get("x-camtalk-session-timeout");
			if (null == value) 
			{
				bTimeout = "";
			}
			else
			{
				bTimeout = value.get(0).toLowerCase(Locale.US);
			}
			
			String bUpgrade;
			value = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
			if (null == value)
			{
				bUpgrade = "";
			}
			else
			{
				bUpgrade = value.get(0).toLowerCase(Locale.US);
			}
			
			if ("true".equals(bTimeout))
			{
				dismissProcessingDialog();
				// Clearing the cookie drops the expired session, so the next login starts without
				// it.
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this, e164Number, ip);
			}
			else if ("true".equals(bUpgrade))
			{
				dismissProcessingDialog();
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, e164Number, ip);
			}
			else
			{
				try 
				{
					// The body is parsed before the switch. A non-JSON body, or a missing key in
					// any branch, lands in the catch and shows a login-failed toast.
					JSONObject jo = new JSONObject(response.content);
					switch (response.requestType) 
					{
					case 26:	// 系统信息
						String fw_version = jo.getString("fw_version");
						// The login reply leads to systemInfo, a firmware check, connectStatus and
						// then the settings screen. An old firmware version stops the chain with a
						// dialog.
						if (CamtalkCgiUtil.checkFWversion(fw_version))
						{
							mCamtalkCgiUtil.connectStatus();
						}
						else
						{
							dismissProcessingDialog();
							CamtalkCgiUtil.showFirmwareTooOldDialog(this);
						}
						break;
					case 0:	// 登录
						int code = jo.getInt("code");
						if (0 == code)
						{
							cookie = jo.getString("cookie");
							mCamtalkCgiUtil.setCookie(cookie);
							// 密码正确，立即获取响应的设置状态
							mCamtalkCgiUtil.systemInfo();
						}
						else if (401 == code) {
							// When the saved password is rejected, the default one is tried once.
							// When the default is rejected, the user types a password.
							if(login_phase == 1){
								login_phase = 2;
								mCamtalkCgiUtil.login(DEFAULT_PASSWORD);
							}else{
								jumpCgiLoginActivity();
							}
						}
						break;
					case 28:	// 连接状态
						int ap_mode = jo.getInt("ap_mode");
						if (2 == ap_mode)
						{
							isAPmode = true;
						}
						
						// Reaching this line means login and the firmware check have both passed.
						// The screen opened depends on login_phase and isAPmode.
						jumpSettingPasswordActivity();
						
						break;
					default:
						break;
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					Toast.makeText(CamtalkContactDeviceInfo.this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}


	
	private void initUpnpSearch() {
		// Discovery starts here, but nothing is searched until upnpSearch is called. The search
		// dialog cannot be cancelled; onPreStartSearch shows it and dismissProcessingDialog hides
		// it.
		mUpnpDiscover = new FreePPUPnPDiscover();
		mUpnpDiscover.setChangeListener(this);
		mUpnpDiscover.start();
	
			mWaitSearchResult = new ProgressDialog(CamtalkContactDeviceInfo.this);
			mWaitSearchResult.setMessage(getString(R.string.STR_SETTIME_SEARCHING_PIEASE_WAIT));
			mWaitSearchResult.setCanceledOnTouchOutside(false);
			mWaitSearchResult.setCancelable(false);
	}
	
	/**
	 * 开始UPnP搜索
	 */
	private void upnpSearch() {
		// Both the shared list and the discoverer's device list are emptied, so devices from an
		// earlier search cannot be matched again.
		resetUpnpDiscoverList();
		mUpnpDiscover.clear();
		mUpnpDiscover.search();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.camtalk_display_name:
			layer3Display();
			break;

		case R.id.btn_bottom_freeppcall:
			//直接进行拨打
			mContactManager.freeppDial(displayNumber);
			break;

		case R.id.btn_bottom_freeppmms:
			//直接发送消息
			Print.d( TAG, "call freeppmms, device_type: "+device_type+", capability: "+capability);
			// The device_type and capability extras must hold decimal integers, because parseInt
			// throws on anything else. The device type is recorded before messaging opens.
			VcardManagerImpl.getInstances().updateFreeppNumberDeviceType(displayNumber, Integer.parseInt(device_type), Integer.parseInt(capability));
			mContactManager.freeppMsg(displayNumber);
			break;

		case R.id.camtalk_setting:
			upnpSearch();
			break;
			
		case R.id.btn_modify_contact_name_confirm:
            String newName = edt_modify_contact_name.getText().toString();
            // With lengthName set to 20, a 21-character name is refused and a 20-character name is
            // saved.
            if (newName.length() > lengthName) {
            	tv_modify_contact_name_notice.setBackgroundColor(getResources().getColor(R.color.RGB_e5352b));
            } else {
            	// 更新到数据库
            	CamtalkDb.getInstance().renameCamtalkContactByMobile(displayNumber, newName);
            	// The new name is shown immediately and kept in displayName, so reopening the
            	// rename panel fills it in.
            	tvDeviceName.setText(newName);
            	displayName = newName;
            	layer3Close();
            }
            break;
            
        case R.id.btn_modify_contact_name_cancel:
            layer3Close();
           break;
		default:
			break;
		}		
	}

	/**
	 * 初始化重命名控件
	 */
	private void init_modify_contact_name() {
		// The rename panel and the info content share one screen. layer3Display and layer3Close
		// swap their visibility and the title.
		camtalk_device_info_content = (LinearLayout) findViewById(R.id.camtalk_device_info_content);
		modify_contact_name = (LinearLayout) findViewById(R.id.modify_contact_name);
		camtalk_display_name = (LinearLayout) findViewById(R.id.camtalk_display_name);
		edt_modify_contact_name = (EditText) findViewById(R.id.edt_modify_contact_name);
		title_text = (TextView) findViewById(R.id.title_text);
		tv_modify_contact_name_oldname = (TextView) findViewById(R.id.tv_modify_contact_name_oldname);
		tv_modify_contact_name_notice = (TextView) findViewById(R.id.tv_modify_contact_name_notice);
		btn_modify_contact_name_confirm = (Button) findViewById(R.id.btn_modify_contact_name_confirm);
		btn_modify_contact_name_cancel = (Button) findViewById(R.id.btn_modify_contact_name_cancel);

		camtalk_display_name.setOnClickListener(this);
		btn_modify_contact_name_confirm.setOnClickListener(this);
		btn_modify_contact_name_cancel.setOnClickListener(this);
		
		new UiControlBtnByEditTextEnable().control(edt_modify_contact_name, findViewById(R.id.btn_modify_contact_name_confirm));
	}
	
	/**
	 * 打开重命名三级界面
	 */
	private void layer3Display() {
		camtalk_device_info_content.setVisibility(View.GONE);
		modify_contact_name.setVisibility(View.VISIBLE);
		title_text.setText(R.string.CAMTALK_STR_CONTACT_modify_device_name);
		// The field starts with the current name, so the user edits it rather than retyping it.
		edt_modify_contact_name.setText(this.displayName);

		tv_modify_contact_name_oldname.setText("");
	}
	
	/**
	 * 关闭重命名三级页面
	 */
	private void layer3Close() {
		edt_modify_contact_name.setText("");
		title_text.setText(R.string.STR_DEVICE_INFORMATION);
		modify_contact_name.setVisibility(View.GONE);
		camtalk_device_info_content.setVisibility(View.VISIBLE);
		
        InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // The soft keyboard opened for the name field is hidden when the panel closes.
        imm.hideSoftInputFromWindow(edt_modify_contact_name.getWindowToken(), 0);
         
        // When the screen was launched only to rename, closing the panel ends the activity.
        if (ACTION_CAMTALK_FINISH.equals(action)) {
        	finish();
        }
	}

	/**
	* CGI登陆验证检测
	 */
	private void checkCgiAdminLogin() 
	{
		// Each attempt gets a new CGI helper bound to the discovered IP, with no cookie, so login
		// starts a fresh session.
		mCamtalkCgiUtil = new CamtalkCgiUtil(ip);
		mCamtalkCgiUtil.setListener(this);
		mCamtalkCgiUtil.setCookie(null);
		// A saved password for the number is tried first as phase 1. Without one, the code goes
		// straight to phase 2 with the default password.
		mPassword = CamtalkSaveLoginPassword.getInstance().getString(e164Number, null);
		if (!TextUtils.isEmpty(mPassword)) {
			login_phase = 1;
			mCamtalkCgiUtil.login(mPassword);	//首次查密码
		}else{
			login_phase = 2;
			mCamtalkCgiUtil.login(DEFAULT_PASSWORD);
		}
	}
	
	/**
	 * 跳转设置页面(Camtalk密码页面或者出厂密码页面)
	 * 只在CGI登陆成功后获取cookie后调用
	 */
	private void jumpSettingPasswordActivity(){
		Intent intent = null;
		// Phase 2 means the default password was accepted, which leads to
		// CamtalkFunctionSettingOthersPasswordActivity. Phase 1 means the saved password worked,
		// which leads to CamtalkFunctionSettingActivity with that password.
		if(login_phase == 2){
			intent = new Intent(CamtalkContactDeviceInfo.this,CamtalkFunctionSettingOthersPasswordActivity.class);
			intent.putExtra("pawd", DEFAULT_PASSWORD);
		}else{
			intent = new Intent(CamtalkContactDeviceInfo.this,CamtalkFunctionSettingActivity.class);
			intent.putExtra("pawd", mPassword);
		}
		// AP mode, which is ap_mode 2 in the connection status, chooses the SSID-setting action.
		// Otherwise the CGI-setting action is used.
		if (isAPmode)
		{
			intent.setAction(CamtalkInputPasswordActivity3.ACTION_SSID_SETTING);
		}
		else
		{
			intent.setAction(CamtalkInputPasswordActivity3.ACTION_CGI_SETTING);
		}
		intent.putExtra("ip", ip);
		intent.putExtra("cookie", cookie);
		intent.putExtra("number", e164Number);	//显示
		startActivity(intent);
	}
	
	/**
	 * 跳转CGI登陆输入密码界面
	 */
	private void jumpCgiLoginActivity()
	{
		// The discovery data is passed along so the password screen can reach the same device over
		// CGI.
		Intent intent = new Intent(this, CamtalkInputPasswordActivity3.class);
		intent.setAction(CamtalkInputPasswordActivity3.ACTION_CGI_SETTING);
		intent.putExtra("ip", ip);
		intent.putExtra("e164Number", e164Number);
		intent.putExtra("settingUrl", settingUrl);
		intent.putExtra("friendlyName", friendlyName);
		intent.putExtra("facture", facture);
		
		startActivity(intent);
	}
	
	/**
	 * DCN直接进行登录
	 */
	private void checkDcnLogin()
	{
		// The wait timer is prepared here, but callBackUIListener starts it only after the request
		// is accepted.
		mWaitTimeNoticeThread = new WaitTimeNoticeThread();
		mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
		mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
			@Override
			public void wakeUp() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(!isFinishing()){
							showResultDialog(DCN_LOGIN);
						}
					}
				});
			}
		});
		// These listeners are registered for every DCN attempt and removed in onPause.
		ProcessGetMessageResults.getInstance().registerListener("DCN", this);
		HttpCallbackManager.getInstance().registUIListener(this);
		
		// Without a UPnP match there is no e164Number, so the saved password is looked up by
		// displayNumber.
		mPassword = CamtalkSaveLoginPassword.getInstance().getString(displayNumber, null);
		if(!TextUtils.isEmpty(mPassword)){
			login_phase = 1;
			// The request id is kept so that callBackUIListener handles only this request's
			// result.
			mRequestId = Freepp.http_kit.sendMessage(displayNumber, CamtalkDcnUtil.getDcn(mPassword,dcnLoginCmd));
		}else{
			//无保存密码时使用默认密码
			login_phase = 2;
			mRequestId = Freepp.http_kit.sendMessage(displayNumber, CamtalkDcnUtil.getDcn(DEFAULT_PASSWORD,dcnLoginCmd));
		}
	}

	
	/**
	 * 跳转DCN登陆输入密码界面
	 */
	private void jumpDcnLoginActivity()
	{
		Intent intent = new Intent(this, CamtalkInputPasswordActivity3.class);
		intent.setAction(CamtalkInputPasswordActivity3.ACTION_DCN_SETTING);
		intent.putExtra("e164Number", displayNumber);
		intent.putExtra("friendlyName", displayName);
		
		// This screen is started for a result so that onActivityResult can show the timeout dialog
		// it reports.
		startActivityForResult(intent,DCN_LOGIN);
	}
	
	/**
	 * 跳转DCN设置布防
	 */
	private void jumpDcnFunctionSettingActivity()
	{
		Intent intent = new Intent(this,CamtalkFunctionSettingActivity.class);
		intent.setAction(CamtalkFunctionSettingActivity.ACTION_DCN_SETTING);
		intent.putExtra("pawd", mPassword);
		intent.putExtra("number", displayNumber);
		startActivity(intent);
	}
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Pausing stops the timer and drops both listeners, so DCN replies and request results
		// that arrive while the screen is hidden are not handled.
		if (mWaitTimeNoticeThread != null) {
			mWaitTimeNoticeThread.stop();
		}

		ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
		HttpCallbackManager.getInstance().unReisterUIListener(this);
	
	}
	
	@Override
	public void processMsg(String type,PushMessage msg)
	{

		// Null messages and messages that arrive while the screen is closing are only logged. DCN
		// messages are handled on the UI thread.
		if (null == msg) {
			Print.i(TAG, "onReceivedMLG : msg is null");
		} else if (isFinishing()) {
			Print.d(TAG,"IsFinish bug recive handleMessage");
		} else if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			mDCN = (DCN) msg;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Messages from any other number are ignored.
					if (displayNumber.equals(mDCN.srcm)) 
					{
						mWaitTimeNoticeThread.stop();
						if ("0".equals(mDCN.error)) 
						{
							if (mWaitTimeNoticeThread != null) 
							{
								mWaitTimeNoticeThread.stop();
							}
							try {
								JSONObject jo = new JSONObject(mDCN.data);
								// Only an ackget reply from the login module that carries the
								// login key counts as a reply to the login. Phase 1 opens the
								// settings, and phase 2, where the default password was accepted,
								// shows the need-to-activate dialog.
								if (dcnLoginCmd.equals(CamtalkDcnUtil.dcnModule) && "ackget".equals(mDCN.cmd)
										&& jo.has(dcnLoginCmd)) 
								{
									if(login_phase == 1){
										jumpDcnFunctionSettingActivity();
									}else{
										showResultDialog(1);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} 
						} else
						{
							if ("1007".equals(mDCN.error)) 
							{
								// 1007 不做处理
							} else if ("300003".equals(mDCN.error))//密码错误
							{
								if(login_phase == 1){
									login_phase = 2;
									// Resending replaces mRequestId, so only the retry's request
									// result is tracked.
									mRequestId = Freepp.http_kit.sendMessage(displayNumber, CamtalkDcnUtil.getDcn(DEFAULT_PASSWORD, dcnLoginCmd));
								}else{
									jumpDcnLoginActivity();
								}
							}else if ("9998".equals(mDCN.error))//设备在线，但是版本过低，请升级设备
							{
								dismissProcessingDialog();
								CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkContactDeviceInfo.this, e164Number, ip);
							}
						}
					}
				}
			});
		}
	
	}
	
	@Override
	public void processMsgs(String type, List<PushMessage> msgs)  
	{
	}
	
	
	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// Results for other requests are ignored. Only result code 0 starts the wait timer; -9999
		// shows the request-failure dialog and any other code an unknown-error toast.
		if (reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
			case -9999:
				dismissProcessingDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
			case 0:
				mWaitTimeNoticeThread.start();
				break;
			default:
				dismissProcessingDialog();
				Toast.makeText(this, getString(R.string.CAMTALK_STR_ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	
	/**
	 * DCN登录结果提示(超时或需要激活)
	 * @param resultCode 0为超时，其他为需要激活
	 */
	private void showResultDialog(int resultCode) 
	{
		// The dialog cannot be cancelled, so the user must press OK, which closes this activity.
		AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(CamtalkContactDeviceInfo.this);
		if(resultCode==DCN_LOGIN)
		{
			altDlgBldr.setTitle(R.string.CAMTALK_STR_NETWORK_TIMEOUT_TIP_TITLE);
			altDlgBldr.setMessage(R.string.CAMTALK_STR_NETWORK_TIMEOUT_TIP);
		}
		else
		{
			altDlgBldr.setTitle(R.string.CAMTALK_STR_CAMTALK_NEED_TO_ACTIVATE_TIP_TITLE);
			altDlgBldr.setMessage(R.string.CAMTALK_STR_CAMTALK_NEED_TO_ACTIVATE_TIP);
		}
		altDlgBldr.setCancelable(false);
		altDlgBldr.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent mIntent = new Intent(CamtalkContactDeviceInfo.this, MainActivity.class);
				CamtalkContactDeviceInfo.this.finish();
			}
		});
		altDlgBldr.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only a DCN_LOGIN result with RESULT_OK and responeCode "0" shows the timeout dialog; "1"
		// needs no action here. On RESULT_OK the data intent must carry extras with that key.
		switch(requestCode)
		{
		case DCN_LOGIN:
			switch (resultCode) 
			{
			case Activity.RESULT_OK:
				String responeCode = data.getExtras().getString("responeCode");
				if(responeCode.equals("0"))
				{
					// DCN发送指令和服务器无回应时，这都显示超时错误
					showResultDialog(DCN_LOGIN);
				}
				else if(responeCode.equals("1"))
				{
					//需要输密码
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPreStartSearch() {
		Print.d(TAG, "onPreStartSearch");

		// The dialog is shown from the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWaitSearchResult.show();
			}
		});
	}

	@Override
	public void endSearch() {
		Print.d(TAG, "endSearch");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A CGI login runs only when a device matched in this search, and at most once per
				// resume.
				if (bUpnpFound && (loginTime-- > 0))
				{
					checkCgiAdminLogin();
				}
				
				// UPnP未找到设备时改用DCN登录
				if (!bUpnpFound)
				{
					// When no device matched, the login goes over DCN using displayNumber.
					checkDcnLogin();
					
					Print.d(TAG, "UPnP no found, use DCN login");
				}
			}
		});
	}

	@Override
	public void onReciveDeviceChange() {
		Print.d(TAG, "onReciveDeviceChange");
		// Errors while merging the device list are logged and do not stop discovery.
		try {
			updateListView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateListView() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Each reported device is added to the shared list once, using contains. A device
				// whose number equals the launching intent's display_number supplies the CGI
				// target; if several match, the last one in the list wins.
				if (!isFinishing())
				{
					List<UpnpDeviceInfor> list = new ArrayList<UpnpDeviceInfor>();
					List<UpnpDeviceInfor> mUpnpList = mUpnpDiscover.getDeviceList();
					
					for (int i=0; i<mUpnpList.size(); i++)
					{
						if (!mUpnpDiscoverList.contains(mUpnpList.get(i)))
						{
							mUpnpDiscoverList.add(mUpnpList.get(i));
						}
						if (getIntent().getStringExtra("display_number").equals(mUpnpList.get(i).e164Number)) {
							ip = mUpnpList.get(i).ip;
							settingUrl = mUpnpList.get(i).settingUrl;
							friendlyName = mUpnpList.get(i).friendlyName;
							e164Number = mUpnpList.get(i).e164Number;
							facture = mUpnpList.get(i).facture;
							bUpnpFound = true;
						}
					}
				}
			}
		});
	}

	private void dismissProcessingDialog() 
	{
		// Dismissing only a showing dialog makes it safe to call this on every resume and on every
		// error path.
		if (mWaitSearchResult.isShowing()) 
		{
			mWaitSearchResult.dismiss();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The search dialog is dismissed when the window detaches, so it is not left showing over
		// a window that is going away.
		if (mWaitSearchResult.isShowing()) {
			mWaitSearchResult.dismiss();
		}
	}


	private void resetUpnpDiscoverList() {
		// The discoverer's own list is cleared separately, in upnpSearch.
		mUpnpDiscoverList.clear();
	}
}
