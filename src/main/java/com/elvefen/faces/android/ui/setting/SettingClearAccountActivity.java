/*
 * Lets the user delete the signed-in account: onCreate shows the current identity according to the
 * stored account type, and the delete button opens a confirm dialog. On confirm, an SSO account
 * first logs out through SSOManager and continues in onSuccess, while other accounts go straight
 * to a RevokeToken POST, or skip the server entirely when there is no network. Every outcome of
 * that POST, success or error, ends in clearAccountAndExit, which cancels notifications, logs out,
 * starts the next screen, clears web storage and cookies, and finishes. An SSO failure or cancel
 * only shows an error dialog. From onCreate to onDestroy the activity is registered with
 * NIMHttpCallbackManager, whose RevokeToken results callBackUIListener handles when their tag
 * matches.
 */
package com.elvefen.faces.android.ui.setting;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.singlesignon.SSOCallback;
import com.quarovex.singlesignon.SSOData;
import com.quarovex.singlesignon.SSOError;
import com.quarovex.singlesignon.SSOManager;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.ClearAcount.RequestClear;
import com.elvefen.faces.android.bean.ClearAcount.ResponseClear;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.LoginActivity;
import com.elvefen.faces.android.ui.WelcomePortalActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

public class SettingClearAccountActivity extends BaseActivity implements
		NIMHttpUICallbackListener, View.OnClickListener, SSOCallback {
	/**
	 * Compared with each NIMReqResponse tag in callBackUIListener; responses that carry another
	 * tag are ignored.
	 */
	private int currentRequestTag;
	private static final String TAG = "SettingClearAccountActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_clear_account);
		RelativeLayout title = (RelativeLayout) findViewById(R.id.title_bar);
		title.setBackgroundColor(ThemeUtils.getColorByIndex());
		LinearLayout container = (LinearLayout) findViewById(R.id.ll_back);
		container.setOnClickListener(this);
		TextView currentAccountTitle = (TextView) findViewById(R.id.setting_current_account_title);
		TextView currentAccountValue = (TextView) findViewById(R.id.setting_current_account);
		// The type defaults to mobile when none is stored. Mobile keeps the layout's own title and
		// shows the phone number, and a type outside the listed ones leaves both texts as the
		// layout sets them.
		String currAccountType = Freepp.getConfig().getString("key.cur.account.type", "mobile");
		if (TextUtils.equals(currAccountType, "mobile")) {
			currentAccountValue.setText(generateLoginPhone());
		} 
		else if (TextUtils.equals(currAccountType, "email")) {
			currentAccountTitle.setText(getString(R.string.STRID_082_004));
			currentAccountValue.setText(generateLoginEmail());
		} else if (TextUtils.equals(currAccountType, "google")) {
			currentAccountTitle.setText(getString(R.string.STRID_082_005));
			currentAccountValue.setText(generateSSOId());
		} else if (TextUtils.equals(currAccountType, "wechat")) {
			currentAccountTitle.setText(getString(R.string.STRID_082_005));
			currentAccountValue.setText(generateSSOId());
		} else if (TextUtils.equals(currAccountType, "qq")) {
			currentAccountTitle.setText(getString(R.string.STRID_082_005));
			currentAccountValue.setText(generateSSOId());
		} else if (TextUtils.equals(currAccountType, "facebook")) {
			currentAccountTitle.setText(getString(R.string.STRID_082_005));
			currentAccountValue.setText(generateSSOId());
		}
		((TextView) findViewById(R.id.clear_account_button))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteAccount();
					}
				});
		// Registered here and removed in onDestroy, so HTTP results reach callBackUIListener only
		// while this activity exists.
		NIMHttpCallbackManager.getInstance().registUIListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	public void startLoginActivity() {
		Intent i = new Intent();
		String currAccountType = Freepp.getConfig().getString("key.cur.account.type", "mobile");
		Print.d(TAG, "currAccountType:" + currAccountType);
		// Mobile accounts, and non-SSO accounts of other types, go to LoginActivity with is_logout
		// set; SSO accounts go to WelcomePortalActivity.
		if (TextUtils.equals(currAccountType, "mobile")) {
			i.setClass(this, LoginActivity.class);
			i.putExtra("is_logout", true);
		} else {
			if (NIMAccountManager.isSSOAccount()) {
				i.setClass(this, WelcomePortalActivity.class);
			} else {
				i.setClass(this, LoginActivity.class);
				i.putExtra("is_logout", true);
			}
		}
		// startActivity only queues the launch, so the cleanup below still runs in this activity
		// before clearAccountAndExit finishes it.
		startActivity(i);
		WebStorage.getInstance().deleteAllData();
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// 1.主动清空cookie
		MsgRuleWebViewActivity.PersistentConfig config = new MsgRuleWebViewActivity.PersistentConfig(
				getApplicationContext());
		String[] ck = config.getCookieString();
		// Session and persistent cookies are removed only when the stored cookie config returns a
		// non-null array; web storage above is cleared in every case.
		if (ck != null) {
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
		}
	}

	/**
	 * Nothing is removed until the user confirms; cancel just closes the dialog.
	 */
	private void deleteAccount() {
		showAlertDialogWithOKAndCancel(
				getString(R.string.STRID_065_004),
				getString(R.string.STRID_082_003),
				getString(android.R.string.ok),
				getString(android.R.string.cancel),

				// the callbacks
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ok
						if (NIMAccountManager.isSSOAccount()) {//sso 账号登入 
							// This activity is the SSO callback, so token revocation continues in
							// onSuccess, while onFailed and onCancel stop with an error dialog and
							// keep the account.
							SSOManager.getInstance().logout(SettingClearAccountActivity.this, SettingClearAccountActivity.this);
						} else {//pnl 账号登入
							// Without a connection the account is cleared on the device only, and
							// handleNoNetworkState runs after clearAccountAndExit has already
							// called finish.
							if (HttpUtil.isInternetAvailable()) {
								requestRevokeToken();
							} else {
								clearAccountAndExit();
								handleNoNetworkState();
							}
						}
					}
				}, new DialogInterface.OnClickListener() {
					// cancel
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
	}
	

	private void clearAccountAndExit() {
		// Hidden first so that the progress dialog shown by requestRevokeToken does not stay on
		// screen once this activity finishes.
		hideProDlg();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Freepp.context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		LogoutManagerImpl.getInstance().logout();
		startLoginActivity();
		finish();
	}

	@Override
	public void callBackUIListener(NIMReqResponse response) {
		// Called for the responses of other requests too; the tag check below filters them out.
		if(response != null){
			if(currentRequestTag == (response.getTag())){
				Print.d(TAG, "tag : " + response.getTag());
				int requestId = response.getRequestId();
				String type = response.getResult().getType();
				// An empty result value is handled like a success, and the account is cleared on
				// the device.
				if(response.getResult().getValue().equals("")){
					hideProDlg();
					clearAccountAndExit();
				} else {
					if (requestId == HttpUiMessage.TYPE_REVOKE_TOKEN) {
						// Each of the four listed types, RevokeToken.Denied included, leads to
						// local clearing; any other type is shown verbatim as the dialog message
						// and the user stays on this screen.
						switch (type) {
							case "RevokeToken.Success":
							case "RevokeToken.InvalidToken":
							case "RevokeToken.Denied":
							case "RevokeToken.TokenNotFound":
								// 删除账户成功或者token为空，操作和否返回的策略处理都是直接本地操作
								clearAccountAndExit();
								break;

							default:
								hideProDlg();
								showAlertDialogWithOK(getString(R.string.STRID_065_004), type, null);
								break;
						}
					}
				}
			}
		}


	}

	/**
	 * Builds the displayed number in E.164 form from the stored mobile and the country code that
	 * log-in and sign-up keep with it. With none saved it falls back to the default country.
	 */
	public String generateLoginPhone() {
		String mobile = Freepp.getConfig().getString("key.cur.account.mobile", "");
		String countryCode = Freepp.getConfig().getString("key.cur.account.ccode", "");
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = CCodeUtil.getDefaultCCode().getCountryCode();
		}
		return E164Util.getInstance().convertToE164(mobile, countryCode);
	}
	/**
	 * Returns an empty string when no email is stored.
	 */
	public String generateLoginEmail() {
		 return Freepp.getConfig().getString("key.cur.account.email", "");
	}

	private String generateSSOId() {
		// Yields the type, a spaced hyphen and the stored nickname; with no nickname stored the
		// text ends in the separator.
		return Freepp.getConfig().getString("key.cur.account.type", "") + " - " + Freepp.getConfig().getString("key.sso.nickname", "");
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the back container is registered with this listener; the delete button has its own.
		if (id == R.id.ll_back){
			onBackPressed();
		}
	}
	
	@Override
	public void onSuccess(SSOData data) {
		Print.d(TAG, "SSOCallback onSuccess");
		// Runs after SSOManager.logout succeeds and continues on the same revoke path that non-SSO
		// accounts take.
		requestRevokeToken();
	}

	@Override
	public void onFailed(SSOError error) {
		Print.d(TAG, "SSOCallback onFailed");
		// The account is kept on failure, so the user can retry from the same screen.
		showAlertDialogWithOK(getString(R.string.STRID_065_004), getString(R.string.STRID_999_000), null);
	}

	@Override
	public void onCancel(SSOError error) {
		Print.d(TAG, "SSOCallback onCancel");
		showAlertDialogWithOK(getString(R.string.STRID_065_004), getString(R.string.STRID_999_000), null);

	}

	private void requestRevokeToken() {
		// This progress dialog is hidden by requestClearAccount's callbacks or by
		// clearAccountAndExit.
		SettingClearAccountActivity.this.showProDlg(SettingClearAccountActivity.this.getString(R.string.STRID_000_043));
		RequestClear requestClear = new RequestClear();
		RequestClear.CmdBean cmdBean = new RequestClear.CmdBean();
		RequestClear.CmdBean.ValueBean valueBean = new RequestClear.CmdBean.ValueBean();
		requestClear.setCid(Util.getClientID(Freepp.context));
		requestClear.setCmd(cmdBean);
		// The tag lets a response be matched to this request through currentRequestTag.
		requestClear.setTag(generateNextTag());
		cmdBean.setType("RevokeToken");
		cmdBean.setValue(valueBean);
		// Token and user ID come from config and are sent as empty strings when missing.
		valueBean.setToken(Freepp.getConfig().getString("key.token", ""));
		valueBean.setUid(Freepp.getConfig().getString("key.user.id", ""));
		// Gson serializes the nested beans into the JSON body: client ID and tag at the top level,
		// the RevokeToken command type, and token plus user ID inside the command's value.
		String postJson = new Gson().toJson(requestClear);
		requestClearAccount(postJson);
	}

	private void requestClearAccount(String postJson) {
		((PostRequest<String>) OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST_SYS)).tag(this)).upJson(postJson).execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				hideProDlg();
				Print.e(TAG, "response \uff1a " + response.body());
				Gson gson = new Gson();
				// Every branch below ends in clearAccountAndExit, so any successful HTTP reply
				// logs the user out on the device whatever its type; a body without RevokeToken is
				// not parsed at all.
				if (response.body().contains("RevokeToken")) {
					ResponseClear responseClear = gson.fromJson(response.body(), ResponseClear.class);
					String type = responseClear.getRlt().getType();
					if (type.equals("RevokeToken.Success") || type.equals("RevokeToken.InvalidToken")
							|| type.equals("RevokeToken.Denied") || type.equals("RevokeToken.TokenNotFound")) {
						clearAccountAndExit();
					} else {
						clearAccountAndExit();
					}
				} else {
					clearAccountAndExit();
				}
			}

			@Override
			public void onError(Response<String> response) {
				// A failed request still clears the account on the device, after a short toast.
				hideProDlg();
				Toast.makeText(SettingClearAccountActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
				clearAccountAndExit();
			}
		});
	}
}
