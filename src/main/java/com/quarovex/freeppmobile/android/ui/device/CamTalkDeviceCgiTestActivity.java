/*
 * Drives a test screen that sends single CGI requests to a device through a CamtalkCgiUtil built
 * from the intent's ip and cookie, and shows each JSON reply in a dialog. A click goes through
 * onClick, which shows a blocking wait dialog and calls one request method on the helper. Each
 * reply comes back through onResponse, which checks the HTTP status and two response headers
 * before parsing the body by requestType. Several replies are cached in fields; the matching "set"
 * buttons refuse to run until that cache is filled, then send the cached values back unchanged.
 * One wait dialog serves every request, and the first reply to reach the hide call dismisses it.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every button and as the reply listener of the CGI
 * helper, so all control passes through onClick and onResponse.
 */
public class CamTalkDeviceCgiTestActivity extends BaseActivity implements CamtalkCgiUtil.OnCamtalkCgiResponse ,View.OnClickListener{
	private static final String TAG = CamTalkDeviceCgiTestActivity.class.getSimpleName();
	/**
	 * Created once in onCreate with the device ip; holds the session cookie and delivers every
	 * reply to onResponse.
	 */
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private CamtalkDeviceWifiListAdapter mDeviceWifiListAdapter;
	private ProgressDialog mWaitProgressDialog;
	/**
	 * Reused for every reply; only its message text changes between requests.
	 */
	private ProgressDialog mCgiResponseDialog;
	private Button btnGetWebList,btnSetWebList,btnGetUsbInfor,btnUmountUSB,
			btnGetCamtalkSearchWifiInfor,btnGetCamtalkConnectWifiInfor,
			btnGetCamtalkConnectAp,btnSetCamtalkConnectAp,btnGetIpSetting,
			btnSetIpSetting,btnGetElist,btnSetElist,btnChangePassword,btnReboot,
			btnRestore,btnPickupChoice,btnGetRingmodeSetting,btnSetRingmodeSetting,
			btnGetRemind,btnSetRemind,btnGetRingbeepSelect,btnSetRingbeepSelect,
			btnGetMdSetting,btnSetMdSetting,btnGetSurveillance,btnSetSurveillance,
			btnSystemInfo,btnConnectStatus,btnSetLanguage;
	
	private String mWebSettingUrl;
	private String mIp,mPassword,mNumber;
	
	/**
	 * Filled by onResponse from the matching get reply and read back by the set buttons in
	 * onClick; each stays null until that reply has been parsed.
	 */
	private String mAuthCode,mWeblist,ipv4_connection_type,
			ipv4_local_address,ipv4_netmask,ipv4_default_gateway,
			ipv4_dns1,ipv4_dns2;
	/**
	 * Holds the whole array from the last parsed emergency-list reply, although only two numbers
	 * are taken from it.
	 */
	private JSONArray emergencylistT;
	private String  elist1,elist2;
	
	private String rmOption,rmStart,rmStop,rmCameraEnable;
	
	private String reRepeat_mode,reOption,reRepeat_time,reRepeat_period;
	
	private String rsBeeptone,rsRingtone;
	
	private String mdEnable,mdArea0,mdArea1,mdArea2,mdArea3,
				mdArea4,mdArea5,mdArea6,mdArea7,mdArea8,
				mdThreshold,mdTrigger,mdDelay,mdPhonenumber1,
				mdPhonenumber2,mdPhonenumber3,mdPhonenumber4,mdPhonenumber5,
				mdSchedule;
	private JSONArray mdWtable;
	
	private String surEnable,surMode,surPhoto_sec,
				surRecord_min,surSchedule,surScheduleT;
	private JSONArray surWtable,surPtable;
	/**
	 * sysSupportLanguage holds the comma-split supportlanguage list, which the set-language button
	 * uses to turn sysLanguage into an index.
	 */
	private String sysLanguage,sysSupportLanguage[];
	private String ssid,securityMode,passPhrase,encType,channel;
	
