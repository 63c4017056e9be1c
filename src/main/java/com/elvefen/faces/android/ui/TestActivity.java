/*
 * Drives account, identity, profile, friend and invitation commands by hand from a test screen:
 * each button in onClick builds one command, pushes it through CommandManager and keeps the
 * returned id in currentRequestId. Replies come back through callBackUIListener, which drops any
 * response whose tag differs from that id, so only the most recently sent command is handled. The
 * reply handler branches on the command type and then on the result type string. It shows the
 * result in a toast and stores values that later buttons reuse: the salt, the activation info, the
 * registration reply, and the main and new profile ids. The buttons therefore depend on order:
 * Register comes before Activate, GetSalt before RequestToken, and CreateProfile before the
 * commands that take newPid.
 */
package com.elvefen.faces.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.AcceptInvitation;
import com.elvefen.faces.android.http.command.Activate;
import com.elvefen.faces.android.http.command.AddFriend;
import com.elvefen.faces.android.http.command.AddIdentity;
import com.elvefen.faces.android.http.command.Associate;
import com.elvefen.faces.android.http.command.BlockInvitation;
import com.elvefen.faces.android.http.command.ChangePassword;
import com.elvefen.faces.android.http.command.CreateProfile;
import com.elvefen.faces.android.http.command.DeleteBlackListEntry;
import com.elvefen.faces.android.http.command.DeleteFriend;
import com.elvefen.faces.android.http.command.DeleteProfile;
import com.elvefen.faces.android.http.command.Disassociate;
import com.elvefen.faces.android.http.command.GetBlackList;
import com.elvefen.faces.android.http.command.GetFriend;
import com.elvefen.faces.android.http.command.GetFriendList;
import com.elvefen.faces.android.http.command.GetIdentityList;
import com.elvefen.faces.android.http.command.GetInvitations;
import com.elvefen.faces.android.http.command.GetProfile;
import com.elvefen.faces.android.http.command.GetProfileList;
import com.elvefen.faces.android.http.command.GetSalt;
import com.elvefen.faces.android.http.command.GetUserSetting;
import com.elvefen.faces.android.http.command.Register;
import com.elvefen.faces.android.http.command.RejectInvitation;
import com.elvefen.faces.android.http.command.RemoveIdentity;
import com.elvefen.faces.android.http.command.RequestToken;
import com.elvefen.faces.android.http.command.RevokeToken;
import com.elvefen.faces.android.http.command.SearchProfile;
import com.elvefen.faces.android.http.command.SetFriend;
import com.elvefen.faces.android.http.command.SetProfile;
import com.elvefen.faces.android.http.command.SetUserSetting;
import com.elvefen.faces.android.http.object.ID;
import com.elvefen.faces.android.http.result.GsonRegister;
import com.elvefen.faces.android.http.result.GsonRequestToken;
import com.elvefen.faces.android.http.result.GsonSetting;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the click handler for every test button and the UI listener for command replies;
 * the two sides meet through currentRequestId and the stored reply fields below.
 */
public class TestActivity extends Activity implements NIMHttpUICallbackListener, View.OnClickListener {

	private static final String TAG = TestActivity.class.getSimpleName();

	/**
	 * Read when a button is clicked for the Register id and password, and read again when the
	 * Register and ChangePassword replies arrive, so edits made in between change what is saved
	 * locally.
	 */
	private EditText idEditText;
	private EditText passwordEditText;

	/**
	 * Fixed email used as the extra identity by AddIdentity and RemoveIdentity; Associate and
	 * Disassociate spell out the same address as a literal.
	 */
	private static final String DUMMY_EMAIL_2 = "tester2@mail.example";
	/**
	 * Name and nickname of the profile that CreateProfile sends; the name and nickname searches
	 * look for these same values.
	 */
	private static final String PROFILE_2 = "Profile2";
	private static final String NICK_2 = "Nick2";

