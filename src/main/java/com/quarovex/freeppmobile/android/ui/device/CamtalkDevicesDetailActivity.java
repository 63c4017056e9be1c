/*
 * Shows one Camtalk device, either found on the local network or known only by its number, and
 * lets the user call it, message it, add it as a contact or open its settings. onCreate reads the
 * intent extras and picks which rows and buttons are visible through contactChanged. It then
 * resolves the name, head image and E.164 number from the contacts store. Device settings use a
 * local CGI login whose result arrives in onResponse. Care settings send a DCN push message: the
 * send result arrives in callBackUIListener and the reply in processMsg, tied together by a shared
 * progress dialog and a 20-second wait thread.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ContactData;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkSaveLoginPassword;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SystemIntent;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CamtalkDevicesDetailActivity extends BaseActivity implements View.OnClickListener,
        CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener, HttpUICallbackListener,
        ImageAsyncLoader.ImageLoadedComplete {
    
    /**
     * Values of the "from" intent extra; they select which rows and bottom buttons contactChanged
     * shows, and FROM_UPNPLIST is the default when the extra is absent.
     */
    public static final int FROM_CONTACT_UPNP_FOUND = 0;
    public static final int FROM_CONTACT_UPNP_NO_FOUND = 1;
    public static final int FROM_UPNPLIST = 2;
    /**
     * Milliseconds the wait thread gives a care-setting DCN request before wakeUp dismisses the
     * dialog and shows a timeout toast; 20000 is 20 seconds.
     */
    private static final long WAIT_CAMTALK_RESPONSE = 20000;

    private static final String TAG = CamtalkDevicesDetailActivity.class.getSimpleName();
    private View mCamTalkSetting, mCamTalkCareSetting;
    private ContactManager mContactManager;
    private Button mAddContact, mCallContact, mMmsContact;
    private TextView mDetailName, mDetailIpAddress, mDetailNumber, mDetailMaking;
    /**
     * name starts as the friendly name extra and is replaced by the contact's display name when
     * the number matches a contact; e164Number is the DCN address and the key for the saved care
     * password, while number keys the saved CGI password.
     */
    private String name, facture, settingUrl, ip, number, e164Number;
    private CamtalkCgiUtil mCamtalkCgiUtil;
    private ProgressDialog mLoginDialog;
    private int from;
    private ImageView mHeadImg;
    /**
     * Started only after the DCN send result is 0, and stopped by the matching reply or in
     * onDestroy.
     */
    private WaitTimeNoticeThread mWaitTimeNoticeThread;
    /**
     * Id returned when the DCN message is sent; callBackUIListener ignores responses with any
     * other id, since HttpCallbackManager delivers results for other requests to this listener
     * too.
     */
    private String mRequestId;
    /**
     * Maps each image view to the image request last issued for it, or to null when photo type 0
     * was requested.
     */
    private HashMap<ImageView, ImageRequest> mHeaderImgs;
    private UiHandler uiHandler;

    /**
     * Closes this screen whenever the "action.camtalk.setwifi.sucess" broadcast arrives; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver camtalkSetSucess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_device_info);
        // Must run before the extras are applied below, because it assigns the TextView fields
        // those steps write into.
        initData();
        mContactManager = ContactManagerImpl.getInstance();
        mWaitTimeNoticeThread = new WaitTimeNoticeThread();
        mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
        // wakeUp may arrive on another thread, so the dialog and toast are posted with
        // runOnUiThread and skipped if the activity is already finishing.
        mWaitTimeNoticeThread.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
            
            @Override
            public void wakeUp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing()){
                            dismissLoginProgresDialog();
                            Toast.makeText(CamtalkDevicesDetailActivity.this, R.string.STR_REQUEST_TIME_OUT, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        from = getIntent().getIntExtra("from", FROM_UPNPLIST);
        // Only the device-found paths carry IP, maker and setting URL, and only they build the CGI
        // client for that IP; FROM_CONTACT_UPNP_NO_FOUND leaves mCamtalkCgiUtil null and shows the
        // care-setting row instead.
        if (from != FROM_CONTACT_UPNP_NO_FOUND) {
            name = getIntent().getStringExtra("friendlyName");
            facture = getIntent().getStringExtra("facture");
            settingUrl = getIntent().getStringExtra("settingUrl");
            ip = getIntent().getStringExtra("ip");
            mCamtalkCgiUtil = new CamtalkCgiUtil(ip);
            mCamtalkCgiUtil.setListener(this);
            mDetailIpAddress.setText(getIntent().getStringExtra("ip"));
            mDetailMaking.setText(facture);
            findViewById(R.id.device_upnp_nofound).setVisibility(View.VISIBLE);
            findViewById(R.id.camtalk_facture).setVisibility(View.VISIBLE);
            findViewById(R.id.line_up_camtalkcareset).setVisibility(View.GONE);
        } else {
            findViewById(R.id.device_upnp_nofound).setVisibility(View.GONE);
            findViewById(R.id.camtalk_facture).setVisibility(View.GONE);
            findViewById(R.id.line_up_camtalkcareset).setVisibility(View.VISIBLE);
        }
        // Read for every "from" value; resetHeadImgName below needs both this and the from field,
        // because contactChanged switches on from.
        number = getIntent().getStringExtra("e164Number");
        mDetailNumber.setText(number);
        resetHeadImgName();
        uiHandler = new UiHandler(CamtalkDevicesDetailActivity.this);
        // Lets the contact manager post to uiHandler; message 9010000 re-runs resetHeadImgName.
        mContactManager.bindUiHandler(TAG, uiHandler);
        registerReceiver(camtalkSetSucess, new IntentFilter(
                "action.camtalk.setwifi.sucess"));
        // Replies to the care-setting request arrive through this DCN registration as processMsg
        // calls.
        ProcessGetMessageResults.getInstance().registerListener("DCN", this);
        HttpCallbackManager.getInstance().registUIListener(this);
    }
    
    /**
     * Looks up the contact by the intent number and refreshes visibility, name, E.164 number and
     * head image; it is called at create time, after image loads and from uiHandler, so it must
     * stay repeatable.
     */
    private void resetHeadImgName() {
        Contact contact = mContactManager.queryContactByNumber(number);
        contactChanged(contact != null);
        if (null != contact) {
            // The E.164 number comes from the first contact data entry's data1, converted with a
            // country code read from config under that same data1 key, falling back to the current
            // account's country code.
            e164Number = E164Util.getInstance().convertToE164(
                    ((ContactData) contact.getContactData().get(0)).getData1(),
                    Freepp.getConfig().getString(
                            ((ContactData) contact.getContactData().get(0)).getData1(),
                            AccountManager.getInstance().getCurrentAccount().countryCode));
            name = contact.getDisplayName();
            loadHeadPortrait(contact);

        } else {
            // Without a contact, the raw number is used as-is as the E.164 number and the friendly
            // name extra is shown again.
            e164Number = number;
            name = getIntent().getStringExtra("friendlyName");
        } 
        mDetailName.setText(name);
        
    }
    
    private void loadHeadPortrait(Contact contact) {
        String id;
        int type;
        // A positive photo id gives type 502 keyed by the photo id; otherwise type 501 keyed by
        // the contact id.
        if (contact.getPhotoId() > 0) {
            id = String.valueOf(contact.getPhotoId());
            type = 502;
        } else {
            id = String.valueOf(contact.contactId);
            type = 501;
        }
        loadHeaderImg(contact.getDisplayName(), type, id, mHeadImg);
    }
    
    /**
     * Records the request per view and shows the cached bitmap if the loader returns one,
     * otherwise the default head image; requester gets whatever is passed as number, which from
     * loadHeadPortrait is the display name.
     */
    public void loadHeaderImg(String number, int photoType, String key, 
                ImageView imgView) {
        // Photo type 0 only records a null request and leaves the view's current image untouched.
        if (photoType == 0) {
            mHeaderImgs.put(imgView, null);
            return;
        }
        ImageRequest request = new ImageRequest();
        request.type = photoType;
        request.requester = number;
        request.key = key;
        request.isSquare = false;
        mHeaderImgs.put(imgView, request);
        ImageResult res = ImageAsyncLoader.sendPendingRequestQuryCache(request);
        // A missing result and a result without a bitmap both fall back to the default drawable;
        // onLoadImageComplete later re-runs resetHeadImgName, which repeats this cache query.
        if (res == null || res.getBitmap() == null) {
            imgView.setImageDrawable(getResources().getDrawable(R.drawable.camtalk_contact_headimg_normal));
        } else {
            imgView.setImageBitmap(res.getBitmap());
        }
    }

    /**
     * Finds the views and makes this activity the click listener for the two setting rows and
     * three bottom buttons; mHeaderImgs is created here, so loadHeaderImg works only after this
     * runs.
     */
    private void initData() {
        mCamTalkSetting = findViewById(R.id.camtalk_setting);
        mCamTalkSetting.setOnClickListener(this);
        mCamTalkCareSetting = findViewById(R.id.camtalk_caresetting);
        mCamTalkCareSetting.setOnClickListener(this);
        mAddContact = (Button) findViewById(R.id.btn_bottom_add_contact);
        mAddContact.setOnClickListener(this);
        mCallContact = (Button) findViewById(R.id.btn_bottom_freeppcall);
        mCallContact.setOnClickListener(this);
        mMmsContact = (Button) findViewById(R.id.btn_bottom_freeppmms);
        mMmsContact.setOnClickListener(this);
        mHeadImg=(ImageView) findViewById(R.id.camtalk_headimg);
        mHeaderImgs=new HashMap<ImageView, ImageRequest>();
        mDetailName = (TextView) findViewById(R.id.camtalk_name);
        mDetailIpAddress = (TextView) findViewById(R.id.camtalk_ip_address);
        mDetailNumber = (TextView) findViewById(R.id.camtalk_number);
        mDetailMaking = (TextView) findViewById(R.id.camtalk_detail_making);
    }

    /**
     * Sets visibility of the device and care-setting rows and the call, message and add-contact
     * buttons from "from" and whether the number matched a contact; both FROM_CONTACT values show
     * call and message and hide add-contact, differing only in the rows shown.
     */
    private void contactChanged(boolean isContact) {
        switch (from) {
            case FROM_CONTACT_UPNP_FOUND:
                findViewById(R.id.device_upnp_nofound).setVisibility(View.VISIBLE);
                findViewById(R.id.camtalk_facture).setVisibility(View.VISIBLE);
                findViewById(R.id.line_up_camtalkcareset).setVisibility(View.GONE);
                findViewById(R.id.btn_bottom_freeppcall).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_bottom_freeppmms).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_bottom_add_contact).setVisibility(View.GONE);
                break;
            case FROM_CONTACT_UPNP_NO_FOUND:
                findViewById(R.id.device_upnp_nofound).setVisibility(View.GONE);
                findViewById(R.id.camtalk_facture).setVisibility(View.GONE);
                findViewById(R.id.line_up_camtalkcareset).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_bottom_freeppcall).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_bottom_freeppmms).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_bottom_add_contact).setVisibility(View.GONE);
                break;
            // Only this case depends on isContact: an unknown number from the UPnP list hides call
            // and message and shows add-contact instead.
            case FROM_UPNPLIST:
                if (isContact) {
                    findViewById(R.id.device_upnp_nofound).setVisibility(View.VISIBLE);
                    findViewById(R.id.camtalk_facture).setVisibility(View.VISIBLE);
                    findViewById(R.id.line_up_camtalkcareset).setVisibility(View.GONE);
                    findViewById(R.id.btn_bottom_freeppcall).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_bottom_freeppmms).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_bottom_add_contact).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.device_upnp_nofound).setVisibility(View.VISIBLE);
                    findViewById(R.id.camtalk_facture).setVisibility(View.VISIBLE);
                    findViewById(R.id.line_up_camtalkcareset).setVisibility(View.GONE);
                    findViewById(R.id.btn_bottom_freeppcall).setVisibility(View.GONE);
                    findViewById(R.id.btn_bottom_freeppmms).setVisibility(View.GONE);
                    findViewById(R.id.btn_bottom_add_contact).setVisibility(View.VISIBLE);
                }
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so onLoadImageComplete receives finished loads.
        ImageAsyncLoader.registerListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending timeout before the broadcast receiver and the DCN and HTTP listeners
        // registered in onCreate are released.
        mWaitTimeNoticeThread.stop();
        unregisterReceiver(camtalkSetSucess);
        ProcessGetMessageResults.getInstance().unRegisterListener("DCN", this);
        HttpCallbackManager.getInstance().unReisterUIListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bottom_freeppcall:
                mContactManager.freeppDial(number);
                break;
                
            case R.id.btn_bottom_freeppmms:
                mContactManager.freeppMsg(number);
                break;
                
            // Device settings: with no CGI password saved under the raw number, the login screen
            // opens; otherwise the cookie is cleared, a login is sent and its result arrives in
            // onResponse.
            case R.id.camtalk_setting:
                final CamtalkSaveLoginPassword password = CamtalkSaveLoginPassword.getInstance();
                String cgi = password.getString(number, null);
                if (TextUtils.isEmpty(cgi)) {
                    jumpCgiLoginActivity();
                } else {
                    showLoginProgresDialog();
                    mCamtalkCgiUtil.setCookie(null);
                    mCamtalkCgiUtil.login(cgi);
                }
                break;

            // Care settings: the hash saved under e164Number is sent in a DCN message; without
            // one, the password screen opens with ACTION_CARE_SETTING and no dialog is shown.
            case R.id.camtalk_caresetting:
                String caHashStr = CamtalkSaveLoginPassword.getInstance().getString(e164Number, null);
                if (TextUtils.isEmpty(caHashStr)) {
                    Intent intent = new Intent(CamtalkDevicesDetailActivity.this,CamtalkInputPasswordActivity.class);
                    intent.setAction(CamtalkInputPasswordActivity.ACTION_CARE_SETTING);
                    intent.putExtra("number", e164Number);
                    startActivity(intent);
                    return;
                } else {
                    showLoginProgresDialog();
                    DCN dcn = new DCN();
                    dcn.password=caHashStr;
                    // The returned id lets callBackUIListener match the send result; the timeout
                    // starts only when that result is 0.
                    mRequestId=Freepp.http_kit.sendMessage(e164Number, dcn);
                }
                break;
            case R.id.btn_bottom_add_contact:
                Contact queryContact=mContactManager.queryContactByNumber(number);
                // Opens the system insert screen only when no contact has this number and the
                // number is not empty.
                if (queryContact == null && !"".equals(number)) {
                    SystemIntent.addOrInsertContact(this, number);
                }
                break;
        }
    }
    
    /**
     * Opens the CGI password screen with the device's IP, number, setting URL, name and maker;
     * used both when no password is saved and after a 401 login reply.
     */
    private void jumpCgiLoginActivity() {
        Intent intent = new Intent(CamtalkDevicesDetailActivity.this,CamtalkInputPasswordActivity.class);
        intent.setAction(CamtalkInputPasswordActivity.ACTION_CGI_SETTING);
        intent.putExtra("ip", ip);
        intent.putExtra("number", number);
        intent.putExtra("url",settingUrl);
        intent.putExtra("name",name);
        intent.putExtra("facture",facture);
        startActivity(intent);
    }
   
    /**
     * One non-cancelable dialog serves both the CGI login and the care-setting request; processMsg
     * takes its being shown to mean a DCN request is still pending.
     */
    private void showLoginProgresDialog() {
        if (mLoginDialog == null) {
            mLoginDialog = new ProgressDialog(this);
            mLoginDialog.setMessage(getString(R.string.STR_LOGIN_SIGN_IN_WAIT));
            mLoginDialog.setCancelable(false);
            mLoginDialog.setCanceledOnTouchOutside(false);
        }
        mLoginDialog.show();
    }

    private void dismissLoginProgresDialog() {
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
        }
    }

    /**
     * A transport exception or non-200 HTTP status shows the no-network toast; otherwise the
     * body's JSON "code" field decides the outcome, and any parse failure shows the login-failed
     * toast.
     */
    @Override
    public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
        if(isFinishing()){
            Print.w(TAG, "this activity was finish, so onResponse return;");
            return;
        }
        dismissLoginProgresDialog();
        if (response.exception != null || 200 != response.httpResponseCode) {
            Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK,Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jo = new JSONObject(response.content);
            int code = jo.getInt("code");
            // Code 0 carries the session cookie, which is stored on the CGI client and passed with
            // the saved password to the settings screen.
            if (code == 0) {
                String cook = jo.getString("cookie");
                mCamtalkCgiUtil.setCookie(cook);
                jumpCamtalkMainSetting(ip, cook,
                        CamtalkSaveLoginPassword.getInstance().getString(number, ""), settingUrl,
                        facture);
            } else if (401 == code) {
                // Code 401 drops the saved password, so later taps on settings also go to the
                // login screen instead of retrying it.
                CamtalkSaveLoginPassword.getInstance().remove(number);
                jumpCgiLoginActivity();
            } else {
                Toast.makeText(this, R.string.STR_LOGIN_FAILED,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.STR_LOGIN_FAILED,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Passes the given ip, cookie, password, URL and maker, plus the raw number field, to the
     * device settings screen.
     */
    private void jumpCamtalkMainSetting(String ip, String cook, String pwd, String url,
            String facture) {
        Intent intent = new Intent(CamtalkDevicesDetailActivity.this,
                CamTalkDeviceSettingActivity.class);
        intent.putExtra("number", number);
        intent.putExtra("ip", ip);
        intent.putExtra("cookie", cook);
        intent.putExtra("pawd", pwd);
        intent.putExtra("url", url);
        intent.putExtra("facture", facture);
        startActivity(intent);
    }
    
    /**
     * Acts only while the dialog is showing and only on a DCN "ackget" whose sender equals
     * e164Number; other DCN messages are ignored.
     */
    @Override
    public void processMsg(final String _command, final PushMessage message) {
        if (message == null) {
            Print.i(TAG, "onReceivedMLG : msg is null");
            return;
        }
        if (isFinishing()) {
            Print.d(TAG, "IsFinish bug recive handleMessage");
            return;
        }
        if(mLoginDialog!=null&&mLoginDialog.isShowing() ){
            if ("DCN".equals(_command)) {
                DCN dcn = (DCN) message;
                if (e164Number.equals(dcn.srcm) && "ackget".equals(dcn.cmd)) {
                    dismissLoginProgresDialog();
                    mWaitTimeNoticeThread.stop();
                    // Error "0" opens care settings with the saved password, the sender and its
                    // data; "300003" also drops the saved password so the next tap asks again; any
                    // other error shows a retry toast with the code.
                    if ("0".equals(dcn.error)) {
                        Intent intent = new Intent(CamtalkDevicesDetailActivity.this,
                                CamtalkCareSettingActivity.class);
                        intent.putExtra("password", CamtalkSaveLoginPassword
                                .getInstance().getString(e164Number, ""));
                        intent.putExtra("number", dcn.srcm);
                        intent.putExtra("data", dcn.data);
                        startActivity(intent);
                    } else if ("300003".equals(dcn.error)) {
                        CamtalkSaveLoginPassword.getInstance().remove(e164Number);
                        Toast.makeText(
                                CamtalkDevicesDetailActivity.this,
                                getString(R.string.STR_WRONG_PASSWORD)
                                +"("+300003+")", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                CamtalkDevicesDetailActivity.this,
                                getString(R.string.STR_PASSWORD_WRONG_PLEASE_AGAIN)
                                        + "(" + dcn.error+ ")",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }else{
            // Reached when the dialog is gone, for example after the 20-second timeout dismissed
            // it.
            Print.i(TAG, "Recive camtalk message"+"\uFF0C but was timeout\uFF01");
        }
    }

    @Override
    public void processMsgs(String type, List<PushMessage> msgs) {
    }

    /**
     * Reacts only to the request stored in mRequestId: code 0 starts the wait for the DCN reply,
     * -9999 shows the DCN failure dialog and any other code an unknown-error toast, the last two
     * closing the progress dialog.
     */
    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
        if (!isFinishing()&&reqResponse.getRequestId().equals(mRequestId)) {
            switch (reqResponse.getResultCode()) {
                case -9999:
                    dismissLoginProgresDialog();
                    CamtalkDcnUtil.showDcnRequestFailDialog(this);
                    break;
                case 0:
                    mWaitTimeNoticeThread.start();
                    break;
                default:
                    dismissLoginProgresDialog();
                    Toast.makeText(CamtalkDevicesDetailActivity.this, getString(R.string.ERROR_CODE_UNKNOWN),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Any finished image load refreshes the whole header, not only loads made for mHeadImg.
     */
    @Override
    public void onLoadImageComplete(ImageResult result) {
        if(!isFinishing()){
            resetHeadImgName();
        }
    }

    /**
     * Holds the activity weakly so a queued message from the contact manager does not keep it
     * reachable, and drops messages once the activity is gone or finishing.
     */
    private static class UiHandler extends Handler {
        WeakReference<CamtalkDevicesDetailActivity> mContext;

        public UiHandler(CamtalkDevicesDetailActivity context) {
            mContext = new WeakReference<CamtalkDevicesDetailActivity>(context);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (mContext == null) {
                return;
            }
            final CamtalkDevicesDetailActivity activity = mContext.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 9010000:
                    activity.resetHeadImgName();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
