/*
 * Runs a device-binding handshake over the LanriNia SDK, keeps LAN neighbor listeners informed and
 * holds the hashing helpers the handshake uses. A caller starts with a public bindToDevice. That
 * call opens a local connection; onSuccess sends device_info, and onResponse passes each reply to
 * callback_handler. The device_info reply makes callback_handler compute an auth hash and send
 * user_info, and the user_info reply ends the flow at STEP_WAIT_SERVER_NOTIFY. The callbacks share
 * mCurrentStep, connecting, both retry counters, mAccount and mBindingCallback. Failures retry
 * once after a wait and then report an error that resets the step.
 */
package com.elvefen.faces.android.manager.nim;

import android.text.TextUtils;

import com.LanriNia.LanriNia;
import com.LanriNia.LanriNiaCommand;
import com.LanriNia.callback.SendCommandCallback;
import com.LanriNia.callback.LanriNiaCallback;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.mediatek.elian.ElianNative;
import com.rendara.Peer;
import com.rendara.callback.ConnectCallback;
import com.rendara.callback.DisconnectCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manager registers itself as the listener for its own LanriNia instance, its local connects
 * and its sends, so every SDK event comes back to the methods below.
 */
public class LanriNiaManager implements LanriNiaCallback, SendCommandCallback, ConnectCallback {

	/**
	 * Command names sent by send_command and matched by name in callback_handler.
	 */
	public class SmartLinkCommands {
		public static final String USER_INFO = "user_info";
		public static final String DEVICE_INFO = "device_info";
		public static final String SCAN_LIST = "scan_list";
	}

	private static final String TAG = LanriNiaManager.class.getSimpleName();

	/**
	 * Created on the first getInstance call, and every later call returns that same object.
	 */
	protected static LanriNiaManager _instance = null;

	/**
	 * Step values passed to LanriNiaBindingCallback.updateStatus; reportError always drops back to
	 * STEP_INITIAL.
	 */
	public static final int STEP_INITIAL = 0;
	public static final int STEP_CONNECT_DEVICE = 1;
	public static final int STEP_GET_DEVICE_INFO = 2;
	public static final int STEP_SEND_USER_INFO = 3;
	public static final int STEP_WAIT_SERVER_NOTIFY = 0x4;

	/**
	 * Keys of the map delivered with STEP_SEND_USER_INFO: the device's "did" and "devid" fields.
	 */
	public static final String DATA_KEY_DID = "data.key.did";
	public static final String DATA_KEY_DEVICE_IDENTITY = "data.key.device.identity";

	public static final String ERROR_UNKNOWN = "error.unknown";
	public static final String ERROR_CONNECT_LOCAL = "error.connect.local";
	public static final String ERROR_GET_DEVICE_INFO = "error.get.device.info";
	public static final String ERROR_SEND_USER_DATA = "error.send.user.data";

	protected String ALIAS = "JoinMe_Test_Phone";
	protected String DEVICE_TYPE = "Android_App";
	protected String NOUNCE = "testNounce";

	public static final String ALGORITHM = "sha-256";

	private final SecureRandom mNonceRandom = new SecureRandom();

	/**
	 * Reset by initAccountInfo; onResponse also clears the send count, and onSuccess clears the
	 * connect count.
	 */
	private int retrySendCommandCount = 0;
	private int retryLocalConnectCount = 0;

	/**
	 * With MAX_RETRY at 1, each counter allows one retry, made after a 3000 ms sleep.
	 */
	private int MAX_RETRY = 1;
	private int WAITTING_TIME = 3 * 1000;



	private String mUserIdentityType = "email";
	private NIMAccount mAccount = null;

	private int mCurrentStep = STEP_INITIAL;
	/**
	 * Set true by onSuccess and false on disconnect or final connect failure; onError uses it to
	 * choose between resending and reconnecting.
	 */
	private boolean connecting = false;

	private ElianNative mySmartConfig = new ElianNative();
	private LanriNia myLanriNia = new LanriNia(this);

	/**
	 * Replaced by each public bindToDevice call and set to null after the user_info reply, so
	 * later steps are not reported.
	 */
	private LanriNiaBindingCallback mBindingCallback;

