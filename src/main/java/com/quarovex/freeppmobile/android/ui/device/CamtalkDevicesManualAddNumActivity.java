/*
 * Lets the user type a Camtalk ID and adds it to the local Camtalk store after the server confirms
 * it. A button click first checks CamtalkDb and shows the "already exists" dialog on a hit;
 * otherwise it sends a user-profile request and shows a blocking progress dialog. The answer comes
 * back asynchronously through callBackUIListener, which is registered in onCreate and unregistered
 * in onDestroy. A type-20205 response is handed to getUserProfileCallBack, which parses the first
 * profile into fields, and goNext then stores or rejects the number from device_type.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.UiControlBtnByEditTextEnable;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Desc Camtalk中输入Camtalk ID 添加图形界面
 */
public class CamtalkDevicesManualAddNumActivity extends Activity implements
		HttpUICallbackListener {
	/**
	 * Prepended to the raw input to form both the local lookup key and the requested number, so
	 * typing 123 queries "+89123".
	 */
	private String e164Prefix = "+89";
	private EditText freeppid;// Camtalk ID的输入框
	private Button btn_next;

	private static String TAG = CamtalkDevicesManualAddNumActivity.class.getSimpleName();
	/**
	 * Flags for showNumberCheckAlertDialog; any value other than NotCamtalkNum selects the
	 * "already exists" text.
	 */
	private static final String NotCamtalkNum = "0";
	private static final String AlreadyInCamtalkDB = "1";
	private ProgressDialog mHttpDialog;
	private ProgressDialog mResponseDialog;
	/**
	 * Filled from the first object of the profile response; goNext reads device_type and mobile
	 * from here.
	 */
	private String freepp;
	private String mobile;
	private String nickname;
	private String avatar_version;
	private String profile_version;
	private String file_server;
	private String file_server_port;
	private String device_type;
	private String capability;
	private String e164Number;

	private Contact contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.camtalk_devices_manualadd_num_activity);

		// Without this registration callBackUIListener never receives the profile answer; it must
		// stay paired with the unregister in onDestroy.
		HttpCallbackManager.getInstance().registUIListener(this);

		btn_next = (Button) this.findViewById(R.id.btn_next);
		freeppid = (EditText) this.findViewById(R.id.editText1);

		btn_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile request takes a set, here holding the single prefixed number.
				HashSet<String> e164Numbers = new HashSet<String>();
				e164Numbers.add(e164Prefix + freeppid.getText()); //查询Camtalk ID
				
				// Checking the local store first means a number already saved never triggers a
				// network request.
				if (CamtalkDb.getInstance().findCamtalkContact(e164Prefix + freeppid.getText())) {
					showNumberCheckAlertDialog(AlreadyInCamtalkDB);
				}else {
                    // Asynchronous: the result arrives later via callBackUIListener, not as a
                    // return value.
                    CamtalkDeviceSquareNeoActivity.camtalkHttpKit.getUserProfile(e164Numbers);
                    // The dialog cannot be cancelled, so it stays up until a type-20205 response
                    // dismisses it.
                    showHttpProgresDialog();
				}
				

			}
		});
		
		//控制按钮是否可用
		UiControlBtnByEditTextEnable UiControl = new UiControlBtnByEditTextEnable();
		UiControl.control(freeppid, findViewById(R.id.btn_next));

	}

	@Override
	protected void onDestroy() {
		// Unregistered before super so no response reaches an activity being torn down.
		HttpCallbackManager.getInstance().unReisterUIListener(this);
		
		super.onDestroy();

	}

	/**
	 * 对查询回来的结果进行显示
	 */
	private void goNext() {
		// Only the exact string "1" is accepted; any other value, including null, is reported as
		// not a Camtalk number.
		if ("1".equals(device_type)) {
			// The returned mobile is used for both arguments; a false result is shown as "already
			// in the store".
			boolean result = CamtalkDb.getInstance().addCamtalkContact(
					mobile, mobile);
			if (result == false) {
				showNumberCheckAlertDialog(AlreadyInCamtalkDB);// Camtalk自己的电话号码已经存在于Camtalk数据库中
			} else {

				Toast.makeText(getApplicationContext(),getResources().getString(R.string.CAMTALK_STR_DEVICE_ADD_EQUIPMENT_SUCCESS),Toast.LENGTH_SHORT).show();
			}

			// The screen closes whether or not the add succeeded.
			this.finish();

		} else {

			this.showNumberCheckAlertDialog(NotCamtalkNum);// 不是Camtalk的电话号码
			freeppid.setText("");
		}

	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		if (reqResponse != null) {
			// Only type 20205 is handled; any other type is ignored and leaves the progress dialog
			// showing.
			switch (reqResponse.getType()) {
			case 20205:
				dismissHttpProgresDialog();

				getUserProfileCallBack(reqResponse);
				break;

			}
		}
	}

	/**
	 * 根据Http的返回结果进行处理
	 * 
	 * @param reqResponse
	 */
	private void getUserProfileCallBack(ReqResponse reqResponse) {
		// A result code not listed here does nothing beyond the dialog dismissal already done by
		// the caller.
		switch (reqResponse.getResultCode()) {
		/** 成功即执行成功请求 **/
		case 0:
			Map<String, String> resultMap = reqResponse.getHttpValue();
			try {
        		// An empty array or a missing field makes a getter throw JSONException, which is
        		// treated like a non-Camtalk number.
        		JSONArray jo = new JSONArray(resultMap.get("result"));  //get the items of JSONArray
        		freepp = jo.getJSONObject(0).getString("freepp");
        		mobile = jo.getJSONObject(0).getString("mobile");
        		nickname = jo.getJSONObject(0).getString("nickname");
        		avatar_version = jo.getJSONObject(0).getString("avatar_version");
        	    profile_version = jo.getJSONObject(0).getString("profile_version");
        	    file_server = jo.getJSONObject(0).getString("file_server");
        	    file_server_port = jo.getJSONObject(0).getString("file_server_port");
        	    device_type = jo.getJSONObject(0).getString("device_type");
        	    capability = jo.getJSONObject(0).getString("capability");
        	    
			// Reached only after every field parsed, so goNext never sees a half-filled profile.
			goNext();
        	
			} catch (JSONException e1) {
				e1.printStackTrace();
				Print.d(TAG, "get_user_profile.php: result format error");
				showNumberCheckAlertDialog(NotCamtalkNum);
				freeppid.setText("");

			}

			break;
		/** 参数错误 **/
		case 1007:
			Toast.makeText(getApplicationContext(),
					"get_user_profile.php: parameter error", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "get_user_profile.php: parameter error");

			break;
		/** CS session 无效 **/
		case 1011:
			Toast.makeText(getApplicationContext(),
					"get_user_profile.php: invalid CS session",
					Toast.LENGTH_SHORT).show();
			Print.d(TAG, "get_user_profile.php: invalid CS session");
			break;
		/** 被禁用号码 **/
		case 1019:
			// A banned number gets a dismissible dialog, and the input is cleared for a new entry.
			Print.d(TAG, "get_user_profile.php: banned user");
			this.showResponseDialog(getString(R.string.CAMTALK_STR_NUMBER_HAS_BEEN_DISABILE));
			freeppid.setText("");
			break;
		/** HTTP 服务器错误 **/
		case 9999:
			Toast.makeText(getApplicationContext(),
					"get_user_profile.php: system error", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "get_user_profile.php: system error");
			break;
		}
	}

	/** 是否为Camtalk手机的电话号码 **/
	private void showNumberCheckAlertDialog(String NumberCheckFlag) {
		// A new non-cancelable dialog is built on every call; the OK button's empty listener still
		// closes it, since builder buttons dismiss the dialog by default.
		AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(this);

		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		final TextView tv = new TextView(this);
		if (NumberCheckFlag.equals(NotCamtalkNum)) {// 不是Camtalk电话号码
			tv.setText(R.string.CAMTALK_STR_NUMBER_NOT_CAMTALK);
		} else {
			tv.setText(R.string.CAMTALK_STR_NUMBER_ALEADY_EXIST_CAMTALKDB);
		}

		tv.setTextSize(20);
		layout.addView(tv, pm);
		layout.setGravity(Gravity.CENTER);
		altDlgBldr.setView(layout);
		altDlgBldr.setCancelable(false);
		altDlgBldr.setPositiveButton(R.string.CAMTALK_STR_VALIDATE_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
		});

		altDlgBldr.show();
	}
	
	/**
	 * 显示请求的提示框
	 * 
	 * @param response
	 */
	private void showResponseDialog(String response) {
		// Created once and reused; only the message changes between calls.
		if (null == mResponseDialog) {
			mResponseDialog = new ProgressDialog(this);
			mResponseDialog.setCancelable(true);
			mResponseDialog.setCanceledOnTouchOutside(true);
			mResponseDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.CAMTALK_STR_VALIDATE_OK), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mResponseDialog.dismiss();
				}
			});
		}

		mResponseDialog.setMessage(response);
		mResponseDialog.show();
	}

	/**
	 * 查询输入的号码对应的联系人是否在手机本地联系人中
	 * @param num
	 * @return
	 */
	private boolean findContact(String num) {

		// Besides the boolean, the match found (or null) is kept in the contact field.
		contact = ContactManagerImpl.getInstance().queryContactByNumber(num);
		if (contact != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 查询Camtalk的显示框
	 */
	private void showHttpProgresDialog() {

		// Created lazily once; not cancelable by back or outside touch, so only
		// dismissHttpProgresDialog closes it.
		if (null == mHttpDialog) {
			mHttpDialog = new ProgressDialog(this);
			mHttpDialog.setMessage(getString(R.string.CAMTALK_STR_SETTING));
			mHttpDialog.setCancelable(false);
			mHttpDialog.setCanceledOnTouchOutside(false);
		}

		mHttpDialog.show();
	}

	/**
	 * 关闭查询的显示框
	 */
	private void dismissHttpProgresDialog() {
		// The null guard covers a response arriving before this dialog was ever created.
		if (null != mHttpDialog) {
			mHttpDialog.dismiss();
		}
	}

}
