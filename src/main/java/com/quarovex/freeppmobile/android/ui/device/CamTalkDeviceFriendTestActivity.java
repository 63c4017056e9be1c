/*
 * A test screen that sends four friend-list requests through the static camtalkHttpKit held by
 * CamtalkDeviceSquareActivity, and relies on that kit being set up before any button is pressed.
 * Replies come back asynchronously through HttpCallbackManager, which this activity registers with
 * in onCreate and leaves in onDestroy. callBackUIListener routes each ReqResponse by type to a
 * handler. Each handler switches on the result code, toasts and logs failures, and on success
 * parses the "result" JSON array and shows the fields in one reused dialog. Paging state (page,
 * numAllFriends, gotAllFriends) lives in fields, so each press of the get-friends button fetches
 * the page after the last full one.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamTalkDeviceFriendTestActivity extends Activity implements
		HttpUICallbackListener, View.OnClickListener {
	public static final String TAG = CamTalkDeviceFriendTestActivity.class
			.getSimpleName();
	private Button btnGetUserProfile;
	private Button btnSetFriends;
	private Button btnDelFriends;
	private Button btnGetFriends;
	/**
	 * Running total of friends over every page received. It is never reset, so fetching the list
	 * again keeps adding to it.
	 */
	private int numAllFriends = 0;

	private String ip;
	private String settingUrl;
	/**
	 * Read from CamtalkCgiUtil's static cookie once, at create time.
	 */
	private String cookie;

	private String freepp;
	private String mobile;
	private String nickname;
	private String avatar_version;
	private String profile_version;
	private String file_server;
	private String file_server_port;
	private String device_type;
	private String capability;
	private String markname;
	/**
	 * Page index sent by the get-friends button. It starts at 0 and is advanced only by
	 * getFriendsCallBack, when a page comes back full.
	 */
	private int page = 0;
	
	/**
	 * True once a get-friends page returned fewer than 500 entries.
	 */
	boolean gotAllFriends = false;
	
	private String e164Number;
	private String facture;
	private String friendlyName;
	private String password;
	
	/**
	 * Created on first use by showResponseDialog and reused for every later message.
	 */
	private ProgressDialog mResponseDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_friend_test);
		// Needed before any request is sent, or callBackUIListener would never receive the
		// replies. Paired with the unregister call in onDestroy.
		HttpCallbackManager.getInstance().registUIListener(this);

		btnGetUserProfile = (Button) findViewById(R.id.btn_friend_get_user_profile);
		btnSetFriends = (Button) findViewById(R.id.btn_friend_set_friends);
		btnDelFriends = (Button) findViewById(R.id.btn_friend_del_friends);
		btnGetFriends = (Button) findViewById(R.id.btn_friend_get_friends);
		
		btnGetUserProfile.setOnClickListener(this);
		btnSetFriends.setOnClickListener(this);
		btnDelFriends.setOnClickListener(this);
		btnGetFriends.setOnClickListener(this);
		
		// Values come from the launching intent; getStringExtra gives null for any extra that was
		// not put.
		ip = getIntent().getStringExtra("ip");
		
		settingUrl = getIntent().getStringExtra("url");
		
		friendlyName = getIntent().getStringExtra("friendlyName");
		e164Number = getIntent().getStringExtra("number");
		facture = getIntent().getStringExtra("facture");
		password = getIntent().getStringExtra("pawd");
		cookie = CamtalkCgiUtil.getCookie();
		
	}

	protected void onDestroy() {
		HttpCallbackManager.getInstance().unReisterUIListener(this);

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_friend_get_user_profile:
			// A one-element set holding the number from the "number" extra, which is null if that
			// extra was absent.
			HashSet<String> e164Numbers = new HashSet<String>();
			e164Numbers.add(e164Number);
			CamtalkDeviceSquareActivity.camtalkHttpKit.getUserProfile(e164Numbers);
			break;
		case R.id.btn_friend_set_friends:
			// Builds a two-element array of objects, each holding friend_id and mark_name. The
			// dialog shows the exact payload before the request is sent.
			JSONArray ja = new JSONArray();
			JSONObject jo = new JSONObject();
			JSONObject jo2 = new JSONObject();
			try {
				jo.put("friend_id", 71007243);
				jo.put("mark_name", "7243");

				jo2.put("friend_id", 71007214);
				jo2.put("mark_name", "7214");

				ja.put(0, jo);
				ja.put(1, jo2);
				showResponseDialog(ja.toString());
				CamtalkDeviceSquareActivity.camtalkHttpKit.setFriends(ja.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "JSON error",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_friend_del_friends:
			// Comma-separated list of the same two IDs that the set-friends branch adds.
			String delFriends = "71007243,71007214";
			showResponseDialog(delFriends);
			CamtalkDeviceSquareActivity.camtalkHttpKit.delFriends(delFriends);
			break;
		case R.id.btn_friend_get_friends:
			// Sends the current page. The first press asks for page 0, and later presses ask for
			// the next page only after a full page was received.
			CamtalkDeviceSquareActivity.camtalkHttpKit.getFriends(page);
			break;
		default:
			break;
		}

	}

	@Override
	public void callBackUIListener(ReqResponse reqResponse) {
		// Null responses are ignored, and any type other than the four below falls to default
		// without any action.
		if (reqResponse != null) {
			// request types: get user profile, set friends, del friends, get friends
			switch (reqResponse.getType()) {
			case 20205:
				getUserProfileCallBack(reqResponse);
				break;
			case 20206:
				setFriendsCallBack(reqResponse);
				break;
			case 20207:
				delFriendsCallBack(reqResponse);
				break;
			case 20208:
				getFriendsCallBack(reqResponse);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * On code 0, only the first element of the result array is read, since one number was asked
	 * for. Each getString throws if its key is missing. The catch then shows a format-error toast,
	 * and fields assigned before the failing key keep their new values. Other codes toast and log
	 * the matching message, and unlisted codes do nothing.
	 */
	private void getUserProfileCallBack(ReqResponse res) {
		switch (res.getResultCode()) {
		case 0:
			Map<String, String> values = res.getHttpValue();
			try {
				JSONArray jo = new JSONArray(values.get("result"));

				freepp = jo.getJSONObject(0).getString("freepp");
				mobile = jo.getJSONObject(0).getString("mobile");
				nickname = jo.getJSONObject(0).getString("nickname");
				avatar_version = jo.getJSONObject(0).getString("avatar_version");
				profile_version = jo.getJSONObject(0).getString(
						"profile_version");
				file_server = jo.getJSONObject(0).getString("file_server");
				file_server_port = jo.getJSONObject(0).getString(
						"file_server_port");
				device_type = jo.getJSONObject(0).getString("device_type");
				capability = jo.getJSONObject(0).getString("capability");

				// Each field goes on its own "key: value" line in the shared dialog.
				showResponseDialog("freepp: " + freepp + "\nmobile: " + mobile
						+ "\nnickname: " + nickname + "\navatar_version: "
						+ avatar_version + "\nprofile_version: "
						+ profile_version + "\nfile_server: " + file_server
						+ "\nfile_server_port: " + file_server_port
						+ "\ndevice_type: " + device_type + "\ncapability: "
						+ capability + "\n");
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"get_user_profile.php: result format error",
						Toast.LENGTH_SHORT).show();
				Print.d(TAG, "get_user_profile.php: result format error");
			}
			break;
		case 1007:
			Toast.makeText(getApplicationContext(),
					"get_user_profile.php: parameter error", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "get_user_profile.php: parameter error");
			break;
		case 1011:
			Toast.makeText(getApplicationContext(),
					"get_user_profile.php: invalid CS session",
					Toast.LENGTH_SHORT).show();
			Print.d(TAG, "get_user_profile.php: invalid CS session");
			break;
		case 1019:
			Toast.makeText(getApplicationContext(),
					"get_user_profile.php: banned user", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "get_user_profile.php: banned user");
			break;
		case 9999:
			Toast.makeText(getApplicationContext(),
					"get_user_profile.php: system error", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "get_user_profile.php: system error");
			break;
		default:
			break;
		}

	}

	/**
	 * Only reports the outcome; no field is changed. Codes 1024 and 1026 occur here in addition to
	 * the codes used by the other handlers.
	 */
	private void setFriendsCallBack(ReqResponse res) {
		switch (res.getResultCode()) {
		case 0:
			Toast.makeText(getApplicationContext(),
					"set_friends.php: success", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "set_friends.php: success");
			break;
		case 1007:
			Toast.makeText(getApplicationContext(),
					"set_friends.php: parameter error", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "set_friends.php: parameter error");
			break;
		case 1011:
			Toast.makeText(getApplicationContext(),
					"set_friends.php: invalid CS session", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "set_friends.php: invalid CS session");
			break;
		case 1019:
			Toast.makeText(getApplicationContext(),
					"set_friends.php: banned user", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "set_friends.php: banned user");
			break;
		case 1024:
			Toast.makeText(getApplicationContext(),
					"set_friends.php: exceed 500 Freepp IDs",
					Toast.LENGTH_SHORT).show();
			Print.d(TAG, "set_friends.php: exceed 500 Freepp IDs");
			break;
		case 1026:
			Toast.makeText(getApplicationContext(),
					"set_friends.php: one or more invalid Freepp IDs",
					Toast.LENGTH_SHORT).show();
			Print.d(TAG, "set_friends.php: one or more invalid Freepp IDs");
			break;
		case 9999:
			Toast.makeText(getApplicationContext(),
					"set_friends.php: system error", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "set_friends.php: system error");
			break;
		default:
			break;
		}
	}

	/**
	 * Reports the outcome only, like setFriendsCallBack, but without the invalid-ID case.
	 */
	private void delFriendsCallBack(ReqResponse res) {
		switch (res.getResultCode()) {
		case 0:
			Toast.makeText(getApplicationContext(),
					"del_friends.php: success", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "del_friends.php: success");
			break;
		case 1007:
			Toast.makeText(getApplicationContext(),
					"del_friends.php: parameter error", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "del_friends.php: parameter error");
			break;
		case 1011:
			Toast.makeText(getApplicationContext(),
					"del_friends.php: invalid CS session", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "del_friends.php: invalid CS session");
			break;
		case 1019:
			Toast.makeText(getApplicationContext(),
					"del_friends.php: banned user", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "del_friends.php: banned user");
			break;
		case 1024:
			Toast.makeText(getApplicationContext(),
					"del_friends.php: exceed 500 Freepp IDs",
					Toast.LENGTH_SHORT).show();
			Print.d(TAG, "del_friends.php: exceed 500 Freepp IDs");
			break;
		case 9999:
			Toast.makeText(getApplicationContext(),
					"del_friends.php: system error", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "del_friends.php: system error");
			break;
		default:
			break;
		}
	}

	/**
	 * Example: page 0 returns 500 entries, so numAllFriends becomes 500, gotAllFriends is false
	 * and page becomes 1. The next press fetches page 1. If it returns 120, numAllFriends becomes
	 * 620, gotAllFriends turns true and page stays 1.
	 */
	private void getFriendsCallBack(ReqResponse res) {
		switch (res.getResultCode()) {
		case 0:
			Map<String, String> values = res.getHttpValue();
			try {
				JSONArray jo = new JSONArray(values.get("result"));
				int numFriends = jo.length();
				numAllFriends += numFriends;
				// 500 is treated as the page size. A full page means more may follow. If the total
				// is an exact multiple of 500, one extra fetch returns 0 entries, which is below
				// 500 and marks the list complete.
				if (numFriends < 500) {
					gotAllFriends = true;
				} else {
					gotAllFriends = false;
				}
				
				// Each pass overwrites the same fields and the single dialog's message, so after
				// the loop they hold the last friend on the page.
				for (int i = 0; i < numFriends; i++) {
					freepp = jo.getJSONObject(i).getString("freepp");
					mobile = jo.getJSONObject(i).getString("mobile");
					markname = jo.getJSONObject(i).getString("markname");
					device_type = jo.getJSONObject(i).getString("device_type");
					capability = jo.getJSONObject(i).getString("capability");
					profile_version = jo.getJSONObject(i).getString("profile_version");
					showResponseDialog("freepp: " + freepp + "\nmobile: " + mobile
							+ "\nmarkname: " + markname 
							+ "\ndevice_type: " + device_type + "\ncapability: "
							+ capability + "\nprofile_version: " + profile_version
							+ "\n");
				}
				
				if (gotAllFriends) {
					Toast.makeText(getApplicationContext(),
							"get_friends.php: got all friends",
							Toast.LENGTH_LONG).show();
					Print.d(TAG, "get_friends.php: got all friends");
				} else {
					// The only place page advances, so the next get-friends press asks for the
					// following page.
					page++;
					Toast.makeText(getApplicationContext(),
							"get_friends.php: need to read more pages", 
							Toast.LENGTH_LONG).show();
					Print.d(TAG, "get_friends.php: need to read more pages");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"get_friends.php: result format error",
						Toast.LENGTH_SHORT).show();
				Print.d(TAG, "get_friends.php: result format error");
			}
			break;
		case 1007:
			Toast.makeText(getApplicationContext(),
					"get_friends.php: parameter error", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "get_friends.php: parameter error");
			break;
		case 1011:
			Toast.makeText(getApplicationContext(),
					"get_friends.php: invalid CS session", Toast.LENGTH_SHORT)
					.show();
			Print.d(TAG, "get_friends.php: invalid CS session");
			break;
		case 1019:
			Toast.makeText(getApplicationContext(),
					"get_friends.php: banned user", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "get_friends.php: banned user");
			break;
		case 9999:
			Toast.makeText(getApplicationContext(),
					"get_friends.php: system error", Toast.LENGTH_SHORT).show();
			Print.d(TAG, "get_friends.php: system error");
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog can be dismissed with Back or a touch outside it. Each call replaces its message
	 * and shows it again.
	 */
	private void showResponseDialog(String response) {
		if (mResponseDialog == null) {
			mResponseDialog = new ProgressDialog(this);
			mResponseDialog.setCancelable(true);
			mResponseDialog.setCanceledOnTouchOutside(true);
		}
		mResponseDialog.setMessage(response);

		mResponseDialog.show();
	}

}