	private List<LanriNiaNeighborChangedCallback> mNeighborChangedCallbackList;

	public interface LanriNiaBindingCallback {
		/**
		 * Callback function for Smart Agent Binding Progress Status updating
		 * 
		 * @param peerId
		 *            the peerId of SSDP Client
		 * @param step
		 *            the current sending command step
		 * @param errorMsg
		 *            the error message
		 * @param data
		 *            data required for the connection (DID and device.identity)
		 */
		public void updateStatus(String peerId, int step, String errorMsg, Map<String, String> data);
	}

	public interface LanriNiaNeighborChangedCallback {
		public void updateNeighbor(List<Peer> list);
	}

	/**
	 * Throws if the native library fails to load, so getInstance throws as well and no instance is
	 * stored.
	 */
	protected LanriNiaManager() {
		if (!ElianNative.LoadLib()) {
			throw new RuntimeException("Can not load Elian Native Library.");
		}

		mNeighborChangedCallbackList = new ArrayList<LanriNiaNeighborChangedCallback>();
	}

	public static LanriNiaManager getInstance() {
		if (_instance == null) {
			_instance = new LanriNiaManager();
		}
		return _instance;
	}

	public ElianNative getSmartConfig() {
		return mySmartConfig;
	}

	public LanriNia getLanriNia() {
		return myLanriNia;
	}

	public void addNeighborChangeCallback(LanriNiaNeighborChangedCallback neighborChangedCallback) {
		mNeighborChangedCallbackList.add(neighborChangedCallback);
	}

	public void removeNeighborChangeCallback(LanriNiaNeighborChangedCallback neighborChangedCallback) {
		if (mNeighborChangedCallbackList.contains(neighborChangedCallback)) {
			mNeighborChangedCallbackList.remove(neighborChangedCallback);
		}
	}

	/**
	 * Opens SSDP discovery on port 1900; stopSmartLink passes 0 to ssdpEnable to turn it off
	 * again.
	 */
	public void initialSmartLink() {
		myLanriNia.ssdpSetPort(1900);
		myLanriNia.ssdpEnable(1);
	}

	public void stopSmartLink() {
		myLanriNia.ssdpEnable(0);
	}

	/**
	 * Reads the identity type from config, defaulting to "email". Then it sets the SSDP identity,
	 * device type and a 10 s request timeout, and clears both retry counters so a new bind starts
	 * fresh.
	 */
	public void initAccountInfo(NIMAccount account) {
		mAccount = account;
		mUserIdentityType = Freepp.getConfig().getString("key.cur.account.type", "email");

		myLanriNia.ssdpSetUuId(account.getUid());
		myLanriNia.ssdpSetUserAccount(account.getIdentity(), ALIAS);
		myLanriNia.setDevType(DEVICE_TYPE);
		myLanriNia.setRequestTimeout(10 * 1000L);

		retrySendCommandCount = 0;
		retryLocalConnectCount = 0;
	}

	/**
	 * Switch the steps and then call the step in Binding Callback Object.
	 * 
	 * @param peerId
	 * @param step
	 */
	private void switchStep(String peerId, int step) {
		mCurrentStep = step;

		if (mBindingCallback != null) {
			mBindingCallback.updateStatus(peerId, mCurrentStep, null, null);
		}
	}

	private void switchStep(String peerId, int step, Map<String, String> data) {
		mCurrentStep = step;

		if (mBindingCallback != null) {
			mBindingCallback.updateStatus(peerId, mCurrentStep, null, data);
		}
	}

	/**
	 * The step is reset before notifying, so the listener sees STEP_INITIAL together with the
	 * error text.
	 */
	private void reportError(String peerId, String errorMsg) {
		mCurrentStep = STEP_INITIAL;
		if (mBindingCallback != null) {
			mBindingCallback.updateStatus(peerId, mCurrentStep, errorMsg, null);
		}
	}