    /**
     * Binds the layout's buttons to this listener and builds the CGI helper from intent extras;
     * getStringExtra returns null for any extra that was not supplied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.camtalk_cgi_test);
        
        btnGetWebList=(Button) findViewById(R.id.btn_cgi_getWebList);
        btnSetWebList=(Button) findViewById(R.id.btn_cgi_setWebList);
        btnGetUsbInfor=(Button) findViewById(R.id.btn_cgi_getUsbInfor);
        btnUmountUSB=(Button) findViewById(R.id.btn_cgi_umountUSB);
        btnGetCamtalkSearchWifiInfor=(Button) findViewById(R.id.btn_cgi_getCamtalkSearchWifiInfor);
        btnGetCamtalkConnectWifiInfor=(Button) findViewById(R.id.btn_cgi_getCamtalkConnectWifiInfor);
        btnGetCamtalkConnectAp=(Button) findViewById(R.id.btn_cgi_getCamtalkConnectAp);
        btnSetCamtalkConnectAp=(Button) findViewById(R.id.btn_cgi_setCamtalkConnectAp);
        btnGetIpSetting=(Button) findViewById(R.id.btn_cgi_getIpSetting);
        btnSetIpSetting=(Button) findViewById(R.id.btn_cgi_setIpSetting);
        btnGetElist=(Button) findViewById(R.id.btn_cgi_getElist);
        btnSetElist=(Button) findViewById(R.id.btn_cgi_setElist);
        btnChangePassword=(Button) findViewById(R.id.btn_cgi_changePassword);
        btnReboot=(Button) findViewById(R.id.btn_cgi_reboot);
        btnRestore=(Button) findViewById(R.id.btn_cgi_restore);
        btnPickupChoice=(Button) findViewById(R.id.btn_cgi_pickup_choice);
        btnGetRingmodeSetting=(Button) findViewById(R.id.btn_cgi_getRingmodeSetting);
        btnSetRingmodeSetting=(Button) findViewById(R.id.btn_cgi_setRingmodeSetting);
        btnGetRemind=(Button) findViewById(R.id.btn_cgi_getRemind);
        btnSetRemind=(Button) findViewById(R.id.btn_cgi_setRemind);
        btnGetRingbeepSelect=(Button) findViewById(R.id.btn_cgi_getRingbeepSelect);
        btnSetRingbeepSelect=(Button) findViewById(R.id.btn_cgi_setRingbeepSelect);
        btnGetMdSetting=(Button) findViewById(R.id.btn_cgi_getMdSetting);
        btnSetMdSetting=(Button) findViewById(R.id.btn_cgi_setMdSetting);
        btnGetSurveillance=(Button) findViewById(R.id.btn_cgi_getSurveillance);
        btnSetSurveillance=(Button) findViewById(R.id.btn_cgi_setSurveillance);
        btnSystemInfo=(Button) findViewById(R.id.btn_cgi_systemInfo);
        btnConnectStatus=(Button) findViewById(R.id.btn_cgi_connectStatus);
        btnSetLanguage=(Button) findViewById(R.id.btn_cgi_setLanguage);
       
        
        btnGetWebList.setOnClickListener(this);
        btnSetWebList.setOnClickListener(this);
        btnGetUsbInfor.setOnClickListener(this);
        btnUmountUSB.setOnClickListener(this);
        btnGetCamtalkSearchWifiInfor.setOnClickListener(this);
        btnGetCamtalkConnectWifiInfor.setOnClickListener(this);
        btnGetCamtalkConnectAp.setOnClickListener(this);
        btnSetCamtalkConnectAp.setOnClickListener(this);
        btnGetIpSetting.setOnClickListener(this);
        btnSetIpSetting.setOnClickListener(this);
        btnGetElist.setOnClickListener(this);
        btnSetElist.setOnClickListener(this);
        btnChangePassword.setOnClickListener(this);
        btnReboot.setOnClickListener(this);
        btnRestore.setOnClickListener(this);
        btnPickupChoice.setOnClickListener(this);
        btnGetRingmodeSetting.setOnClickListener(this);
        btnSetRingmodeSetting.setOnClickListener(this);
        btnGetRemind.setOnClickListener(this);
        btnSetRemind.setOnClickListener(this);
        btnGetRingbeepSelect.setOnClickListener(this);
        btnSetRingbeepSelect.setOnClickListener(this);
        btnGetMdSetting.setOnClickListener(this);
        btnSetMdSetting.setOnClickListener(this);
        btnGetSurveillance.setOnClickListener(this);
        btnSetSurveillance.setOnClickListener(this);
        btnSystemInfo.setOnClickListener(this);
        btnConnectStatus.setOnClickListener(this);
        btnSetLanguage.setOnClickListener(this);
        
        // ip and cookie configure the helper, pawd is resent by the change-password button, and
        // number is passed with ip to the timeout and upgrade dialogs.
        mIp=getIntent().getStringExtra("ip");
		final String cookie=getIntent().getStringExtra("cookie");
		mPassword=getIntent().getStringExtra("pawd");
		mNumber=getIntent().getStringExtra("number");
		mWebSettingUrl=getIntent().getStringExtra("url");
		
        // The listener must be in place before any click, since replies reach this screen only
        // through it.
        mCamtalkCgiUtil=new CamtalkCgiUtil(mIp);
		mCamtalkCgiUtil.setCookie(cookie);
		mCamtalkCgiUtil.setListener(this);
		
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Handles every CGI reply in a fixed order: finishing check, transport failure,
	 * session-timeout header, upgrade header, then body parsing. Only the last path parses JSON.
	 * The session-timeout path and the parse path both reach the hide call at the end.
	 */
	@Override
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		// A reply can arrive after the user has left the screen; returning here keeps toasts and
		// dialogs off an activity that is going away.
		if(isFinishing()){
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}
		
