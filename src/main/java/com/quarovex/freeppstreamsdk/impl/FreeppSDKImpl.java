/*
 * Implements the SDK's public calls as thin wrappers over the native FreePPJNI engine held in
 * m_sdk. On the way in, Java arrays and sets become JSON array strings or comma-joined strings; on
 * the way out, JSON or comma-separated text from the engine is parsed, and empty engine strings
 * are mostly mapped to null. Errors found on the Java side are kept per thread and reported once
 * by getLastErrorCode, which otherwise asks the engine. Methods dereference m_sdk and m_context,
 * so both must be set first, and createUiHandler must run before createVideoView.
 */
package com.quarovex.freeppstreamsdk.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.quarovex.freeppmobile.jni.FreePPJNI;
import com.quarovex.freeppmobile.jni.ViERenderer;
import com.quarovex.freeppsdk.EventListener;
import com.quarovex.freeppsdk.FreeppSDK;
import com.quarovex.freeppsdk.Group;
import com.quarovex.freeppsdk.MimeType;
import com.quarovex.freeppsdk.UserProfile;
import com.quarovex.freeppsdk.receiver.NetworkReceiver;
import com.quarovex.freeppsdk.util.Print;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FreeppSDKImpl extends FreeppSDK {

	/**
	 * Per-thread pending error code where 0 means none, so a code recorded on one thread is never
	 * reported to a caller on another thread.
	 */
	private static final ThreadLocal<Integer> LAST_ERROR_CODE = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	public Context m_context;

	private final int DEFAULT_MAX_GROUP_MEMBER = 150;
	public FreePPJNI m_sdk;
	private String m_appKey;
	private Handler m_uiHandler;
	private Map<String, String> m_parameters = new ConcurrentHashMap<String, String>();
	protected EventListener m_freeppSdkEventListener = null;
	protected NetworkReceiver.NetWorkListener m_freeppSdkNetWorkListener = null;
	private long m_serialNumber = 0;
	private String TAG = this.getClass().getSimpleName();

	protected FreeppSDKImpl() {
	}

	/**
	 * Binds the handler to the application's main looper, so work posted through it runs on the UI
	 * thread whichever thread calls this.
	 */
	public void createUiHandler(Context context) {
		m_uiHandler = new Handler(context.getApplicationContext().getMainLooper());
	}

	/**
	 * Posts renderer setup to the UI thread and returns at once, so setVideoDisplay has not yet
	 * run when this method returns.
	 */
	public void createVideoView() {

		m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				ViERenderer.CreateLocalRenderer(m_context);
				ViERenderer.CreateRemoteRenderer(m_context, false);
				SurfaceView previewView = ViERenderer.GetLocalView();
				SurfaceView showView = ViERenderer.GetRemoteView();
				m_sdk.setVideoDisplay(previewView, showView);
			}
		});
	}
	
	/**
	 * Same setup as createVideoView, but it runs synchronously on the calling thread and does not
	 * use m_uiHandler.
	 */
	public void newCallcreateVideoView(){
		ViERenderer.CreateLocalRenderer(m_context);
		ViERenderer.CreateRemoteRenderer(m_context, false);
		SurfaceView previewView = ViERenderer.GetLocalView();
		SurfaceView showView = ViERenderer.GetRemoteView();
		m_sdk.setVideoDisplay(previewView, showView);
	}

	/**
	 * Returns true only when at least one value is given and none is null or empty; otherwise it
	 * records -11 for this thread. For example, ("a", "") fails on the second value and returns
	 * false.
	 */
	protected boolean notEmptyOrSetLastErrorCode(String... values) {
		if (values == null || values.length == 0) {
			LAST_ERROR_CODE.set(-11);
			return false;
		}
		for (String value : values) {
			if (TextUtils.isEmpty(value)) {
				LAST_ERROR_CODE.set(-11);
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes hidden to the engine as 1 or 0 and maps an empty result to null; it is synchronized
	 * on this instance, so concurrent binds run one at a time.
	 */
	@Override
	public synchronized String bindAppAccount(String accountId, boolean hidden, String authData, String serverUrl) {
		String bindResult = m_sdk.bindAppAccount(accountId, hidden ? 1 : 0, authData, serverUrl);
		if (bindResult == null || bindResult.length() <= 0) {
			return null;
		}
		return bindResult;
	}

	/**
	 * Sends the IDs as a JSON array string, for example ["a","b"], and copies each key and value
	 * of the returned JSON object into a new map. On a parse failure it records -11 and returns
	 * whatever entries were copied before the failure, possibly none.
	 */
	@Override
	public Map<String, String> queryFreePPIDByAppAccount(String[] accountIdArr) {
		Map<String, String> rt = new HashMap<String, String>();
		JSONArray accountArr = new JSONArray();
		for (String id : accountIdArr) {
			accountArr.put(id);
		}
		String accountIdArrStr = accountArr.toString();
		String QueryFreePPIDByAccount = m_sdk.QueryFreePPIDByAccount(accountIdArrStr);
		try {
			JSONObject jsonObject_rt = new JSONObject(QueryFreePPIDByAccount);
			for (Iterator iterator = jsonObject_rt.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String value = jsonObject_rt.getString(key);
				rt.put(key, value);
			}
		} catch (JSONException e) {
			LAST_ERROR_CODE.set(-11);
		}
		return rt;
	}

	/**
	 * Works like queryFreePPIDByAppAccount in the other direction, with the same -11 code and
	 * possibly partial map on a parse failure.
	 */
	@Override
	public Map<String, String> queryAppAccountByFreePPID(String[] FreeppIDArr) {
		Map<String, String> rt = new HashMap<String, String>();
		JSONArray accountArr = new JSONArray();
		for (String id : FreeppIDArr) {
			accountArr.put(id);
		}
		String accountStr = m_sdk.QueryAccountByFreeppID(accountArr.toString());

		try {
			JSONObject jsonObject_rt = new JSONObject(accountStr);
			for (Iterator iterator = jsonObject_rt.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String value = jsonObject_rt.getString(key);
				rt.put(key, value);
			}
		} catch (JSONException e) {
			LAST_ERROR_CODE.set(-11);
		}
		return rt;
	}

	@Override
	public int setParameter(String parameterName, String parameterValue) {
		return m_sdk.setParameter(parameterName, parameterValue);
	}
	
	@Override
	public void setNickName(String name) {
		m_sdk.setNickName(name);
	}
	
	/**
	 * Maps both a null and an empty engine value to null.
	 */
	public String getParameter(String key) {
		String parameter = m_sdk.getParameter(key);
		if (parameter != null && parameter.length() > 0) {
			return parameter;
		}
		return null;
	}

	@Override
	public void DisableModule(int moduleType) {
		m_sdk.DisableModule(moduleType);
	}

	@Override
	public int SetPemPath(String pemPath) {
		return m_sdk.SetPemPath(pemPath);
	}

	/**
	 * An empty array is sent as an empty string rather than "[]"; any other array is sent as a
	 * JSON array string.
	 */
	@Override
	public void clearMessage(String[] stringIdArr) {
		if (stringIdArr.length == 0) {
			m_sdk.clearMessage("");
		} else {
			JSONArray idArr = new JSONArray();
			for (String id : stringIdArr) {
				idArr.put(id);
			}
			m_sdk.clearMessage(idArr.toString());
		}
	}

	@Override
	public void checkNewMessage() {
		m_sdk.checkNewMessage();
	}

	/**
	 * Joins IDs with commas and no spaces, adding a separator only when another element follows,
	 * so {"a","b","c"} becomes "a,b,c"; an empty engine result becomes null.
	 */
	@Override
	public String createGroupChat(String groupName, String[] freeppID) {
		String freeppIDStr = "";
		for (int i = 0; i < freeppID.length; i++) {
			freeppIDStr += freeppID[i];
			if (i + 1 < freeppID.length) {
				freeppIDStr += ",";
			}
		}

		String createGroupChat = m_sdk.createGroupChat(groupName, freeppIDStr);

		if (createGroupChat != null && createGroupChat.length() > 0) {
			return createGroupChat;
		} else {
			return null;
		}
	}

	/**
	 * For a file MIME type, attachedFiles must name an existing, readable regular file; otherwise
	 * -22 is recorded and null returned without calling the engine.
	 */
	@Override
	public String sendMessage(String receiver, String mimeType, String subject, String attachedFiles, String reserved) {
		if (MimeType.buildMimeType(mimeType).isFile()) {
			File file = new File(attachedFiles);
			if (!file.exists() || !file.isFile() || !file.canRead()) {
				LAST_ERROR_CODE.set(-22);
				return null;
			}
		}

		// Null optional arguments become empty strings before the native call.
		if (attachedFiles == null) {
			attachedFiles = "";
		}
		if (reserved == null) {
			reserved = "";
		}
		if (subject == null) {
			subject = "";
		}
		String sendMessage = m_sdk.sendMessage(receiver, mimeType, subject, attachedFiles, reserved);
		if (sendMessage != null && sendMessage.length() > 0) {
			return sendMessage;
		} else {
			return null;
		}
	}

	/**
	 * Applies the same file check, -22 code and null handling as sendMessage, but sends to a group
	 * name.
	 */
	@Override
	public String sendGroupMessage(String groupName, String mimeType, String subject, String attachedFiles, String reserved) {
		if (MimeType.buildMimeType(mimeType).isFile()) {
			File file = new File(attachedFiles);
			if (!file.exists() || !file.isFile() || !file.canRead()) {
				LAST_ERROR_CODE.set(-22);
				return null;
			}
		}

		if (attachedFiles == null) {
			attachedFiles = "";
		}
		if (reserved == null) {
			reserved = "";
		}
		if (subject == null) {
			subject = "";
		}
		String sendGroupMessage = m_sdk.sendGroupMessage(groupName, mimeType, subject, attachedFiles, reserved);
		if (sendGroupMessage != null && sendGroupMessage.length() > 0) {
			return sendGroupMessage;
		} else {
			return null;
		}
	}

	/**
	 * Joins IDs the same way as createGroupChat and returns the engine's status code unchanged.
	 */
	@Override
	public int joinGroupChat(String groupId, String[] freeppID) {
		String freeppIDStr = "";
		for (int i = 0; i < freeppID.length; i++) {
			freeppIDStr += freeppID[i];
			if (i + 1 < freeppID.length) {
				freeppIDStr += ",";
			}
		}
		int joinGroupChat = m_sdk.joinGroupChat(groupId, freeppIDStr);
		return joinGroupChat;
	}

	@Override
	public int leaveGroupChat(String groupId) {
		return m_sdk.leaveGroupChat(groupId);
	}

	@Override
	public int reportMessageStatus(String messageId, String mimeType, int status) {
		int reportMessageStatus = m_sdk.reportMessageStatus(messageId, mimeType, status);
		return reportMessageStatus;
	}

	/**
	 * The engine fills the new Group and returns its members as a comma-separated string; the
	 * result is null unless that string is non-null and a group ID was set. Duplicate IDs collapse
	 * into one set entry, and an empty member string yields a set holding one empty string.
	 */
	public Group getGroupChatInfo(String groupId) {
		Group group = new Group();
		String groupChatInfo = m_sdk.getGroupChatInfo(groupId, group);
		if (groupChatInfo != null && group.getGroupId() != null && group.getGroupId().length() > 0) {
			Set<String> members = new HashSet<String>();
			String[] split = groupChatInfo.split(",");
			for (String member : split) {
				Print.i(TAG, member);
				if (split.length > 0) {
					members.add(member);
				}
			}
			group.setMemberList(members);
			return group;
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a null or empty ID; otherwise it always returns a profile, which stays
	 * empty if the bytes cannot be decoded or the array is empty. Only the first array element is
	 * read, and a missing "av" throws after the earlier setters have run, leaving a partly filled
	 * profile.
	 */
	@Override
	public UserProfile GetUserProfile(String freepp) {
		UserProfile userProfile = new UserProfile();

		String utfGet = null;
		byte[] userGet = null;
		if (freepp != null && freepp.length() > 0) {
			JSONArray idArr = new JSONArray();
			idArr.put(freepp);
			String frpID = idArr.toString();
			userGet = m_sdk.getUserProfiles(frpID);
			try {
				utfGet = new String(userGet, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (utfGet == null) {
				return userProfile;
			}
			try {
				JSONArray jsonArray1 = new JSONArray(utfGet);
				if (jsonArray1.length() > 0) {
					JSONObject jsonObject = jsonArray1.getJSONObject(0);
					userProfile.setFreepp(jsonObject.optString("frp"));
					userProfile.setNickname(jsonObject.optString("nkn"));
					userProfile.setUserName(jsonObject.optString("urn"));
					// optInt gives 0 for a missing "pv", so the version becomes "0"; "av" uses
					// getInt and has no such default.
					userProfile.setProfile_version(String.valueOf(jsonObject.optInt("pv")));
					userProfile.setAvatar_version(String.valueOf(jsonObject.getInt("av")));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return userProfile;
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a null or empty set, and empty IDs are left out of the request. Parsed
	 * profiles pass through a HashSet, so list order need not match the engine's array, and
	 * duplicates collapse as UserProfile's equals and hashCode decide. A JSON error stops the loop
	 * but keeps the profiles already added.
	 */
	@Override
	public List<UserProfile> GetUserProfiles(Set<String> freeppIDSet) {
		String utfGet = null;
		byte[] userGet = null;
		if (freeppIDSet != null && freeppIDSet.size() > 0) {
			JSONArray idArr = new JSONArray();
			for (String id : freeppIDSet) {
				if (id.length() != 0) {
					idArr.put(id);
				}
			}
			String frpID = idArr.toString();
			userGet = m_sdk.getUserProfiles(frpID);

			try {
				utfGet = new String(userGet, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			Set<UserProfile> arrayList = new HashSet<UserProfile>();
			if (utfGet == null) {
				return new ArrayList<UserProfile>(arrayList);
			}

			try {
				JSONArray jsonArray1 = new JSONArray(utfGet);

				for (int i = 0, count = jsonArray1.length(); i < count; i++) {
					JSONObject jsonObject = jsonArray1.getJSONObject(i);

					UserProfile userProfile = new UserProfile();
					userProfile.setFreepp(jsonObject.optString("frp"));
					userProfile.setNickname(jsonObject.optString("nkn"));
					userProfile.setUserName(jsonObject.optString("urn"));
					userProfile.setProfile_version(String.valueOf(jsonObject.optInt("pv")));
					userProfile.setAvatar_version(String.valueOf(jsonObject.getInt("av")));
					arrayList.add(userProfile);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return new ArrayList<UserProfile>(arrayList);
		} else {
			return null;
		}
	}

	/**
	 * Splits on commas and trims each piece, so "a, b,a" gives {"a","b"}, while "a,,b" also holds
	 * an empty string; null or empty input gives an empty set.
	 */
	public Set<String> parseNumbers(String freeppNumbers) {
		if (TextUtils.isEmpty(freeppNumbers)) {
			return new HashSet<String>();
		}
		String[] temp = freeppNumbers.split(",");
		Set<String> resultSet = new HashSet<String>(temp.length);
		for (String number : temp) {
			resultSet.add(number.trim());
		}
		return resultSet;
	}

	/**
	 * Creates the parent directory of savePath, with any missing ancestors, before the download; a
	 * bare file name has no parent and skips this step.
	 */
	@Override
	public int downloadMessageAttachment(String messageId, int index, String savePath) {

		String savePth = new File(savePath).getParent();
		if (savePth != null) {
			File file = new File(savePth);
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		return m_sdk.downloadMessageAttachment(messageId, index, savePath);
	}

	@Override
	public int getLastErrorCode() {
		// Returns and clears this thread's code set in this class, if any; otherwise reads the
		// native engine's error code.
		int code = LAST_ERROR_CODE.get();
		if (code != 0) {
			// remove() resets the value to 0, so a recorded code is reported only once and later
			// calls fall through to the engine.
			LAST_ERROR_CODE.remove();
			return code;
		}
		return m_sdk.getLastErrorCode();
	}

	/**
	 * Decodes percent escapes and '+' as UTF-8; null or empty input is returned unchanged.
	 */
	private String urlDecode(String data) {
		try {
			if (!TextUtils.isEmpty(data)) {
				data = URLDecoder.decode(data, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * strURL picks the decoding: null or "1" decodes twice, "2" decodes once and then turns each
	 * remaining "%25" into "%", and any other value decodes once. For example, "%2541" gives "%41"
	 * and then "A" under "1", but only "%41" under "2".
	 */
	private String tempDecode(String data, String strURL) {

		String strNewURL = "";
		strNewURL = urlDecode(data);
		if (strURL != null && !"1".equals(strURL)) {
			if ("2".equals(strURL)) {
				strNewURL = strNewURL.replaceAll("%25", "%");
			} else if ("3".equals(strURL)) {

			}
		} else {
			strNewURL = urlDecode(strNewURL);
		}

		return strNewURL;
	}

	@Override
	public int logoutAppAccount() {
		return m_sdk.logoutAppAccount();
	}

	/**
	 * Replaces any code this thread has pending; setting 0 makes getLastErrorCode fall through to
	 * the engine.
	 */
	public void setLastErrorCode(int errorCode) {
		LAST_ERROR_CODE.set(errorCode);
	}

	/**
	 * Returns the raw engine value for "rootcs", so an empty value stays empty instead of becoming
	 * null as it would in getParameter.
	 */
	protected String getRootCsAddress() {
		String rootcsAddress = m_sdk.getParameter("rootcs");
		Print.i(TAG, "rootAddress = " + rootcsAddress);
		return rootcsAddress;
	}
}