	/**
	 * Returns null for steps other than GET_DEVICE_INFO and SEND_USER_INFO. In onError it runs as
	 * reportError's argument, before reportError resets the step, so it still sees the failing
	 * step.
	 */
	private String getErrorMsg() {
		String errMsg = null;

		switch (mCurrentStep) {
			case STEP_GET_DEVICE_INFO : {
				errMsg = ERROR_GET_DEVICE_INFO;
				break;
			}
			case STEP_SEND_USER_INFO : {
				errMsg = ERROR_SEND_USER_DATA;
				break;
			}
		}
		return errMsg;
	}

	private void updateNeighborChanged() {
		if (mNeighborChangedCallbackList == null) {
			return;
		}
		// The peer list is fetched again for each listener.
		for (LanriNiaNeighborChangedCallback callback : mNeighborChangedCallbackList) {
			callback.updateNeighbor(myLanriNia.getPeerListInCurrentLAN());
		}
	}

	@Override
	public void onSsdpNeighborChanged() {
		Print.e(TAG, "SSDP list is changed");
		updateNeighborChanged();
	}

	@Override
	public void onDisconnected(String peerId, int cid, int reason) {
		Print.e(TAG, "onDisconnected: peerId = " + peerId + ", reason = " + myLanriNia.getDescription(reason) + "(" + reason + ")");
		connecting = false;
	}

	@Override
	public void onReceivedCommand(String peerId, int cid, LanriNiaCommand cmd) {
		Print.e(TAG, "onReceivedCommand: peerId =" + peerId);
		String text = "RECV <- " + cmd.getCmd();
		Print.e(TAG, text);
		cmd.showInfo();
	}

	@Override
	public void onLogCallback(String tag, int lvl, String content) {
		// SDK levels map as 2 to info, 4 to warn, 8 to error; any other value logs at debug.
		if (lvl == 2)
			Print.i(tag, content);
		else if (lvl == 4)
			Print.w(tag, content);
		else if (lvl == 8)
			Print.e(tag, content);
		else
			Print.d(tag, content);
	}

	@Override
	public void onSendOut(String peerId, LanriNiaCommand cmd) {
		Print.i(TAG, "[ SEND ] -> " + cmd.getCmd());
		cmd.showInfo();
	}

	@Override
	public void onResponse(String peerId, LanriNiaCommand cmd) {
		Print.i(TAG, "[ RECV ] <- " + cmd.getCmd());
		cmd.showInfo();

		// Clearing the count here gives each next command its own full retry allowance.
		retrySendCommandCount = 0;
		callback_handler(peerId, cmd);
	}

	/**
	 * Example: the first failure with connecting true sleeps 3 s, raises the count to 1 and
	 * resends the same fields; a second failure fails 1 < 1 and reports the step's error. When not
	 * connected, it reconnects instead and leaves the send count unchanged.
	 */
	@Override
	public void onError(String peerId, LanriNiaCommand cmd, int reason) {
		if (retrySendCommandCount < MAX_RETRY) {
			try {
				Thread.sleep(WAITTING_TIME);

				if (connecting) {
					Print.e(TAG, "[ Send " + cmd.getCmd() + " Error, Retrying... ], round = " + ++retrySendCommandCount);
					send_command(peerId, cmd.getCmd(), cmd.getCmdType(), cmd.getClasses(), cmd.getVal());
				} else {
					++retryLocalConnectCount;
					Print.e(TAG, "[ Retry Send " + cmd.getCmd() + " Error ], not connect yet ! prepare to retry local connection ...");
					bindToDevice(peerId);
				}
			} catch (InterruptedException e) {
				// An interrupted wait is only logged; neither a retry nor an error report follows.
				Print.e(TAG, "[ Send Command Error ], command = " + cmd.getCmd() + ", peerId = " + peerId + ", reason = " + myLanriNia.getDescription(reason));
				e.printStackTrace();
			}
		} else {
			cmd.showInfo();
			reportError(peerId, getErrorMsg());
		}
	}

	@Override
	public void onSuccess(String peerId, int cid) {
		// Connected: the connect count is cleared and device_info is requested as type 1, class 4.
		connecting = true;
		Print.i(TAG, "[ Local Connect Success ] : peerId = " + peerId + ", cid = " + cid);

		retryLocalConnectCount = 0;
		switchStep(peerId, STEP_GET_DEVICE_INFO); // Set the STEP flag
		send_command(peerId, SmartLinkCommands.DEVICE_INFO, 1, 4, null);
	}