		// Any exception or a status other than 200, for example 401 or 500, ends handling here,
		// before headers or body are read.
		if(response.exception!=null || response.httpResponseCode!=200){
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
			hideWaitProgressDialog();
			return;
		}
		
		// Only the first value of each header is used. It is lowered with Locale.US so that a
		// value such as "TRUE" matches "true" whatever the phone's locale. A missing header leaves
		// the empty string, which matches neither branch.
		List<String> listSessionTimeout=response.httpReqponseHeader.get("x-camtalk-session-timeout");
		String sessionTimeout="";
		if(listSessionTimeout==null){
			sessionTimeout="";
		}else{
			sessionTimeout=listSessionTimeout.get(0).toLowerCase(Locale.US);
		}
		
		List<String> listOtaUpgrade=response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
		String otaUpgrade="";
		if(listOtaUpgrade==null){
			otaUpgrade="";
		}else{
			otaUpgrade=listOtaUpgrade.get(0).toLowerCase(Locale.US);
		}
		
		// The timeout header is checked before the upgrade header, so when both are "true" only
		// the timeout dialog appears, and the body is not parsed.
		if("true".equals(sessionTimeout)){
			// Clearing the stored cookie keeps the helper from sending the expired session with
			// later requests.
			mCamtalkCgiUtil.setCookie(null);
			CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
		}else if("true".equals(otaUpgrade)){
			CamtalkCgiUtil.showOtaUpgradeDialog(this, mNumber, mIp);
			return;
		}else{
			try {
				// The body must be a JSON object. A malformed body, or a getString or getJSONArray
				// key that is absent, raises JSONException and lands in the catch below. Fields
				// assigned before the failing key keep their new values.
				JSONObject jo=new JSONObject(response.content);
				
				// requestType comes from the helper for the request that produced this reply;
				// cases that only show the text leave the cached fields untouched.
				switch(response.requestType){
				case 1:
					showCgiResponseDialog(jo.toString());
				
					break;
				// mWeblist keeps the whole reply text so that the set-web-list button can post it
				// back as it is.
				case 2:
					mAuthCode=jo.getString("auth_code");
					mWeblist=jo.toString();
					showCgiResponseDialog(jo.toString());			
					break;
				case 3:
					showCgiResponseDialog(jo.toString());
					break;
				case 4:
					showCgiResponseDialog(jo.toString());
					break;
				case 5:
					showCgiResponseDialog(jo.toString());
					break;
				case 6:
					showCgiResponseDialog(jo.toString());
					break;
				case 7:
					showCgiResponseDialog(jo.toString());
					break;
				// The six IPv4 values are stored as strings in the order setIpSetting later takes
				// them.
				case 8:
					ipv4_connection_type=jo.getString("ipv4_connection_type");
					ipv4_local_address=jo.getString("ipv4_local_address");
					ipv4_netmask=jo.getString("ipv4_netmask");
					ipv4_default_gateway=jo.getString("ipv4_default_gateway");
					ipv4_dns1=jo.getString("ipv4_dns1");
					ipv4_dns2=jo.getString("ipv4_dns2");
					showCgiResponseDialog(jo.toString());
					break;
				case 9:
					showCgiResponseDialog(jo.toString());
					break;
				// Only the numbers of the first two entries are cached. A list with fewer than two
				// entries makes getJSONObject throw and falls to the catch; entries past the
				// second are not kept.
				case 10:
					emergencylistT=jo.getJSONArray("emergencylistT");
					JSONObject jot1=emergencylistT.getJSONObject(0);
					elist1=jot1.getString("number");
					
					JSONObject jot2=emergencylistT.getJSONObject(1);
					elist2=jot2.getString("number");
					
					showCgiResponseDialog(jo.toString());
					break;
				case 11:
					showCgiResponseDialog(jo.toString());
					break;
				case 12:
					showCgiResponseDialog(jo.toString());
					break;
				case 13:
					showCgiResponseDialog(jo.toString());
					break;
				case 14:
					showCgiResponseDialog(jo.toString());
					break;
				case 15:
					showCgiResponseDialog(jo.toString());
					break;
				case 16:
					rmOption=jo.getString("option");
					rmStart=jo.getString("start");
					rmStop=jo.getString("stop");
					rmCameraEnable=jo.getString("camera_enable");
					showCgiResponseDialog(jo.toString());
					break;
				case 17:
					showCgiResponseDialog(jo.toString());
					break;
				case 18:
					reRepeat_mode=jo.getString("repeat_mode");
					reOption=jo.getString("option");
					reRepeat_time=jo.getString("repeat_time");
					reRepeat_period=jo.getString("repeat_period");
					showCgiResponseDialog(jo.toString());
					break;
				case 19:
					showCgiResponseDialog(jo.toString());
					break;
				case 20:
					rsBeeptone=jo.getString("beeptone");
					rsRingtone=jo.getString("ringtone");
					showCgiResponseDialog(jo.toString());
					break;
				case 21:
					showCgiResponseDialog(jo.toString());
					break;
				case 22:
					mdEnable=jo.getString("enable");
					mdArea0=jo.getString("area0");
					mdArea1=jo.getString("area1");
					mdArea2=jo.getString("area2");
					mdArea3=jo.getString("area3");
					mdArea4=jo.getString("area4");
					mdArea5=jo.getString("area5");
					mdArea6=jo.getString("area6");
					mdArea7=jo.getString("area7");
					mdArea8=jo.getString("area8");
					mdThreshold=jo.getString("threshold");
					mdTrigger=jo.getString("trigger");
					mdDelay=jo.getString("delay");
					mdPhonenumber1=jo.getString("phonenumber1");
					mdPhonenumber2=jo.getString("phonenumber2");
					mdPhonenumber3=jo.getString("phonenumber3");
					mdPhonenumber4=jo.getString("phonenumber4");
					mdPhonenumber5=jo.getString("phonenumber5");
					mdSchedule=jo.getString("schedule");
					mdWtable=jo.getJSONArray("wtable");
					showCgiResponseDialog(jo.toString());
					break;
				case 23:
					showCgiResponseDialog(jo.toString());
					break;
				case 24:
					surEnable=jo.getString("enable");
					surMode=jo.getString("mode");
					// the device values for photo_sec and record_min are replaced by fixed ones
					surPhoto_sec=jo.getString("photo_sec");
					surPhoto_sec="1000";
					surRecord_min=jo.getString("record_min");
					surRecord_min="1";
					surSchedule=jo.getString("schedule");
					surScheduleT=jo.getString("schedule_t");
					surWtable=jo.getJSONArray("wtable");
					surPtable=jo.getJSONArray("ptable");
					showCgiResponseDialog(jo.toString());
					break;
				case 25:
					showCgiResponseDialog(jo.toString());
					break;
				case 26:
					sysLanguage=jo.getString("language");
					// A reply of "en,fr,de" gives a three-element array; a value with no comma
					// gives a one-element array.
					sysSupportLanguage=jo.getString("supportlanguage").split(",");
					showCgiResponseDialog(jo.toString());
					break;
				// ssid doubles as the readiness flag for the set-access-point button.
				case 27:
					ssid=jo.getString("ssid");
					securityMode=jo.getString("securityMode");
					passPhrase=jo.getString("passPhrase");
					encType=jo.getString("encType");
					channel=jo.getString("channel");
					showCgiResponseDialog(jo.toString());
					break;
				case 28:
					showCgiResponseDialog(jo.toString());
					break;
				case 29:
					showCgiResponseDialog(jo.toString());
					break;
					
				default:
					break;
				}
				
			} catch (JSONException e) {
				// A parse failure shows the login-failed text; the wait dialog is still hidden
				// after the catch.
				e.printStackTrace();
				Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
			}
		}
		
