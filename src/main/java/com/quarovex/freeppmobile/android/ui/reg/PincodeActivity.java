/*
 * Verifies an account's phone number with a four-digit pin and then opens password setup. The user
 * can ask the server to resend the pin by SMS, voice or email, type it in, or have it read from an
 * incoming SMS. Requests go out through Freepp.http_kit. Replies come back through
 * callBackUIListener, which routes type 10024 to getPincodeRes and type 10025 to validateRes.
 * Intent extras pick which channels and hints are shown; the country code and number come from
 * config. A successful check returns a challenge that is forwarded to the password-set screen.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.widget.SearchEditText;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextWatcher is used only to enable the verify button for non-empty input. HttpUICallbackListener
 * receives the server replies.
 */
public class PincodeActivity extends Activity implements View.OnClickListener, TextWatcher,
	HttpUICallbackListener {

    public static final String TAG = PincodeActivity.class.getSimpleName();

    public static final int PINCODE_SMS_TIMEOUT = 10;

    public static final int PINCODE_VIOCE_TIMEOUT = 180;

    /**
     * The platform broadcast action for an incoming SMS, used by registerSmsReceiver.
     */
    public static final String ACTION_TELEPHONY_SMS = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Intent extra keys read in initData. The type is a delivery channel and the mode is the set
     * of channels offered.
     */
    public static final String KEY_SEND_TYPE = "key.pincode.status";
    public static final String KEY_SEND_MODE = "key.pincode.mode";

    public static final String KEY_EMAIL = "key.email";

    /**
     * Send types are 1 for SMS, 2 for voice and 3 for email (SEND_TYPE_EMAIL below). Mode 3 offers
     * SMS and voice, and mode 7 adds email.
     */
    public static final String SEND_TYPE_SMS = "1";
    public static final String SEND_TYPE_VOICE = "2";
    public static final String SEND_MODE_SMS_VOICE = "3";
    public static final String SEND_MODE_SMS_VOICE_EMAIL = "7";

    public static final String SEND_FAILED = "0";

    public static final int UI_MSG_TYPE_SMS = 100;

    public static final int UI_MSG_TYPE_VOICE = 101;

    /**
     * Mode 0 means no delivery channel is available, and bindUiData then disables every resend
     * button.
     */
    public static final String SEND_MODE_NO = "0";

    public static final String SEND_TYPE_EMAIL = "3";

    /**
     * Holds only the most recently shown progress dialog, because each showProDlg call replaces
     * it.
     */
    private ProgressDialog mProDlg;

    private ProgressDialog mPincodeWaitDlg;

    private TextView mTxtErrorTips;
    private TextView mTxtRetrieve;
    private TextView m_sendTexttips;

    private SearchEditText mEditorPincode;

    private String mSendType;

    private String mPinMode;

    private String mEmail;

    private ImageButton mBtnSms;

    private ImageButton mBtnVoice;

    private TextView mTxtSms;

    private TextView mTxtVoice;

    private Button mBtnValidate;

    private String mCCode;

    private String mRawNum;

    private ImageButton mBtnEmail;

    private TextView mTxtEmail;

    private BroadcastReceiver mSmsReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pincode);
	// Registered before any request is sent so that replies reach callBackUIListener. It is
	// removed again in onDestroy.
	HttpCallbackManager.getInstance().registUIListener(this);

	// The receiver lives from onCreate to onDestroy, so an SMS is still handled while the activity
	// is paused.
	registerSmsReceiver();
	initViews();
	initData();
    }

    private class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    if (ACTION_TELEPHONY_SMS.equals(intent.getAction())) {
		// On a multi-SIM device with the wait dialog showing, the SMS only closes that dialog and
		// is not parsed.
		if (mPincodeWaitDlg != null && mPincodeWaitDlg.isShowing()
			&& DeviceUtil.isMultiSimCardDevice()) {
		    mPincodeWaitDlg.dismiss();
		    return;
		}
		parseSmsMessage(intent);
	    }
	}

	public void parseSmsMessage(Intent data) {

	    if (data != null) {
		Bundle bundle = data.getExtras();
		if (bundle != null) {
		    // The "pdus" extra holds one raw PDU per message part.
		    Object[] pdus = (Object[]) bundle.get("pdus");
		    SmsMessage[] message = new SmsMessage[pdus.length];
		    for (int i = 0; i < pdus.length; i++) {
			try {
			    message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

			    String messageBody = message[i].getMessageBody();
			    // Only a part containing "FreePP" is considered. The first such part ends the loop
			    // whether or not a pin was found.
			    boolean isFreePPMessage = messageBody.contains("FreePP");
			    if (isFreePPMessage) {

				String pincode = parsePincode(messageBody);
				// The pin is auto-filled and sent for checking without checkInput, after any open
				// dialogs are closed.
				if (!TextUtils.isEmpty(pincode)) {
				    hidePincodeWaitDlg();
				    hideProDlg();
				    mEditorPincode.setText(pincode);
				    showProDlg(R.string.STR_VALIDATE_CHECKING);
				    validate();
				}

				return;
			    }
			} catch (OutOfMemoryError e) {

			    Print.e(TAG, "--Parse pincode SMS error!--");
			    Freepp.http_kit.uploadDebugInfo("OutOfMemory error when parsing pincode SMS.");
			    return;
			}

		    }
		}
	    }
	}

	/**
	 * Keeps the last match, so "FreePP code:1234 ref:5678" yields "5678". With no boundary after
	 * the digits, ":12345" yields "1234". No match returns an empty string.
	 */
	public String parsePincode(String smsMessage) {
	    String pincode = "";
	    String re = ":(\\d{4})";
	    Pattern p = Pattern.compile(re);
	    Matcher m = p.matcher(smsMessage);

	    while (m.find()) {
		pincode = m.group(1);
	    }
	    return pincode;
	}

    }

    @Override
    protected void onResume() {
	super.onResume();
	AnalyticsUtil.onResume(this);
	// Runs on every resume and needs mPinMode, which initData reads from the intent.
	bindUiData();
    }

    @Override
    protected void onPause() {

	super.onPause();
	AnalyticsUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {

	unregisterReceiver(mSmsReceiver);
	HttpCallbackManager.getInstance().unReisterUIListener(this);
	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
	// Back never leaves directly. The dialog's confirm opens the password input page, and cancel
	// keeps the user here.
	String title = getString(R.string.graffiti_dialog_title);
	String msg = getString(R.string.STR_VERIFY_HAS_NOT_BEEN_COMPLETED_ARE_YOU_SURE_QUIT);
	showCheckDlg(title, msg);
    }

    @Override
    protected void finalize() throws Throwable {
	Print.w(TAG, "---AuthActivity finalize---");
	super.finalize();
    }

    private void initViews() {
	mTxtErrorTips = (TextView) findViewById(R.id.txt_errortips);
	mTxtRetrieve = (TextView) findViewById(R.id.txt_retrieve_tips);
	m_sendTexttips = (TextView) findViewById(R.id.txt_sendtext);
	mEditorPincode = (SearchEditText) findViewById(R.id.editor_pincode);
	mBtnValidate = (Button) findViewById(R.id.btn_verify);

	mBtnSms = (ImageButton) findViewById(R.id.btn_sms);
	mBtnVoice = (ImageButton) findViewById(R.id.btn_voice);
	mBtnEmail = (ImageButton) findViewById(R.id.btn_email);

	mTxtSms = (TextView) findViewById(R.id.txt_sms);
	mTxtEmail = (TextView) findViewById(R.id.txt_email);
	mTxtVoice = (TextView) findViewById(R.id.txt_voice);

	mBtnValidate.setOnClickListener(this);
	mBtnSms.setOnClickListener(this);
	mBtnVoice.setOnClickListener(this);
	mBtnEmail.setOnClickListener(this);

	// Clearing the field after the watcher is attached makes afterTextChanged run, so the verify
	// button starts disabled.
	mEditorPincode.requestFocus();
	mEditorPincode.addTextChangedListener(this);
	mEditorPincode.setOnKeyListener(new View.OnKeyListener() {

	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		// Enter is consumed on both key-down and key-up so the field never receives it. The
		// keyboard is hidden on key-up only.
		case KeyEvent.KEYCODE_ENTER:
		    result = true;
		    if (event.getAction() == KeyEvent.ACTION_UP) {
			DeviceUtil.hideSoftInput(v.getWindowToken());
		    }
		    break;
		}

		return result;
	    }
	});
	mEditorPincode.setText("");

    }

    public void initData() {
	Intent intent = getIntent();
	mPinMode = intent.getStringExtra(KEY_SEND_MODE);
	mSendType = intent.getStringExtra(KEY_SEND_TYPE);
	mEmail = intent.getStringExtra(KEY_EMAIL);

	// Both values default to empty when no account has been saved.
	mCCode = Freepp.getConfig().getString("key.cur.account.ccode", "");
	mRawNum = Freepp.getConfig().getString("key.cur.account.mobile", "");
    }

    /**
     * binding UI data
     */
    public void bindUiData() {
	// For example, ccode "1" and number "5551234" give the sent-to text followed by "+15551234".
	if (mPinMode.equals(SEND_MODE_NO)) {
	    mTxtRetrieve.setText(getString(R.string.STR_PINCDE_MODE_NOT_AVAILABLE));
	    m_sendTexttips.setText(new StringBuilder(
		    getString(R.string.STR_VERIFY__MESSAGE_HAS_BEEN_SENT_TO)).append("+")
		    .append(mCCode).append(mRawNum).toString());

	    mBtnSms.setEnabled(false);
	    mBtnVoice.setEnabled(false);
	    mBtnEmail.setEnabled(false);

	    mTxtSms.setVisibility(View.GONE);
	    mTxtVoice.setVisibility(View.GONE);
	    mTxtEmail.setVisibility(View.GONE);

	} else if (mPinMode.equals(SEND_MODE_SMS_VOICE)) {

	    setPromptmessage(mSendType);
	    m_sendTexttips.setText(getString(R.string.STR_VOICE_TIPS));

	    mBtnEmail.setVisibility(View.GONE);
	    mTxtEmail.setVisibility(View.GONE);
	    mTxtSms.setVisibility(View.VISIBLE);
	    mTxtVoice.setVisibility(View.VISIBLE);
	} else if (mPinMode.equals(SEND_MODE_SMS_VOICE_EMAIL)) {

	    setPromptmessage(mSendType);

	    // The sent-to text is replaced only when an email address was passed.
	    if (!TextUtils.isEmpty(mEmail)) {
		String text = new StringBuilder(getString(
			R.string.STR_VERIFY__MESSAGE_HAS_BEEN_SENT_TO))
			.append(mEmail).toString();
		m_sendTexttips.setText(text);
	    }
	    mTxtEmail.setVisibility(View.VISIBLE);
	    mTxtSms.setVisibility(View.VISIBLE);
	    mTxtVoice.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Matching uses the last character of sendType, so the intent's type and the server's
     * pinstatus are handled alike. Endings 1, 2, 3 and 0 pick the SMS, voice, email and failure
     * hints. Empty or null shows "not available", and any other ending leaves the hint unchanged.
     */
    private void setPromptmessage(String sendType) {
	if (!TextUtils.isEmpty(sendType)) {
	    if (sendType.endsWith(SEND_TYPE_SMS)) {
		mTxtRetrieve.setText(new StringBuilder(
			getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CODE_CHOOSE_FIRST))
			.append(getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CHOOSE_SMS))
			.append(getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CODE_CHOOSE_LAST))
			.toString());
	    } else if (sendType.endsWith(SEND_TYPE_VOICE)) {
		mTxtRetrieve.setText(new StringBuilder(
			getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CODE_CHOOSE_FIRST))
			.append(getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CHOOSE_VOICE_MESSAGE))
			.append(getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CODE_CHOOSE_LAST))
			.toString());
	    } else if (sendType.endsWith(SEND_TYPE_EMAIL)) {
		mTxtRetrieve.setText(new StringBuilder(
			getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CODE_CHOOSE_FIRST))
			.append(getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CHOOSE_MAIL))
			.append(getString(R.string.STR_IF_NOT_RECEIVED_VERIFICATION_CODE_CHOOSE_LAST))
			.toString());
	    } else if (sendType.endsWith(SEND_FAILED)) {
		mTxtRetrieve.setText(getString(R.string.STR_FAILED_VERRIFICATION_CODE));
	    }

	} else {
	    mTxtRetrieve.setText(getString(R.string.STR_PINCDE_MODE_NOT_AVAILABLE));

	}

    }

    @Override
    public void onClick(View v) {
	// Only the SMS, voice and email buttons set a type. The verify branch validates instead, and
	// an empty type sends no resend request.
	String sendType = "";
	switch (v.getId()) {
	case R.id.btn_sms:
	    sendType = SEND_TYPE_SMS;
	    break;
	case R.id.btn_voice:
	    sendType = SEND_TYPE_VOICE;
	    break;
	case R.id.btn_verify:
	    AnalyticsUtil.onEvent(this, "UI_PASSWORDRESET_VALIDATEPINCODE");
	    if (checkInput()) {
		DeviceUtil.hideSoftInput(v.getWindowToken());
		showProDlg(R.string.STR_VALIDATE_CHECKING);
		validate();
	    }
	    break;
	case R.id.btn_email:
	    sendType = SEND_TYPE_EMAIL;
	    break;
	default:
	    break;
	}
	if (!TextUtils.isEmpty(sendType)) {
	    // The dialog stays up until getPincodeSucc or httpFailed closes it.
	    showProDlg(getString(R.string.STR_PINGCODE_WAIT));
	    getPincode(sendType);
	    AnalyticsUtil.onEvent(this, "UI_PASSWORDRESET_RESEND", sendType);
	}
    }

    public void getPincode(String sendType) {
	// Both requests convert the stored number and country code to E.164 first.
	String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);
	Print.i(TAG, "---getPincode():e164:" + e164 + ",sendType:" + sendType);
	Freepp.http_kit.get_pincode(e164, sendType);
    }

    public void getPincodeRes(ReqResponse res) {
	if (res != null) {
	    int result = res.getResultCode();
	    // Result 0 is success and any other code goes to httpFailed. A null reply is ignored, and
	    // the dialog stays open.
	    if (result == 0) {
		getPincodeSucc(res);
	    } else {
		httpFailed(result);
	    }
	}
    }

    public void getPincodeSucc(ReqResponse res) {
	String status = (String) res.getHttpValue().get("pinstatus");
	// Status "0" means the pin was not sent. Statuses "1", "2" and "3" update the sent-to text for
	// SMS, voice and email, and setPromptmessage then sets the retrieve hint from the same status.
	if (status.equals("0")) {
	    hideProDlg();
	    prompt(getString(R.string.STR_FAILED_VERRIFICATION_CODE),
		    R.color.trgb_ffff0000);
	} else {
	    if (status.equals("1")) {
		m_sendTexttips.setText(new StringBuilder(
			getString(R.string.STR_VERIFY__MESSAGE_HAS_BEEN_SENT_TO)).append("+")
			.append(mCCode).append(mRawNum).toString());
	    } else if (status.equals("2")) {
		m_sendTexttips.setText(getString(R.string.STR_VOICE_TIPS));
	    } else if (status.equals("3")) {
		String email = (String) res.getHttpValue().get("email");
		String text = new StringBuilder(getString(
			R.string.STR_VERIFY__MESSAGE_HAS_BEEN_SENT_TO)).append(email)
			.toString();
		m_sendTexttips.setText(text);
	    }
	    hideProDlg();

	    setPromptmessage(status);
	}
    }

    public void validate() {

	// The trimmed field text is sent. checkInput trims the same way before allowing this call.
	String pincode = mEditorPincode.getText().toString().trim();
	String e164 = E164Util.getInstance().convertToE164NoUserCache(mRawNum, mCCode);
	Print.i(TAG, "---validate(),e164:" + e164);
	Freepp.http_kit.validate_pincode(e164, pincode);
    }

    public void validateRes(ReqResponse res) {
	if (res != null) {
	    int result = res.getResultCode();
	    if (result == 0) {
		validateSucc(res);
	    } else {
		httpFailed(result);
	    }
	}
    }

    public void validateSucc(ReqResponse res) {
	String chan = (String) res.getHttpValue().get("challenge");

	// With an empty challenge a log line is written and the progress dialog is closed.
	if (TextUtils.isEmpty(chan)) {
	    Print.e(TAG, "---challenge:" + chan);
	    hideProDlg();
	} else {
	    hideProDlg();
	    // The challenge goes to PwdSetActivity with this action. Finishing keeps back on that page
	    // from returning here.
	    openPwdSetPage("action.pwd.reset.old.acc", chan);
	    finish();
	}
    }

    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
	if (reqResponse != null) {
	    switch (reqResponse.getType()) {
	    // 10024 is the pin-request reply and 10025 is the validation reply. Other types are
	    // ignored.
	    case 10024:
		getPincodeRes(reqResponse);
		break;
	    case 10025:
		validateRes(reqResponse);
		break;
	    }
	}
    }

    /**
     * Maps the result code to a message and appends the code, so 1015 shows the invalid-code text
     * followed by "(1015)". For 1019 only the dialog is closed and no message is shown.
     */
    public void httpFailed(int result) {
	String msg = "";
	switch (result) {
	case 1005:
	    msg = getString(R.string.STR_VERRIFICATION_CODE_ERROR);
	    break;
	case 1015:
	    msg = getString(R.string.STR_VERRIFICATION_CODE_INVALID);
	    break;
	case 1000:
	    msg = getString(R.string.STR_SYSTEM_BUSY_TIP);
	    break;
	default:
	    msg = getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN);
	    break;
	}
	hideProDlg();
	if (result != 1019) {
	    msg = msg + "(" + result + ")";
	    prompt(msg, R.color.trgb_ffff0000);
	}
    }

    public boolean checkInput() {
	String msg = "";
	String pincode = mEditorPincode.getText().toString().trim();
	if (TextUtils.isEmpty(pincode)) {
	    msg = getString(R.string.STR_INPUTPINCODE_REGISTER);
	    mEditorPincode.requestFocus();
	} else {
	    // Fewer than four characters is rejected, but longer input passes. Focus moves to the
	    // field only when it is empty.
	    if (pincode.length() < 4) {
		msg = getString(R.string.STR_VERRIFICATION_CODE_FORMAT_INCORRECT_ENTER_4_DIGIT);
	    }
	}
	boolean result = true;
	if (!TextUtils.isEmpty(msg)) {
	    prompt(msg, R.color.trgb_ffff0000);
	    result = false;
	}
	return result;
    }

    public void openPwdSetPage(String aciton, String challenge) {
	Intent intent = new Intent(this, PwdSetActivity.class);
	intent.setAction(aciton);
	intent.putExtra("challenge", challenge);
	startActivity(intent);
    }

    public void openPwdInputPage() {
	Intent intent = new Intent(this, PwdInputActivity.class);
	startActivity(intent);
    }

    public void prompt(String msg, int color) {
	// A colour of 0 keeps the current text colour. Any other value is resolved as a colour
	// resource id.
	if (color != 0) {
	    mTxtErrorTips.setTextColor(getResources().getColor(color));
	}
	mTxtErrorTips.setText(msg);
    }

    public void hidePincodeWaitDlg() {
	if (mPincodeWaitDlg != null) {
	    mPincodeWaitDlg.dismiss();
	}
    }

    public void showProDlg(int strId) {
	mProDlg = new ProgressDialog(this);
	mProDlg.setMessage(getString(strId));
	mProDlg.setCancelable(false);
	mProDlg.setCanceledOnTouchOutside(false);
	mProDlg.show();
    }

    /**
     * Works like the resource-id overload but takes text that is already resolved.
     */
    public void showProDlg(String msg) {
	mProDlg = new ProgressDialog(this);
	mProDlg.setMessage(msg);
	mProDlg.setCancelable(false);
	mProDlg.setCanceledOnTouchOutside(false);
	mProDlg.show();
    }

    public void hideProDlg() {
	if (mProDlg != null) {
	    mProDlg.dismiss();
	}
    }

    public void registerSmsReceiver() {
	mSmsReceiver = new SMSReceiver();
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction(ACTION_TELEPHONY_SMS);
	registerReceiver(mSmsReceiver, intentFilter);
    }

    @Override
    public void afterTextChanged(Editable input) {
	// Any non-empty text enables the button, even spaces only, which checkInput later treats as
	// empty after trimming.
	if (TextUtils.isEmpty(input.toString())) {
	    mBtnValidate.setEnabled(false);
	} else {
	    mBtnValidate.setEnabled(true);
	}
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private void showCheckDlg(String title, String msg) {
	AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
		.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			openPwdInputPage();
			finish();
		    }
		}).setNegativeButton(R.string.STR_VALIDATE_CANCEL, null).create();
	dlg.show();
    }
}