	@Override
	public void onFailure(String peerId, int cid) {
		// Same one-retry pattern as onError. After that, the listener gets ERROR_CONNECT_LOCAL and
		// the cid is logged as the error code.
		if (retryLocalConnectCount < MAX_RETRY) {
			try {
				Thread.sleep(WAITTING_TIME);
				Print.e(TAG, "[ Local Connect Error, Retrying... ], round = " + ++retryLocalConnectCount);
				bindToDevice(peerId);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Print.e(TAG, "[ Local Connect Error ] : peerId = " + peerId + ", error = " + myLanriNia.getDescription(cid) + "(" + cid + ")");
			reportError(peerId, ERROR_CONNECT_LOCAL);
			connecting = false;
		}
	}

	public void bindToDevice(NIMAccount account, String peerId, LanriNiaBindingCallback bindingCallback) {
		// The callback is stored before the null check, so it is replaced even when the call
		// throws.
		mBindingCallback = bindingCallback;

		if (account == null) {
			throw new RuntimeException("Empty Account!!!");
		}

		initAccountInfo(account);

		bindToDevice(peerId);
	}

	/**
	 * Reuses the account from an earlier initAccountInfo or bind call and throws if none was
	 * given.
	 */
	public void bindToDevice(String peerId, LanriNiaBindingCallback bindingCallback) {
		mBindingCallback = bindingCallback;

		if (mAccount == null) {
			throw new RuntimeException("Empty Account!!!");
		}

		initAccountInfo(mAccount);

		bindToDevice(peerId);
	}

	/**
	 * Also used for retries; it leaves the counters alone, so the retry limits hold across
	 * reconnects.
	 */
	private void bindToDevice(String peerId) {
		switchStep(peerId, STEP_CONNECT_DEVICE); // Set the STEP flag
		myLanriNia.localConnect(peerId, this);
	}

	public void send_command(String peerId, String cmd, int cmdtype, int classes, String val) {
		Print.i(TAG, "[ Start Send Command ] : " + peerId);

		LanriNiaCommand cmdObj = new LanriNiaCommand();
		cmdObj.setCmd(cmd).setCmdType(cmdtype).setClasses(classes);

		// A null val leaves the command without a value.
		if (val != null) {
			cmdObj.setVal(val);
		}
		myLanriNia.sendCommand(peerId, cmdObj, this);
	}

	private void callback_handler(String peerId, LanriNiaCommand response) {
		String cmd = response.getCmd();

		switch (cmd) {
			// scan_list replies are only logged entry by entry; bad JSON is logged and ignored.
			case SmartLinkCommands.SCAN_LIST : {
				JSONArray wifiAPList = null;

				try {
					JSONObject jsonobj = new JSONObject(response.getVal());
					wifiAPList = jsonobj.getJSONArray("wifi_ap"); // array of
																	// objects.

					for (int i = 0; i < wifiAPList.length(); i++) {
						JSONObject obj = wifiAPList.getJSONObject(i);
						Print.i(TAG, obj + "\n");
					}
				} catch (Exception e) {
					Print.e(TAG, "[ SCAN_LIST ] Response json object error !");
				} // try and catch json format

				break;
			}
			case SmartLinkCommands.DEVICE_INFO : {
				Map<String, String> data = new HashMap<String, String>();
				try {
					JSONObject jsonobj = new JSONObject(response.getVal());

					// "devid" becomes the device identity and "did" the key that is folded into
					// the outer hash.
					final String didInfo = jsonobj.get("devid").toString();
					final String didKey = jsonobj.get("did").toString();

					String identity = mAccount.getIdentity();
					// Mobile identities lose a leading plus, e.g. "+123" becomes "123".
					if (mUserIdentityType.equals("mobile") && identity.startsWith("+")) {
						identity = identity.substring(1);
					}

					data.put(DATA_KEY_DID, didKey);
					data.put(DATA_KEY_DEVICE_IDENTITY, didInfo);

					switchStep(peerId, STEP_SEND_USER_INFO, data); // Set the
																	// STEP flag

					final String nonce = generateNonce();
					// auth = H(H(type + ":" + identity + nonce + uid + devid) + did), where H is
					// Base64 SHA-256; identity, nonce, uid and devid are joined with no separator.
					String partialAuthString = mUserIdentityType + ":" + identity + nonce + mAccount.getUid() + didInfo;
					String authString = hashFunction(
							hashFunction(partialAuthString, ALGORITHM) + didKey,
							ALGORITHM);
					// Sent as type 1, class 3 with the type, stripped identity, auth hash and
					// nonce in a JSON string.
					send_command(
							peerId,
							SmartLinkCommands.USER_INFO,
							1,
							3,
							"{\"type\":\"" + mUserIdentityType + "\",\"usrid\":\"" + identity + "\",\"auth\":\"" + authString + "\",\"nonce\":\"" + nonce + "\"}"
							);
				} catch (Exception e) {
					// Any failure here, such as a missing field, is only logged; no error is
					// reported, so the listener is left at the last step it was sent.
					Print.e(TAG, "[ DEVICE_INFO ] Response json object error !");
				} // try and catch json format

				break;
			}
			case SmartLinkCommands.USER_INFO : {
				// Final step: after reporting it, the callback is dropped, ending this bind's
				// status updates.
				switchStep(peerId, STEP_WAIT_SERVER_NOTIFY);
				mBindingCallback = null;
				break;
			}
			default : {
				break;
			}
		}
	}

	/**
	 * Empty or null peer ids are ignored; the disconnect outcome then sets connecting.
	 */
	public void SmartLink_disconnect(String peerId) {
		if (TextUtils.isEmpty(peerId)) {
			return;
		}

		myLanriNia.disconnectAll(peerId, new DisconnectCallback() {

			@Override
			public void onSuccess(String peerId, int cid) {
				Print.d(TAG, "[ Disconnect All Success ] : peerId = " + peerId + ", cid = " + cid);
				connecting = false;
			}

			@Override
			public void onFailure(String peerId, int cid, int reason) {
				Print.d(TAG, "[ Disconnect All Failure] : " + peerId + ", cid = " + cid + ", error = " + myLanriNia.getDescription(reason) + "(" + reason + ")");
				connecting = true;
			}

		});
	}

	/**
	 * 16 random bytes give a 32-character lowercase hex nonce.
	 */
	private String generateNonce() {
		byte[] bytes = new byte[16];
		mNonceRandom.nextBytes(bytes);
		return new String(Hex.encodeHex(bytes));
	}

	/**
	 * Hashes the UTF-8 bytes, writes them as hex, decodes that hex back to bytes and
	 * Base64-encodes them. A SHA-256 digest of 32 bytes gives 44 characters. Any caught exception
	 * yields "".
	 */
	private String hashFunction(String name, String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.reset();
			byte[] input = digest.digest(name.getBytes("UTF-8"));

			final int len = input.length;

			// Two hex characters per digest byte.
			final StringBuilder result = new StringBuilder(len << 1);

			for (int i = 0; i < len; i++) {
				// High nibble then low nibble, so byte 0xA7 becomes "a7".
				result.append(Character.forDigit((input[i] & 0xF0) >> 4, 16));
				result.append(Character.forDigit((input[i] & 0x0F), 16));
			}

			byte[] bs = Base64.encodeBase64(Hex.decodeHex(result.toString().toCharArray()));

			String value = new String(bs, "UTF-8");

			return value;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Case-insensitive match against six fixed type names; a null argument throws when
	 * equalsIgnoreCase is called on it.
	 */
	public boolean isLegalDeviceType(String deviceType) {
		return deviceType.equalsIgnoreCase("Camera") || deviceType.equalsIgnoreCase("SmartPlug") || deviceType.equalsIgnoreCase("Robot")
				|| deviceType.equalsIgnoreCase("WIPCG-216N") || deviceType.equalsIgnoreCase("WSMM-109A") || deviceType.equalsIgnoreCase("WSMM-109");
	}

}