		// Reached after a timeout dialog or a handled body, so the wait dialog does not outlive
		// those replies.
		hideWaitProgressDialog();
	}
	/**
	 * Each request button shows the wait dialog and then makes one helper call; set buttons first
	 * require their cached get reply.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cgi_getWebList:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getWebList();
			break;
		case R.id.btn_cgi_setWebList:
			// An empty string counts the same as null, so a get reply whose field came back empty
			// also blocks the set.
			if(mWeblist==null||mWeblist.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getWebList)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			mCamtalkCgiUtil.setWebList(mWeblist);
			break;
		case R.id.btn_cgi_getUsbInfor:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getUsbInfor();
			break;
		case R.id.btn_cgi_umountUSB:
			showWaitProgressDialog();
			mCamtalkCgiUtil.umountUSB();
			break;
		case R.id.btn_cgi_getCamtalkSearchWifiInfor:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getCamtalkSearchWifiInfor();
			break;
		case R.id.btn_cgi_getCamtalkConnectWifiInfor:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getCamtalkConnectWifiInfor();
			break;
		case R.id.btn_cgi_getCamtalkConnectAp:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getCamtalkConnectAp();
			break;
		// Only ssid is checked; securityMode, passPhrase, encType and channel are sent back
		// exactly as cached.
		case R.id.btn_cgi_setCamtalkConnectAp:
			if(ssid==null||ssid.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getCamtalkConnectAp)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			mCamtalkCgiUtil.setCamtalkConnectAp(ssid, securityMode, passPhrase, encType, channel);
			break;
		case R.id.btn_cgi_getIpSetting:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getIpSetting();
			break;
		case R.id.btn_cgi_setIpSetting:
			if(ipv4_connection_type==null||ipv4_connection_type.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getIpSetting)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			mCamtalkCgiUtil.setIpSetting(ipv4_connection_type, ipv4_local_address, ipv4_netmask, ipv4_default_gateway, ipv4_dns1, ipv4_dns2);
			break;
		case R.id.btn_cgi_getElist:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getElist();
			break;
		case R.id.btn_cgi_setElist:
			if(elist1==null||elist1.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getElist)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			mCamtalkCgiUtil.setElist(elist1, elist2);
			break;
		case R.id.btn_cgi_changePassword:
			showWaitProgressDialog();
			// The new password is the current one: the command is tried without setting the
			// device to a fixed, well-known password.
			mCamtalkCgiUtil.changePassword(mPassword);
			break;
		// Reboot and restore skip the wait dialog, so nothing blocks the screen while they run.
		case R.id.btn_cgi_reboot:
			mCamtalkCgiUtil.reboot();
			Toast.makeText(getApplicationContext(),
					"You Press Reboot", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_cgi_restore:
			mCamtalkCgiUtil.restore();
			break;
		case R.id.btn_cgi_pickup_choice:
			showWaitProgressDialog();
			mCamtalkCgiUtil.pickupChoice();
			break;
		case R.id.btn_cgi_getRingmodeSetting:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getRingmodeSetting();
			break;
		case R.id.btn_cgi_setRingmodeSetting:
			if(rmOption==null||rmOption.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getRingmodeSetting)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			mCamtalkCgiUtil.setRingmodeSetting(rmOption, rmStart, rmStop, rmCameraEnable);
			break;
		case R.id.btn_cgi_getRemind:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getRemind();
			break;
		case R.id.btn_cgi_setRemind:
			if(reOption==null||reOption.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getRemind)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			mCamtalkCgiUtil.setRemind(reRepeat_mode, reOption, reRepeat_time, reRepeat_period);
			break;
		case R.id.btn_cgi_getRingbeepSelect:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getRingbeepSelect();
			break;
		case R.id.btn_cgi_setRingbeepSelect:
			if(rsRingtone==null||rsRingtone.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getRingbeepSelect)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			mCamtalkCgiUtil.setRingbeepSelect(rsRingtone, rsBeeptone);
			break;
		case R.id.btn_cgi_getMdSetting:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getMdSetting();
			break;
		case R.id.btn_cgi_setMdSetting:
			if(mdEnable==null||mdEnable.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getMdSetting)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			// The wtable array is sent as JSON text through toString. Only mdEnable is checked, so
			// the other cached values are sent even if they came back empty.
			mCamtalkCgiUtil.setMdSetting(mdEnable, mdArea0, mdArea1, mdArea2, mdArea3, mdArea4, mdArea5, mdArea6, mdArea7, mdArea8, mdThreshold, 
					mdTrigger, mdDelay, mdPhonenumber1, mdPhonenumber2, mdPhonenumber3, mdPhonenumber4, mdPhonenumber5, mdSchedule, mdWtable.toString());
			break;
		case R.id.btn_cgi_getSurveillance:
			showWaitProgressDialog();
			mCamtalkCgiUtil.getSurveillance();
			break;
		case R.id.btn_cgi_setSurveillance:
			if(surEnable==null||surEnable.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_getSurveillance)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitProgressDialog();
			// Both surveillance tables go out as JSON text, and only surEnable is checked before
			// sending.
			mCamtalkCgiUtil.setSurveillance(surEnable, surMode, surPhoto_sec, surRecord_min, surSchedule, surScheduleT, surWtable.toString(), surPtable.toString());
			break;
		case R.id.btn_cgi_systemInfo:
			showWaitProgressDialog();
			mCamtalkCgiUtil.systemInfo();
			break;
		case R.id.btn_cgi_connectStatus:
			showWaitProgressDialog();
			mCamtalkCgiUtil.connectStatus();
			break;
		case R.id.btn_cgi_setLanguage:
			if(sysLanguage==null||sysLanguage.equals("")){
				Toast.makeText(getApplicationContext(), 
						getString(R.string.CAMTALK_CGI_systemInfo)+" first!!", Toast.LENGTH_LONG).show();
				return;
			}
			// falls back to the first language when the current one is not in the list
			int index=0;
			// Example: with language "fr" and list [en, fr, de], the loop stops at i=1 and sends
			// "1"; the device receives a position in its own list, not a language code.
			for(int i=0;i<sysSupportLanguage.length;i++){
				if(sysLanguage.equals(sysSupportLanguage[i])){
					index=i;
					break;
				}
			}
			showWaitProgressDialog();
			// Integer.toString gives the index in the string form that the helper takes.
			mCamtalkCgiUtil.setLanguage(Integer.toString(index));
			break;

		default:
			break;
		}
	}
	
	/**
	 * Created on first use and then reused. It cannot be dismissed by back or an outside touch, so
	 * it stays until hideWaitProgressDialog runs.
	 */
	private void showWaitProgressDialog(){
		if(mWaitProgressDialog==null){
			mWaitProgressDialog=new ProgressDialog(this);
			mWaitProgressDialog.setCancelable(false);
			mWaitProgressDialog.setCanceledOnTouchOutside(false);
			mWaitProgressDialog.setMessage(getString(R.string.STR_CALL_PROGRESS_TEXT));
		}
		
		mWaitProgressDialog.show();
	}
	
	/**
	 * Does nothing before the first showWaitProgressDialog, while the field is still null.
	 */
	private void hideWaitProgressDialog(){
		if(mWaitProgressDialog!=null){
			mWaitProgressDialog.dismiss();
		}
	}
	
	/**
	 * A ProgressDialog serves here only as a cancelable message box for the raw JSON; the user
	 * closes it with back or an outside touch.
	 */
	private void showCgiResponseDialog(String res){
		if(mCgiResponseDialog==null){
			mCgiResponseDialog=new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}
		// setMessage on the reused dialog replaces the previous reply's text.
		mCgiResponseDialog.setMessage(res);
		mCgiResponseDialog.show();
	}

}
