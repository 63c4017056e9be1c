/*
 * Shows and edits the two fast-dial numbers ("elist") of a device identified by the "number"
 * extra. If the "ip" extra is absent, the list is fetched and set through DCN push messages sent
 * with Freepp.http_kit; replies arrive in processMsg, and a 20 s WaitTimeNoticeThread offers a
 * retry if none comes. If "ip" is present, CamtalkCgiUtil talks to the device directly and replies
 * arrive in onResponse. Both paths store the numbers in elist1/elist2 and render them through
 * setupContactInfo. Tapping a slot either opens the edit activity, whose result comes back in
 * onActivityResult, or opens a dialog that writes the local account number into that slot.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ProcessGetMessageResults;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.push.message.DCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkCgiUtil;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDcnUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.WaitTimeNoticeThread;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamtalkFunctionSettingFastdialActivity extends Activity implements
		CamtalkCgiUtil.OnCamtalkCgiResponse, ProcessMessageListener,
		HttpUICallbackListener {

	private static final String TAG = CamtalkFunctionSettingFastdialActivity.class
			.getSimpleName();

	public static String ACTION_DCN_SETTING = "action.dcn.setting";

	/**
	 * Row views for slot 1 and slot 2; their click listeners are attached only once a list has
	 * been loaded.
	 */
	private LinearLayout fastdail_contact1;
	private LinearLayout fastdail_contact2;

	private String mIp;
	private CamtalkCgiUtil mCamtalkCgiUtil;
	private ProgressDialog mCgiResponseDialog;
	/**
	 * Id of the last http_kit request; callBackUIListener ignores responses that carry any other
	 * id.
	 */
	private String mRequestId;

	/**
	 * The user's own E.164 number, read from config with "" as the default.
	 */
	private String accountNumber;
	private String mPassword; 
	private String mNumber;

	private String mCookie;
	private JSONArray emergencylistT;
	private String elist1;
	private String elist2;
	/**
	 * Index of the slot being edited: "0" for slot 1, "1" for slot 2; set by layoutClickListener
	 * and read by the add dialog.
	 */
	private String mfast_dial;

	private TextView fastdail_contact_nickname1;
	private TextView fastdail_contact_nickname2;
	private TextView fastdail_contact_number1;
	private TextView fastdail_contact_number2;
	private ImageView fastdail_contact_image1;
	private ImageView fastdail_contact_image2;

	private ContactManager mContactManager;
	private Dialog mAddContactListDlg;
	private TextView Dlg_item_add_local_number;
	private TextView Dlg_item_add_from_contact_list;
	private TextView Dlg_item_cancel;

	// 等待设备应答
	private ProgressDialog mWaitProgressDialog;
	private WaitTimeNoticeThread mWaitTimeNoticeThread;
	// 等待20s
	private static final long WAIT_CAMTALK_RESPONSE = 20 * 1000;

	private DCN mDCN;

	/**
	 * Request code for the edit activity, checked in onActivityResult.
	 */
	private static final int LAUNCH_ELIST = 0;

	private View.OnClickListener layoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fastdail_contact1:
				mfast_dial = "0";
				// If the slot already holds the user's own number, the edit activity opens
				// directly; otherwise the user first picks between adding that number and choosing
				// from contacts.
				if (accountNumber.equals(fastdail_contact_number1.getText().toString())) {
					jumpToEditFastDialActivity(mfast_dial);
				} else {
					jumpToAddContactorDlg();
				}
				break;
			case R.id.fastdail_contact2:
				mfast_dial = "1";
				if (accountNumber.equals(fastdail_contact_number2.getText().toString())) {
					jumpToEditFastDialActivity(mfast_dial);
				} else {
					jumpToAddContactorDlg();
				}
				break;
			}
		}
	};
	private View.OnClickListener DlgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_add_local_number:
				// Only the chosen slot changes; both values are sent because the set request
				// carries the whole list.
				if(mfast_dial.equals("0")){
					elist1 = accountNumber;
				} else {
					elist2 = accountNumber;
				}
				showWaitProgressDialog();
				// The screen is not redrawn here; it is redrawn when the "ackset" DCN or a CGI
				// response of type 11 arrives, using the elist values updated above.
				if (mIp == null) {// 使用网络请求方式
					mRequestId = Freepp.http_kit.sendMessage(mNumber,
							CamtalkDcnUtil.setDcnElist(mPassword, elist1, elist2));
				} else {// 使用ip方式
					mCamtalkCgiUtil.setElist(elist1, elist2);
				}
				mAddContactListDlg.cancel();
				break;
			case R.id.dialog_add_from_contact_list:
				jumpToEditFastDialActivity(mfast_dial);
				mAddContactListDlg.cancel();
				break;
			case R.id.dialog_cancel:
				mAddContactListDlg.dismiss();
				break;
			}
		}
	};

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camtalk_function_setting_fastdial);

		mIp = getIntent().getStringExtra("ip");
		// Cookie taken from CamtalkCgiUtil's shared state; it is forwarded to the edit activity
		// and to the CGI helper.
		mCookie = CamtalkCgiUtil.getCookie();
		mNumber = getIntent().getStringExtra("number");
		mPassword = getIntent().getStringExtra("pawd");
		accountNumber = Freepp.getConfig().getString("key.cur.account.e164", "");

		// Network mode: the listeners must be registered before the first sendMessage below, so
		// that the send result and the DCN reply are not missed.
		if (mIp == null) {// 使用网络请求
			mWaitTimeNoticeThread = new WaitTimeNoticeThread();
			mWaitTimeNoticeThread.setWaitTime(WAIT_CAMTALK_RESPONSE);
			// When the timer fires without a reply, the dialog is closed and the retry prompt is
			// shown, but only while the activity is still alive.
			mWaitTimeNoticeThread
					.setListener(new WaitTimeNoticeThread.WakeUpNotifyListener() {
						@Override
						public void wakeUp() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) {
										// 取消等待对话框
										hideWaitProgressDialog();
										// 网络加载失败处理
										ReLoading();
									}
								}
							});
						}
					});
			ProcessGetMessageResults.getInstance().registerListener("DCN", this);
			HttpCallbackManager.getInstance().registUIListener(this);
		} else {// 使用ip方式
			mCamtalkCgiUtil = new CamtalkCgiUtil(mIp);
			mCamtalkCgiUtil.setCookie(mCookie);
			mCamtalkCgiUtil.setListener(this);
		}
		setupView();
		// 为数据加载过程设置进度转盘
		showWaitProgressDialog();
		// The same fetch is repeated by the retry button in ReLoading.
		if (mIp == null) {
			mRequestId = Freepp.http_kit.sendMessage(mNumber,
					CamtalkDcnUtil.getDcn(mPassword, "elist"));
		} else {
			mCamtalkCgiUtil.getElist();// 发送http请求elist信息
		}
	}

	private void setupView() {
		fastdail_contact1 = (LinearLayout) findViewById(R.id.fastdail_contact1);
		fastdail_contact2 = (LinearLayout) findViewById(R.id.fastdail_contact2);
		fastdail_contact_nickname1 = (TextView) findViewById(R.id.fastdail_contact_nickname1);
		fastdail_contact_nickname2 = (TextView) findViewById(R.id.fastdail_contact_nickname2);
		fastdail_contact_number1 = (TextView) findViewById(R.id.fastdail_contact_number1);
		fastdail_contact_number2 = (TextView) findViewById(R.id.fastdail_contact_number2);
		fastdail_contact_image1 = (ImageView) findViewById(R.id.fastdail_contact_image1);
		fastdail_contact_image2 = (ImageView) findViewById(R.id.fastdail_contact_image2);
	}

	/**
	 * Passes the slot index, the device details and both current numbers, so the edit activity can
	 * send a complete list and return both values.
	 */
	private void jumpToEditFastDialActivity(String fast_dial) {
		Intent intent = new Intent();
		intent.putExtra("fast_dial", fast_dial);
		intent.putExtra("number", mNumber);
        intent.putExtra("ip", mIp);
        intent.putExtra("cookie", mCookie);
        intent.putExtra("pawd", mPassword);
		intent.putExtra("elist1", elist1);
		intent.putExtra("elist2", elist2);
        intent.setClass(this, CamtalkFunctionSettingEditFastdialActivity.class);
        startActivityForResult(intent, LAUNCH_ELIST);
	}

	/**
	 * Builds a new non-cancelable dialog on each tap; its three items share DlgClickListener.
	 */
	private void jumpToAddContactorDlg() {
		mAddContactListDlg = new Dialog(this);
		mAddContactListDlg.setContentView(R.layout.camtalk_function_setting_add_contact_list_dialog);
		Dlg_item_add_local_number = (TextView) mAddContactListDlg.findViewById(R.id.dialog_add_local_number);
		Dlg_item_add_from_contact_list = (TextView) mAddContactListDlg
				.findViewById(R.id.dialog_add_from_contact_list);
		Dlg_item_cancel = (TextView) mAddContactListDlg.findViewById(R.id.dialog_cancel);

		Dlg_item_add_local_number.setText(new StringBuilder(
				getString(R.string.CAMTALK_STR_ADD)).append("\"")
				.append(accountNumber).append("\"").toString());
		Dlg_item_add_local_number.setOnClickListener(DlgClickListener);
		Dlg_item_add_from_contact_list.setOnClickListener(DlgClickListener);
		Dlg_item_cancel.setOnClickListener(DlgClickListener);
		mAddContactListDlg.setTitle(R.string.CAMTALK_STR_SELECT_CONTACT);
		mAddContactListDlg.setCancelable(false);
		mAddContactListDlg.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 如果使用ip方式，判断Cookie是否更新
		if (mIp != null && (mCookie == null || !mCookie.equals(CamtalkCgiUtil.getCookie()))) {
            mCookie = CamtalkCgiUtil.getCookie();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 如果使用网络请求方式，取消定时器和监听
		if (mIp == null) {// 网络方式
			if (mWaitTimeNoticeThread != null) {
                mWaitTimeNoticeThread.stop();
            }
			ProcessGetMessageResults.getInstance().unRegisterListener("DCN",
					this);
			HttpCallbackManager.getInstance().unReisterUIListener(this);
		}
	}

	/**
	 * Reads mContactManager, so initContact must have run first; in this file that happens only
	 * when a full list is fetched.
	 */
	private void setupContactInfo(String elist1, String elist2) {
		fastdail_contact_number1.setText(elist1);
		fastdail_contact_number2.setText(elist2);
		Contact contact1 = mContactManager.getContactByE164Num(elist1);
		Contact contact2 = mContactManager.getContactByE164Num(elist2);
		getNickname(contact1, elist1, fastdail_contact_nickname1);
		getNickname(contact2, elist2, fastdail_contact_nickname2);
		loadHeaderImg(contact1, elist1, fastdail_contact_image1);
		loadHeaderImg(contact2, elist2, fastdail_contact_image2);
		fastdail_contact1.setOnClickListener(layoutClickListener);
		fastdail_contact2.setOnClickListener(layoutClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled edit leaves the slots unchanged; on success both numbers are replaced with
		// the returned ones.
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			switch (requestCode) {
			case LAUNCH_ELIST:
				elist1 = bundle.getString("elist1");
				elist2 = bundle.getString("elist2");
				setupContactInfo(elist1, elist2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Result of sending the DCN, not the device's answer: code 0 means it was accepted, so the 20
	 * s wait starts from that point.
	 */
	public void callBackUIListener(ReqResponse reqResponse) {
		if (reqResponse.getRequestId().equals(mRequestId)) {
			switch (reqResponse.getResultCode()) {
			case 0:// 请求成功，启动定时器
				mWaitTimeNoticeThread.start();
				break;
			// -9999 is the send-failure code and gets its own dialog; any other non-zero code only
			// shows a generic toast.
			case -9999:// 请求失败
				hideWaitProgressDialog();
				CamtalkDcnUtil.showDcnRequestFailDialog(this);
				break;
			default:
				hideWaitProgressDialog();
				Toast.makeText(this, getString(R.string.ERROR_CODE_UNKNOWN), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Messages that are null, or that arrive while the activity is finishing, are dropped before
	 * any state changes.
	 */
	public void processMsg(String type, final PushMessage msg) {
		if (msg == null) {
			Print.i(TAG, "onReceivedMLG : msg is null");
			return;
		}
		if (isFinishing()) {
			Print.d(TAG, "IsFinish bug recive handleMessage");
			return;
		}
		if ("DCN".equals(type)) {
			Print.i(TAG, "processMsg : msg is not null");
			mDCN = (DCN) msg;
			// The work runs on the UI thread because it updates views and dialogs; replies from
			// other devices (srcm differs from mNumber) are ignored and the wait dialog stays
			// open.
			this.runOnUiThread(new Runnable() {
				public void run() {
				    if (mNumber.equals(mDCN.srcm)) {
				    	
						// 停止等待
						mWaitTimeNoticeThread.stop();
						if ("0".equals(mDCN.error)) {// 成功
						// 停止等待
						if (mWaitTimeNoticeThread != null) {
						    mWaitTimeNoticeThread.stop();
						}
							try {
							    // The payload is parsed twice: the outer object is keyed by
							    // CamtalkDcnUtil.dcnModule, and its value is parsed again as an
							    // object. With "elist" as that key, data
							    // {"elist":{"phone1":"A","phone2":"B"}} yields elist1 "A" and
							    // elist2 "B".
							    JSONObject jo = new JSONObject(mDCN.data);
							    // 取出dcnModule
							    JSONObject dcnModuleData = new JSONObject(jo.getString(CamtalkDcnUtil.dcnModule));
								// 判断模块是否为elist
							    if ("elist".equals(CamtalkDcnUtil.dcnModule)) {
							    	// "ackget" answers a fetch, so the contact lookup is set up
							    	// here; "ackset" only redraws the values that were already
							    	// stored locally.
							    	if ("ackget".equals(mDCN.cmd)) {
							    		elist1 = dcnModuleData.getString("phone1");
										elist2 = dcnModuleData.getString("phone2");
										initContact();
										setupContactInfo(elist1, elist2);
									} else if ("ackset".equals(mDCN.cmd)) {
										setupContactInfo(elist1, elist2);
									}
								} else {
									showResponseDialog("dcn module NOT supported");
								}
							} catch (JSONException e) {
							    e.printStackTrace();
							    Toast.makeText(getApplicationContext(), "DCN data convert to JSONObject fail", Toast.LENGTH_SHORT).show();
						    }
						} else if ("1007".equals(mDCN.error)) {// 1007
							Toast.makeText(getApplicationContext(), "DCN parameter error (1007)", Toast.LENGTH_LONG)
									.show();
						} else if ("300003".equals(mDCN.error)) {// Cookie过期
							CamtalkCgiUtil.showCookieTimeoutDialog(CamtalkFunctionSettingFastdialActivity.this, mNumber, mIp);
						} else if ("9998".equals(mDCN.error)) {// OTA升级
							CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(CamtalkFunctionSettingFastdialActivity.this, mNumber, mIp);
						} else {// 其他错误码都弹toast
							Toast.makeText(
									getApplicationContext(),
									new StringBuilder(getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN))
											.append("(").append(mDCN.error).append(")").toString(), Toast.LENGTH_SHORT)
									.show();
						}
						// Runs for every error code, but only for messages from this device.
						hideWaitProgressDialog();
					}
				}
			});
		}
	}

	/**
	 * Batched messages are not handled; this screen reacts only to single DCN messages.
	 */
	public void processMsgs(String type, List<PushMessage> msgs) {

	}

	/**
	 * Receives direct-IP replies. After the finishing check, every path ends in
	 * hideWaitProgressDialog.
	 */
	public void onResponse(CamtalkCgiUtil.CamtalkCgiResponse response) {
		if (isFinishing()) {
			Print.w(TAG, "this activity was finish, so onResponse return;");
			return;
		}

		// A transport exception or any status other than 200 shows the retry prompt; the body is
		// not read.
		if (response.exception != null || 200 != response.httpResponseCode) {
			ReLoading();
			Toast.makeText(this, R.string.STR_MMS_CREATE_CONV_NO_NETWORK, Toast.LENGTH_SHORT).show();
		} else {
			// check camtalk-session-timeout head
			List<String> timeoutStrs = response.httpReqponseHeader.get("x-camtalk-session-timeout");
			// Only the first header value counts, compared case-insensitively, so "TRUE" and
			// "true" both trigger; a missing header becomes "".
			String timeoutStr = timeoutStrs == null ? "" : timeoutStrs.get(0).toLowerCase(Locale.US);

			// check ota head
			List<String> upgradeStrs = response.httpReqponseHeader.get("x-camtalk-ota-upgrade");
			String upgradeStr = upgradeStrs == null ? "" : upgradeStrs.get(0).toLowerCase(Locale.US);

			// Session timeout wins over OTA upgrade; the helper's cookie is cleared before the
			// dialog is shown.
			if ("true".equals(timeoutStr)) {
				// timeout
				mCamtalkCgiUtil.setCookie(null);
				CamtalkCgiUtil.showCookieTimeoutDialog(this, mNumber, mIp);
			} else if ("true".equals(upgradeStr)) {
				// upgrade
				CamtalkCgiUtil.showOtaUpgradeDialogToDeviceInfo(this, mNumber, mIp);
			} else {
				try {
					JSONObject jo = new JSONObject(response.content);
					switch (response.requestType) {
					// Fetch reply: {"emergencylistT":[{"number":"A"},{"number":"B"}]} gives elist1
					// "A" and elist2 "B". With fewer than two entries, getJSONObject throws and
					// the catch below shows a toast.
					case 10:// 获取elist
						emergencylistT = jo.getJSONArray("emergencylistT");
						elist1 = emergencylistT.getJSONObject(0).getString("number");
						elist2 = emergencylistT.getJSONObject(1).getString("number");
						initContact();
						setupContactInfo(elist1, elist2);
						break;
					// Set reply: the body is parsed but not read, and the slots show the values
					// already stored when the request was sent.
					case 11:// 设置elist
						setupContactInfo(elist1, elist2);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.STR_LOGIN_FAILED, Toast.LENGTH_SHORT).show();
				}
			}

		}
		hideWaitProgressDialog();
	}

	private void initContact() {
		mContactManager = ContactManagerImpl.getInstance();
	}

	/**
	 * Falls back to the raw number when there is no matching contact or the contact has no display
	 * name.
	 */
	private void getNickname(Contact contact, String elist_number, TextView textView) {
		String nickname = null;
		if (contact != null) {
			nickname = contact.getDisplayName();
		}
		if (nickname != null) {
			textView.setText(nickname);
			return;
		} else {
			textView.setText(elist_number);
		}
	}

	/**
	 * With no matching contact the image view is left as it is. Otherwise the cache key is the
	 * photo id when it is positive (type 502), or else the contact id (type 501).
	 */
	private void loadHeaderImg(Contact contact, String elist_number, ImageView imageView) {
		if(contact != null) {
			int type = 0;
			String contactNumber = elist_number;
            String key = null;
            if (contact.getPhotoId() > 0) {
                type = 502;
                key = String.valueOf(contact.getPhotoId());
            } else {
                type = 501;
                key = String.valueOf(contact.contactId);
            }
            if(type != 0) {
				ImageRequest req = new ImageRequest();
				req.type = type;
				req.requester = contactNumber;
				req.key = key;
				req.isSquare = false;
                // Only a cached bitmap is used here; on a miss the default header drawable is
                // shown.
                ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
                if(imgResult != null && imgResult.getBitmap() != null) {
                    imageView.setImageBitmap(imgResult.getBitmap());
                } else {
                    imageView.setImageResource(R.drawable.contact_header);
                }
			}
		}
	}

	/**
	 * Created once and reused. It cannot be cancelled, so it stays up until a reply, an error or
	 * the timeout hides it.
	 */
	private void showWaitProgressDialog() {
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = new ProgressDialog(this);
			mWaitProgressDialog.setCancelable(false);
			mWaitProgressDialog.setCanceledOnTouchOutside(false);
			mWaitProgressDialog.setMessage(getString(R.string.CAMTALK_STR_LOADING));
		}
		mWaitProgressDialog.show();
	}

	private void hideWaitProgressDialog() {
		if (mWaitProgressDialog != null)
			mWaitProgressDialog.dismiss();
	}

	/**
	 * Unlike the wait dialog, this one can be dismissed by the user, and its text is replaced on
	 * each call.
	 */
	private void showResponseDialog(String response) {
		if (mCgiResponseDialog == null) {
			mCgiResponseDialog = new ProgressDialog(this);
			mCgiResponseDialog.setCancelable(true);
			mCgiResponseDialog.setCanceledOnTouchOutside(true);
		}
		mCgiResponseDialog.setMessage(response);
		mCgiResponseDialog.show();
	}

	/**
	 * The retry resends the same fetch as onCreate and stores the new request id, so later send
	 * results are matched to it.
	 */
	private void ReLoading() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.CAMTALK_STR_LOAD_FAILURE);
		builder.setPositiveButton(R.string.CAMTALK_STR_LOAD_RETRY,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 为数据加载过程设置进度转盘
						showWaitProgressDialog();
						if (mIp == null) {
							mRequestId = Freepp.http_kit.sendMessage(mNumber,
									CamtalkDcnUtil.getDcn(mPassword, "elist"));
						} else {
							mCamtalkCgiUtil.getElist();
						}
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.CAMTALK_STR_LOAD_CANCEL,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}
}