	/**
	 * Holds the id returned by the latest pushCommand; callBackUIListener compares each response
	 * tag with it, so once a later button is pressed, a reply to an earlier one is ignored.
	 */
	private int currentRequestId;
	/**
	 * Set only by a GetSalt.Success reply and sent by RequestToken; it stays null until then.
	 */
	private String salt;
	/**
	 * Whole Register.Success reply; Activate reads the uid from it, so it must be set before
	 * Activate is pressed.
	 */
	private GsonRegister gsonRegister;
	/**
	 * Activation info taken from Register.Success, or from an Activate.InvalidActToken reply that
	 * carries a newer one; the next Activate sends it.
	 */
	private String info;
	/**
	 * Profile id from the latest CreateProfile.Success; the profile, association, invitation and
	 * friend commands use it as the second profile and get null before any success.
	 */
	private String newPid;
	/**
	 * Profile id of the registered account from Register.Success; the friend, invitation, black
	 * list and two of the search commands use it as the acting profile.
	 */
	private String mainPid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		// findViews looks up views in the inflated layout, so it must run after setContentView.
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so it is active while resumed.
		NIMHttpCallbackManager.getInstance().registUIListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Caches the two input fields and sends every button's clicks to onClick, which tells the
	 * buttons apart by view id.
	 */
	private void findViews() {
		idEditText = (EditText) this.findViewById(R.id.test_input_id);
		passwordEditText = (EditText) this.findViewById(R.id.test_input_password);

		((Button) this.findViewById(R.id.test_register)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_activate)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_salt)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_request_token)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_revoke_token)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_change_password)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_user_setting)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_set_user_setting)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_add_identity)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_remove_identity)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_identity_list)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_create_profile)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_delete_profile)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_profile_list)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_associate)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_disassociate)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_profile)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_set_profile)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_search_nickname)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_search_name)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_search_id)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_add_friend)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_invitations)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_accept_invitation)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_reject_invitation)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_block_invitation)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_delete_friend)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_friend_list)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_friend)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_set_friend)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_get_black_list)).setOnClickListener(this);
		((Button) this.findViewById(R.id.test_delete_black_list_entry)).setOnClickListener(this);
	}

	/**
	 * Handles one command reply: after the null and tag checks, it turns the request id into a
	 * command type and then switches on the result type string. The parsing branches run inside
	 * try blocks, so a parse or lookup failure goes to HttpUtil.showError with the command name in
	 * place of the result toast.
	 */
	@Override
	public void callBackUIListener(NIMReqResponse response) {

		// A null response is ignored before any field of it is read.
		if (response == null) {

			return;
		}

		// Checking the current request
		if (currentRequestId != response.getTag()) {

			return;
		}

		// Shared by the Register, RequestToken and GetUserSetting branches; each creates its own
		// Gson and TypeToken when it needs them.
		Gson gson;
		Type type;
		// The request id becomes an int and is matched against the HttpUiMessage type constants; a
		// type with no case here falls to the default and is ignored.
		int cmdType = Integer.valueOf(response.getRequestId());
		// Result types have the form Command.Outcome, for example Register.Success, and the inner
		// switches compare against these exact strings.
		String result = response.getResult().getType();

		Print.d(TAG, "tag : " + response.getTag());

		switch (cmdType) {
			// On success, the reply value is parsed into GsonRegister and the account is saved
			// locally; every other outcome only shows the result toast.
			case HttpUiMessage.TYPE_REGISTER_ACCOUNT: // Register
				try {
					switch (result) {
						case "Register.Success":

							gson = new Gson();
							type = new TypeToken<GsonRegister>() {
							}.getType();

							gsonRegister = gson.fromJson(response.getResult().getValue(), type);

							Print.d(TAG, "register : " + gsonRegister.toString());
							Print.d(TAG, "type : " + gsonRegister.getActInfo().getType());
							Print.d(TAG, "ttl : " + gsonRegister.getActInfo().getTtl());
							Print.d(TAG, "info : " + gsonRegister.getActInfo().getInfo());

							// Kept so the Activate button can send it.
							info = gsonRegister.getActInfo().getInfo();

							// The id is read again from the field. When it has no '@' it goes
							// through E164Util.getE164Number, so a mobile entry is saved in that
							// converted form while an email is saved as typed.
							String id = idEditText.getText().toString();
							if (!id.contains("@")) {
								id = E164Util.getInstance().getE164Number(id);
							}

							// mainPid now names the profile created with the account and becomes
							// the acting profile for later friend and search buttons.
							mainPid = gsonRegister.getPid();
							// The stored account combines the uid and pid from the reply, the
							// password field's current text, an empty string and the id derived
							// above.
							NIMAccount account = new NIMAccount(gsonRegister.getUid(), passwordEditText.getText().toString(), gsonRegister.getPid(), "", id);
							NIMAccountManager.getInstance().saveAccount(account);
							break;

						case "Register.InvalidName":
							break;

						case "Register.Denied":
							break;

						case "Register.InvalidPassword":
							break;

						default:
							break;
					}
					// Runs for every outcome that parsed without throwing, including the failures
					// that the cases above pass over.
					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "Register");
				}
				break;
			case HttpUiMessage.TYPE_ACTIVATE: // Activate
				try {
					// The value is parsed before the switch, so a body that is not a JSON object
					// sends every outcome into the catch.
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "Activate.Success":
							break;

						case "Activate.InvalidActToken":
							// Only this outcome refreshes info, and only when the body holds an
							// info object; the string under that object's own info key replaces
							// the field for the next Activate.
							if (jsonObject.has("info")) {
								info = jsonObject.getJSONObject("info").getString("info");
							}
							break;

						case "Activate.UserNotFound":
							break;

						case "Activate.Denied":
							break;

						default:
							break;
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "Activate");
				}

				break;
			case HttpUiMessage.TYPE_GET_SALT: // GetSalt
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "GetSalt.Success":
							// Only a success sets salt; RequestToken sends whatever salt holds
							// when it is pressed.
							salt = jsonObject.getString("salt");
							Print.d(TAG, "salt : " + salt);
							Print.d(TAG, "ttl : " + jsonObject.getInt("ttl"));
							break;
						default:
							break;
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetSalt");
				}
				break;
			case HttpUiMessage.TYPE_REQUEST_TOKEN: // RequestToken
				try {
					// The result string is first mapped to a code: 0 for Success, 1 to 4 for
					// AuthRequired through Denied, and -1 for anything else. Only code 0 leads to
					// any work.
					int responseType = -1;
					switch (result) {
						case "RequestToken.Success":
							responseType = 0;
							break;
						case "RequestToken.AuthRequired":
							responseType = 1;
							break;
						case "RequestToken.WrongPassword":
							responseType = 2;
							break;
						case "RequestToken.UserNotFound":
							responseType = 3;
							break;
						case "RequestToken.Denied":
							responseType = 4;
							break;
						default:
							responseType = -1;
							break;
					}
					switch (responseType) {
						case 0:
							gson = new Gson();
							type = new TypeToken<GsonRequestToken>() {
							}.getType();

							GsonRequestToken requestToken = gson.fromJson(response.getResult().getValue(), type);
							Print.d(TAG, "Request Token received");

							// The token is stored in Freepp's config under key.token.
							Freepp.getConfig().put("key.token", requestToken.getToken());

							// The reply's ttl is treated as seconds from now and added to the
							// current time in seconds to give an absolute expiry: with currentTime
							// 1,000,000 and ttl 3,600, key.ttl becomes 1,003,600.
							long currentTime = System.currentTimeMillis() / 1000;
							long ttl = requestToken.getTtl();

							long ttlValue = ttl + currentTime;

							Freepp.getConfig().put("key.ttl", ttlValue);
							Print.d(TAG, "ttl : " + ttlValue + " currentTime : " + currentTime);
							break;
						default:
							break;
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "RequestToken");
				}
				break;
			// This case and the other one-line cases below only toast the result type, with no
			// parsing and no try block.
			case HttpUiMessage.TYPE_REVOKE_TOKEN:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_CHANGE_PASSWORD: // ChangePassword
				try {
					if (response.getResult().getType().equals("ChangePassword.Success")) {
						// The local password is replaced only on success, using the field's text
						// at reply time rather than at request time.
						NIMAccountManager.getInstance().changeLocalUserPassword(passwordEditText.getText().toString());
					}

					Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "ChangePassword");
				}
				break;
			case HttpUiMessage.TYPE_GET_USER_SETTING: // GetUserSetting
				try {
					// A success body is parsed into GsonSetting, and a malformed one lands in the
					// catch; other outcomes only show the toast.
					if (response.getResult().getType().equals("GetUserSetting.Success")) {
						gson = new Gson();
						type = new TypeToken<GsonSetting>() {
						}.getType();

						GsonSetting setting = gson.fromJson(response.getResult().getValue(), type);
					}

					Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetUserSetting");
				}

				break;
			case HttpUiMessage.TYPE_SET_USER_SETTING:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_ADD_IDENTITY:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_REMOVE_IDENTITY:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_GET_IDENTITY_LIST: // GetIdentityList
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "GetIdentityList.Success":
							// Each entry of ids is an object whose nested id object holds the id
							// string and its type, next to a verified flag; the three make up one
							// ID that is logged and added to the local list.
							JSONArray jsonArray = jsonObject.getJSONArray("ids");
							List<ID> list = new ArrayList<>();
							for (int i = 0; i < jsonArray.length(); i++) {
								String idNumber = jsonArray.getJSONObject(i).getJSONObject("id").getString("id");
								String idType = jsonArray.getJSONObject(i).getJSONObject("id").getString("type");
								boolean isVerified = jsonArray.getJSONObject(i).getBoolean("verified");
								ID id = new ID(idType, idNumber, isVerified);
								Print.d(TAG, "id === " + id.toString());
								list.add(id);
							}
							// org.json's getString throws when total is missing, so a success body
							// without it ends in the catch after the list is built.
							Print.d(TAG, "total : " + jsonObject.getString("total"));
							break;
						// IndexOutOfRange still carries total, which is logged; a result with no
						// matching case skips straight to the toast.
						case "GetIdentityList.IndexOutOfRange":
							Print.d(TAG, "total : " + jsonObject.getString("total"));
							break;
						case "GetIdentityList.Denied":
							break;
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetIdentityList");
				}

				break;
			case HttpUiMessage.TYPE_CREATE_PROFILE: // CreateProfile
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "CreateProfile.Success":
							// Each successful CreateProfile overwrites newPid, so the later
							// profile and friend buttons act on the newest profile created.
							newPid = jsonObject.getString("pid");
							Print.d(TAG, "newPid : " + newPid);

							break;
						case "CreateProfile.Denied":
							break;
						case "CreateProfile.InvalidFormat":
							break;
						case "CreateProfile.ReachLimit":
							break;
					}
					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "CreateProfile");
				}
				break;
			case HttpUiMessage.TYPE_DELETE_PROFILE:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_GET_PROFILE_LIST: // GetProfileList
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "GetProfileList.Success":
							// profiles is optional, and each entry is built through
							// NIMProfileManager using the response uid. total is read outside this
							// check, so a success body without total throws into the catch.
							if (jsonObject.has("profiles")) {
								JSONArray jsonArray = jsonObject.getJSONArray("profiles");
								List<Object> list = new ArrayList<>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject innerJsonObject = jsonArray.getJSONObject(i);
									list.add(NIMProfileManager.getInstance().buildProfileItem(response.getUid(), innerJsonObject));
								}
							}
							Print.d(TAG, "total : " + jsonObject.getInt("total"));
							break;
						case "GetProfileList.Denied":
							break;
						case "GetProfileList.IndexOutOfRange":
							Print.d(TAG, "total : " + jsonObject.getInt("total"));
							break;
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetProfileList");
				}
				break;
			case HttpUiMessage.TYPE_ASSOCIATE:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_DISASSOCIATE:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_GET_PROFILE: // GetProfile
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					// The response pid is logged first and does not depend on the outcome.
					Print.d(TAG, "pid : " + response.getPid());

					// Only a success body is turned into a MyProfile, built from its profile
					// object, so that it can be logged.
					if (response.getResult().getType().equals("GetProfile.Success")) {
						JSONObject temp = jsonObject.getJSONObject("profile");
						MyProfile profile = NIMProfileManager.getInstance().buildProfileItem(temp);

						Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();

						Print.d(TAG, "Get Profile : " + profile.toString());
					}

					Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetProfile");
				}
				break;
			case HttpUiMessage.TYPE_SET_PROFILE:
				Print.d(TAG, "pid : " + response.getPid());
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_SEARCH_PROFILE: // SearchProfile
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "SearchProfile.Success":
							// Search hits sit under result and are built through
							// NIMProfileManager.buildBasicInfoProfile; as with the profile list,
							// total is read whether or not hits are present.
							if (jsonObject.has("result")) {
								JSONArray jsonArray = jsonObject.getJSONArray("result");
								List<Object> list = new ArrayList<>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject innerJsonObject = jsonArray.getJSONObject(i);
									list.add(NIMProfileManager.getInstance().buildBasicInfoProfile(innerJsonObject));
								}
							}
							Print.d(TAG, "total : " + jsonObject.getInt("total"));
							break;
						case "SearchProfile.Denied":
							break;
						case "SearchProfile.IndexOutOfRange":
							Print.d(TAG, "total : " + jsonObject.getInt("total"));
							break;
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "SearchProfile");
				}
				break;
			case HttpUiMessage.TYPE_ADD_FRIEND:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_GET_INVITATIONS: // GetInvitations
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "GetInvitations.Success":

							// Each invitation object is passed one at a time to InvitationManager;
							// this branch keeps no invitation data of its own.
							if (jsonObject.has("invitations")) {
								JSONArray jsonArray = jsonObject.getJSONArray("invitations");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject innerJsonObject = jsonArray.getJSONObject(i);
									InvitationManager.getInstance().buildAndAddInviationRevceivedProfileItem(innerJsonObject);
								}
							}

							break;
						case "GetInvitations.Denied":
							break;
					}

					// total is logged for every outcome, but only when present, so a Denied body
					// without it does not throw.
					if (jsonObject.has("total")) {
						Print.d(TAG, "total : " + jsonObject.getInt("total"));
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetInvitations");
				}
				break;
			case HttpUiMessage.TYPE_ACCEPT_INVITATION:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_REJECT_INVITATION:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_BLOCK_INVITATION:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_DELETE_FRIEND:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			case HttpUiMessage.TYPE_GET_FRIEND_LIST: // GetFriendList
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					switch (result) {
						case "GetFriendList.Success":

							// Friends are handed one JSON object at a time to NIMFriendManager
							// under the pid carried by the response, not under mainPid.
							if (jsonObject.has("friendList")) {
								JSONArray jsonArray = jsonObject.getJSONArray("friendList");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject innerJsonObject = jsonArray.getJSONObject(i);
									NIMFriendManager.getInstance().buildAndAddBasicFriendProfileItem(response.getPid(), innerJsonObject);
								}
							}

							break;
						case "GetFriendList.Denied":
							break;
					}

					if (jsonObject.has("total")) {
						Print.d(TAG, "total : " + jsonObject.getInt("total"));
					}

					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetFriendList");
				}
				break;
			case HttpUiMessage.TYPE_GET_FRIEND: // GetFriend
				try {
					JSONObject jsonObject = new JSONObject(response.getResult().getValue());
					Print.d(TAG, "pid : " + response.getPid());

					if (response.getResult().getType().equals("GetFriend.Success")) {
						// This local info hides the field of the same name, so a GetFriend reply
						// leaves the stored activation info untouched.
						JSONObject info = jsonObject.getJSONObject("info");
						NIMFriendManager.getInstance().buildAndAddFriendProfileItem(response.getPid(), info);
					}

					Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtil.showError(response.getResult(), "GetFriend");
				}
				break;
			case HttpUiMessage.TYPE_SET_FRIEND:
				Toast.makeText(this, response.getResult().getType(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {
		// Each case builds one command from the input fields, the constants and the stored ids,
		// then pushes it. The returned id replaces currentRequestId, so only the reply to the
		// newest press is handled.
		switch (view.getId()) {
			case R.id.test_register:
				// All local account data is cleared before registering, so the account saved from
				// the Register reply replaces it.
				NIMAccountManager.getInstance().deleteAllAccountData();

				// An id with '@' registers as an email, any other as a mobile number, as the
				// reply's '@' check saves it.
				ID id = Util.generateIDByType(idEditText.getText().toString().contains("@") ? "email" : "mobile", idEditText.getText().toString(), "");
				CommandManager commandManager = CommandManager.getInstance();
				// The typed password is sent as entered; on success the reply handler saves the
				// same field's text with the account.
				currentRequestId = commandManager.pushCommand(new Register(id, passwordEditText.getText().toString()));

				break;
			case R.id.test_activate:
				commandManager = CommandManager.getInstance();
				// Needs a prior Register.Success because gsonRegister supplies the uid; it sends
				// info from that reply or from the last InvalidActToken reply.
				currentRequestId = commandManager.pushCommand(new Activate(info, gsonRegister.getUid()));

				break;
			case R.id.test_get_salt:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new GetSalt());

				break;
			case R.id.test_request_token:
				commandManager = CommandManager.getInstance();
				// Sends the typed id together with the salt from the last GetSalt reply, so
				// GetSalt has to succeed first or salt is null.
				currentRequestId = commandManager.pushCommand(new RequestToken(idEditText.getText().toString(), salt));

				break;
			case R.id.test_revoke_token:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new RevokeToken());

				break;
			case R.id.test_change_password:
				commandManager = CommandManager.getInstance();
				// Sends the field's text as the new password; on success the reply handler stores
				// that field's text locally.
				currentRequestId = commandManager.pushCommand(new ChangePassword(passwordEditText.getText().toString()));

				break;
			case R.id.test_get_user_setting:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new GetUserSetting());

				break;
			case R.id.test_set_user_setting:
				commandManager = CommandManager.getInstance();
				// An empty settings map is sent.
				HashMap settings = new HashMap<>();
				currentRequestId = commandManager.pushCommand(new SetUserSetting(settings));

				break;
			case R.id.test_add_identity:
				commandManager = CommandManager.getInstance();
				ID addidentityId = new ID("email", DUMMY_EMAIL_2);
				currentRequestId = commandManager.pushCommand(new AddIdentity(addidentityId));

				break;
			case R.id.test_remove_identity:
				commandManager = CommandManager.getInstance();
				ID removeidentityId = new ID("email", DUMMY_EMAIL_2);
				currentRequestId = commandManager.pushCommand(new RemoveIdentity(removeidentityId));

				break;
			case R.id.test_get_identity_list:
				commandManager = CommandManager.getInstance();
				// Sent with the fixed numbers 10 and 0, the same pair passed by GetProfileList,
				// SearchProfile, GetInvitations and GetFriendList.
				currentRequestId = commandManager.pushCommand(new GetIdentityList(10, 0));

				break;
			case R.id.test_create_profile:
				commandManager = CommandManager.getInstance();
				// Built from placeholder strings plus PROFILE_2 and NICK_2. newPid here is the id
				// from the previous CreateProfile, or null at first, and the reply's pid then
				// replaces it.
				MyProfile myProfile = new MyProfile(newPid, "uid", "identity", PROFILE_2, NICK_2, "avatarUrl", "avatarVersion", "", 12345, 1, "");
				currentRequestId = commandManager.pushCommand(new CreateProfile(myProfile));

				break;
			case R.id.test_delete_profile:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new DeleteProfile(newPid));

				break;
			case R.id.test_get_profile_list:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new GetProfileList(10, 0));

				break;
			case R.id.test_associate:
				commandManager = CommandManager.getInstance();
				// Associates the DUMMY_EMAIL_2 address, written out as a literal, with the newest
				// created profile; Disassociate below undoes the same pair.
				currentRequestId = commandManager.pushCommand(new Associate(new ID("email", "tester2@mail.example"), newPid));

				break;
			case R.id.test_disassociate:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new Disassociate(new ID("email", "tester2@mail.example"), newPid));

				break;
			case R.id.test_get_profile:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new GetProfile(newPid));

				break;
			case R.id.test_set_profile:
				commandManager = CommandManager.getInstance();
				// Sends the newest profile with the fixed name SampleName and nickname Sample in
				// place of PROFILE_2 and NICK_2.
				MyProfile setmyProfile = new MyProfile(newPid, "uid", "identity", "SampleName", "Sample", "avatarUrl", "avatarVersion", "", 12345, 1, "");
				currentRequestId = commandManager.pushCommand(new SetProfile(newPid, setmyProfile));

				break;
			case R.id.test_search_nickname:
				commandManager = CommandManager.getInstance();
				// Searches as mainPid by nickname for NICK_2, the nickname CreateProfile sent.
				currentRequestId = commandManager.pushCommand(new SearchProfile(mainPid, 10, 0, "nick", NICK_2));

				break;
			case R.id.test_search_name:
				commandManager = CommandManager.getInstance();
				// Unlike the other two searches, the searching profile comes from
				// Util.getCurrentProfileId rather than mainPid.
				currentRequestId = commandManager.pushCommand(new SearchProfile(Util.getCurrentProfileId(), 10, 0, "name", PROFILE_2));

				break;
			case R.id.test_search_id:
				commandManager = CommandManager.getInstance();
				// Searches by whatever id is currently typed in the input field.
				currentRequestId = commandManager.pushCommand(new SearchProfile(mainPid, 10, 0, "id", idEditText.getText().toString()));

				break;
			case R.id.test_add_friend:
				commandManager = CommandManager.getInstance();
				// mainPid invites newPid; the accept, reject and block buttons answer with the two
				// ids in the opposite order, newPid first.
				currentRequestId = commandManager.pushCommand(new AddFriend(mainPid, newPid, "Please accept my invitation!", ""));

				break;
			case R.id.test_get_invitations:
				commandManager = CommandManager.getInstance();
				// Invitations are listed for newPid, the profile that AddFriend invites.
				currentRequestId = commandManager.pushCommand(new GetInvitations(newPid, 10, 0));

				break;
			case R.id.test_accept_invitation:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new AcceptInvitation(newPid, mainPid));

				break;
			case R.id.test_reject_invitation:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new RejectInvitation(newPid, mainPid));

				break;
			case R.id.test_block_invitation:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new BlockInvitation(newPid, mainPid));

				break;
			case R.id.test_delete_friend:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new DeleteFriend(mainPid, newPid, true));

				break;
			case R.id.test_get_friend_list:
				commandManager = CommandManager.getInstance();
				// Lists friends of mainPid; the reply handler files them under the pid that the
				// response carries.
				currentRequestId = commandManager.pushCommand(new GetFriendList(mainPid, 10, 0));

				break;
			case R.id.test_get_friend:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new GetFriend(mainPid, newPid));

				break;
			case R.id.test_set_friend:
				commandManager = CommandManager.getInstance();
				currentRequestId = commandManager.pushCommand(new SetFriend(mainPid, newPid, "Alias"));

				break;
			case R.id.test_get_black_list:
				commandManager = CommandManager.getInstance();
				// Sent with mainPid and the single number 10, with no second number, unlike the
				// other list commands.
				currentRequestId = commandManager.pushCommand(new GetBlackList(mainPid, 10));

				break;
			case R.id.test_delete_black_list_entry:
				commandManager = CommandManager.getInstance();
				// Removes newPid from mainPid's black list, the pair that BlockInvitation produces
				// when newPid blocks mainPid's invitation.
				currentRequestId = commandManager.pushCommand(new DeleteBlackListEntry(mainPid, newPid));

				break;
			default:
				break;
		}
	}
}
