/*
 * Sends the device's contacts to the server and handles what the server returns. Contacts become a
 * JSON body of ids, names and lower-cased, deduplicated phones and emails, and the upload itself
 * goes through CommandManager in batches of at most 500. The id of the latest batch is kept so
 * that callBackListener reacts only to the response whose tag matches it.
 * onContactSynToServerComplete parses a JSON reply into Familiar records, passes them to
 * FamiliarManager and reports success or error to a bound UI handler and to the event center. One
 * shared instance is built when the class loads, and its constructor registers it as a logout
 * listener.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.LocalContactDao;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.Familiar;
import com.elvefen.faces.android.entity.SynContactNumberResult;
import com.elvefen.faces.android.http.HttpKit;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.http.command.UploadContact;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.FamiliarManager;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.push.message.IFM;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynToServerImpl implements ContactManager.SynToServer, LogoutManager.LogoutListener, NIMHttpCallbackListener, ProcessMessageListener {

	private static final String			TAG							= SynToServerImpl.class.getSimpleName();

	public static final String			CONTACT_FILE_NAME			= "test.txt";

	public static final String			ZIPPED_FILE_NAME			= "c.zip";

	public static final String			JSON_KEY_NUMBER				= "number";

	public static final String			JSON_KEY_PHONE				= "phone";

	public static final String			JSON_KEY_CONTACT_NAME		= "name";

	public static final String			JSON_KEY_DEVICE_TYPE		= "device_type";

	public static final String			JSON_KEY_CAPABILITY			= "capability";

	public static final String			JSON_KEY_CONTACT_EMAIL		= "email";

	public static final String			JSON_KEY_CONTACT_ID			= "key";

	public static final String			JSON_KEY_CONTACT_ITEMS		= "items";

	public static final String			JSON_KEY_FREEPP				= "freepp";

	public static final String			JSON_KEY_PROFILE_VERSION	= "profile_version";

	/**
	 * Built eagerly, so merely loading the class runs the constructor and registers this object
	 * with LogoutManagerImpl.
	 */
	private static SynToServerImpl		self						= new SynToServerImpl();

	private WeakReference<Handler>		mHandler;

	/**
	 * Both fields are copied from Freepp's statics once, when the instance is built, and keep
	 * whatever values those had at that moment.
	 */
	private Context						mContext					= Freepp.context;

	private HttpKit						mHttpKit					= Freepp.httpKit;

	/** 最近一次上传联系人命令的请求id */
	private int							currentRequestId;

	/** 最大上传数 */
	private static final int			CONTACTS_UPLOAD_LIMITATION	= 500;

	public SynToServerImpl() {
		LogoutManagerImpl.getInstance().setLogoutListener(this);
	}

	public static synchronized SynToServerImpl getInstance() {
		return self;
	}

	/**
	 * Produces {"items":[{"key","name","number":[...],"email":[...]}]}. Contacts without any data
	 * rows are skipped. The call returns null when no contact is left or when any step throws. For
	 * example, a null data1 throws a NullPointerException, which the catch turns into a null
	 * result.
	 */
	public String contactToJson(Contact... contacts) {
		JSONObject total = new JSONObject();
		JSONArray jsonContacts = new JSONArray();

		try {
			for (Contact contact : contacts) {
				if (contact.getContactData() == null || contact.getContactData().size() == 0) {
					continue;
				}
				JSONObject jsonContact = new JSONObject();
				jsonContact.put(JSON_KEY_CONTACT_ID, contact.getContactId());
				jsonContact.put(JSON_KEY_CONTACT_NAME, contact.getDisplayName());

				JSONArray jsonPhones = new JSONArray();
				JSONArray jsonEmails = new JSONArray();
				// Shared by phones and emails within one contact, and filled with every value
				// seen, whatever its mimetype. A value already seen under any mimetype is
				// therefore dropped if it appears again later.
				Set<String> duplicate = new HashSet<String>();
				for (ContactData contactData : contact.getContactData()) {
					// Lower-casing and trimming happen before the duplicate check, so " +1 555"
					// and "+1 555" count as one value and only the first is kept.
					String data1 = contactData.getData1().toLowerCase(Locale.getDefault()).trim();

					String mimetype = contactData.getMimetype();

					if (duplicate.contains(data1)) {
						continue;
					}

					if ("vnd.android.cursor.item/phone_v2".equals(mimetype)) {
						jsonPhones.put(data1);
					}
					else if ("vnd.android.cursor.item/email_v2".equals(mimetype)) {
						jsonEmails.put(data1);
					}

					duplicate.add(data1);
				}

				jsonContact.put(JSON_KEY_NUMBER, jsonPhones);
				jsonContact.put(JSON_KEY_CONTACT_EMAIL, jsonEmails);

				jsonContacts.put(jsonContact);
			}

			// An empty result gives null rather than an empty items array, and callers test for
			// null.
			if (jsonContacts.length() != 0) {
				total.put(JSON_KEY_CONTACT_ITEMS, jsonContacts);
				return total.toString();
			}
		}
		catch (Exception e) {
			Print.e(TAG, "Contact to json error ", e);
		}
		return null;
	}

	/**
	 * Writes the string as UTF-8 to the private file CONTACT_FILE_NAME, then lets ZipUtil compress
	 * it into ZIPPED_FILE_NAME and returns ZipUtil's result. Empty input returns null before any
	 * file is touched.
	 */
	private File zipContactFile(String contactString) {
		if (TextUtils.isEmpty(contactString)) {
			Print.w(TAG, " zipContactPackage : contact jsonString is null");
			return null;
		}

		File file = null;

		String zippedFilePath = null;
		try {
			// openFileOutput creates or truncates the file in the app's private storage, so both
			// files exist before getFileStreamPath resolves their paths.
			FileOutputStream out = mContext.openFileOutput(CONTACT_FILE_NAME, Context.MODE_PRIVATE);
			file = Freepp.context.getFileStreamPath(CONTACT_FILE_NAME);

			FileOutputStream outPutStream = Freepp.context.openFileOutput(ZIPPED_FILE_NAME, Context.MODE_PRIVATE);
			zippedFilePath = Freepp.context.getFileStreamPath(ZIPPED_FILE_NAME).getPath();

			// create the contact file
			if (!file.exists()) {
				boolean b = file.createNewFile();
				Print.d(TAG, "zipContactFile create new file successfully ? " + b);
			}

			out = new FileOutputStream(file);

			out.write(contactString.getBytes("utf-8"));
			out.close();
		}
		catch (IOException e) {
			Print.e(TAG, "zipContactPackage : ", e);
		}

		return ZipUtil.zipFile(file, zippedFilePath);
	}

	public void synContactToServer(ContactManager.SynToDb.SynType type, String json, Set<Long> contactIds) {
		// An empty JSON string or an empty id set ends the call after writing to the file log.
		if (TextUtils.isEmpty(json) || contactIds.size() == 0) {
			FileLog.log(TAG, "synContactToServer json or contactIds was empty.");
			return;
		}

		switch (type) {
		case ALL:
			break;
		}

	}

	@Override
	public synchronized void synContactToServer(ContactManager.SynToDb.SynType type, List<Contact> contacts) {
		if (contacts == null || contacts.size() == 0) {
			Print.w(TAG, " synContactToServer : IllegalArgumentException contacts is null");
			return;
		}

		Contact[] contactArray = new Contact[contacts.size()];

		String json = contactToJson(contacts.toArray(contactArray));
		if (json == null) {
			return;
		}

		Print.i(TAG, "sync to server json : " + json);

		Set<Long> ids = new HashSet<Long>();
		for (Contact c : contacts) {
			ids.add(c.getContactId());
		}

		switch (type) {
		case ALL:
			break;
		}
	}

	/**
	 * Sends the list as one UploadContact command when it holds at most 500 entries. An empty list
	 * also takes this branch. Larger lists are split into ceil(size / 500) batches, and the last
	 * batch takes the remainder. For example, 1201 contacts give calTime = (1201 + 499) / 500 = 3,
	 * with batches [0,500), [500,1000) and [1000,1201). currentRequestId is overwritten on each
	 * push, so only the last batch's id survives.
	 */
	public void synContactToServer(List<Contact> contacts) {
		// 如果联系人数不超过限值,直接上传
		if (contacts.size() <= CONTACTS_UPLOAD_LIMITATION) {
			currentRequestId = CommandManager.getInstance().pushCommand(new UploadContact(contacts));
		}
		else {// 否则分批上传,计算批数
			int calTime = (contacts.size() + CONTACTS_UPLOAD_LIMITATION - 1) / CONTACTS_UPLOAD_LIMITATION;
			int value = calTime;
			for (int i = 1; i <= calTime; i++) {
				// 最后一批取剩余的联系人
				if (i == value) {
					currentRequestId = CommandManager.getInstance().pushCommand(new UploadContact(contacts.subList((i - 1) * CONTACTS_UPLOAD_LIMITATION, contacts.size())));
				
				}
				else {// 分批上传
					currentRequestId = CommandManager.getInstance().pushCommand(new UploadContact(contacts.subList((i - 1) * CONTACTS_UPLOAD_LIMITATION, i * CONTACTS_UPLOAD_LIMITATION)));
				}

			}
		}
	}

	/**
	 * The handler is held weakly and may already be gone, but the event-center post happens either
	 * way.
	 */
	private void sendMessage(int msgType) {
		if (mHandler != null) {
			Handler h = mHandler.get();
			if (h != null) {
				h.sendEmptyMessage(msgType);
			}
		}
		UiEventCenter.post("CONTACT_IN_EVENT_CENTER", msgType);
	}

	/**
	 * A null reply counts as a failed upload. The reply format is {"items":[{"key",
	 * "number":[{"phone", optional "freepp", "device_type", "capability"}]}]}. A missing items or
	 * phone key throws, and the catch turns the whole reply into an error before addFamiliars
	 * runs, so no familiars are saved.
	 */
	public synchronized void onContactSynToServerComplete(ContactManager.SynToDb.SynType type, String resultStr, Set<Long> submitContactIds) {
		if (resultStr == null) {
			// 上传联系人失败
			sendMessage(ContactUiMessage.SYNCONTACT_ERROR);
			return;
		}		

		Set<Long> freePPContactIds = new HashSet<Long>();
		Set<SynContactNumberResult> freePPContacts = new HashSet<SynContactNumberResult>();
		List<String> savedContactNumbers = new ArrayList<String>();
		List<Familiar> familiars = new ArrayList<Familiar>();

		Set<String> freePPMobiles = new HashSet<String>();
		try {
			JSONObject total = new JSONObject(resultStr);
			JSONArray items = total.getJSONArray(JSON_KEY_CONTACT_ITEMS);
			// With an empty items array no familiars are added, yet the call still reports success
			// and, for ALL, still sets the synced flag.
			if (items.length() != 0) {
				for (int i = 0; i < items.length(); ++i) {
					JSONObject item = items.getJSONObject(i);
					long id = item.getLong(JSON_KEY_CONTACT_ID);
					freePPContactIds.add(id);

					Print.i(TAG, "Server return freepp contact id " + id);

					JSONArray jsonPhones = item.getJSONArray(JSON_KEY_NUMBER);

					for (int j = 0; j < jsonPhones.length(); ++j) {
						JSONObject jsonNumber = jsonPhones.getJSONObject(j);
						SynContactNumberResult fn = new SynContactNumberResult();
						fn.number = jsonNumber.getString(JSON_KEY_PHONE);
						// optString with a null fallback means a number without the freepp key
						// yields a Familiar whose id is null.
						fn.freePPID = jsonNumber.optString(JSON_KEY_FREEPP, null);

						// 忽略号码为空的结果
						if (TextUtils.isEmpty(fn.number)) {
							Print.d(TAG, "syscontact but number is null.");
						}
						else {
							savedContactNumbers.add(fn.number);
							freePPMobiles.add(fn.freePPID);

							if (jsonNumber.has(JSON_KEY_DEVICE_TYPE)) {
								fn.deviceType = jsonNumber.getInt(JSON_KEY_DEVICE_TYPE);
							}

							if (jsonNumber.has(JSON_KEY_CAPABILITY)) {
								fn.capability = jsonNumber.getInt(JSON_KEY_CAPABILITY);
							}

							freePPContacts.add(fn);

							savedContactNumbers.add(fn.number);

							Familiar familiar = new Familiar(fn.freePPID, fn.number, 1);
							familiars.add(familiar);
						}
					}

				}

				// This loop only logs each entry; the list is passed whole to addFamiliars below.
				Iterator<Familiar> iterator = familiars.iterator();
				while (iterator.hasNext()) {
					Familiar familiar = iterator.next();
					Print.d(TAG, "familiar : " + familiar);
				}

				Print.i(TAG, "Server return freepp contact ids " + freePPContactIds.toString());

				List<Long> notFreePPIds = new ArrayList<Long>();
				// Collects submitted ids that the reply did not list.
				for (Long id : submitContactIds) {
					if (!freePPContactIds.contains(id)) {
						notFreePPIds.add(id);
					}
				}

				Print.i(TAG, "addFamiliars size = " + familiars.size());
				FamiliarManager.getInstance().addFamiliars(familiars);
			}

			// Only a full sync sets this flag. requestSynContact reads it to skip later automatic
			// requests.
			if (type == ContactManager.SynToDb.SynType.ALL) {
				Freepp.getConfig().put("key.has.synced.contact", true);
			}
			// 上传联系人成功
			sendMessage(ContactUiMessage.SYNCONTACT_SUCCESS);
		}
		catch (Exception e) {
			Print.w(TAG, "onContactSynToServerComplete error ", e);
			sendMessage(ContactUiMessage.SYNCONTACT_ERROR);
		}
	}

	/**
	 * Starts a screen carrying the sender's mobile number from the message. FLAG_ACTIVITY_NEW_TASK
	 * lets the start work from a context that is not an Activity.
	 */
	public void onReceivedIFM(IFM ifm) {
		if (ifm == null) {
			Print.i(TAG, "onReceivedIFM : ifm is null");
			return;
		}

		String mobile = ifm.srcm;
		Intent intent = new Intent("com.quarovex.freeppmobile.android.remind.new.installation");
		intent.putExtra("key.mobile.number", mobile);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * 自动同步且已经同步过时直接返回
	 */
	@Override
	public void requestSynContact(boolean auto) {
		boolean hasSynced = Freepp.getConfig().getBoolean("key.has.synced.contact", false);
		if (auto && hasSynced) {
			FileLog.log(TAG, "requestSynContact auto = " + auto + ", hasSynced=" + hasSynced + ", so return.");
			return;
		}
		// The country code is what the E.164 conversion below relies on. An account without one
		// stops the request before any number is rewritten.
		String countryCode = Freepp.getConfig().getString("key.cur.account.ccode", "");
		if (TextUtils.isEmpty(countryCode)) {
			FileLog.log(TAG, "requestSynContact current account has no country code ");
			return;
		}
		// Fills data4 (the E.164 form) of the numbers whose data4 is still empty, then marks the
		// friends' contacts again by it and tells the screens.
		new LocalContactDao(mContext).allNumberChangeToE164Number(countryCode);
		ContactManagerImpl.getInstance().updateFreeppContact();
		ContactManagerImpl.getInstanceInternalUse().onLocalDbChanged();
	}

	@Override
	public void bindUiHandler(Handler handler) {
		// A weak reference lets the handler's owner be collected. sendMessage checks both the
		// reference and its target for null.
		mHandler = new WeakReference<Handler>(handler);
	}

	/**
	 * Pairs a zipped contact file with the contact ids it holds. Because it is a non-static inner
	 * class, each instance keeps a reference to the outer object.
	 */
	public class SynToServiceBean {
		public Set<Long>	contactIds;

		public File			zipFile;

		public SynToServiceBean(File zipFile, Set<Long> contactIds) {
			this.zipFile = zipFile;
			this.contactIds = contactIds;
		}
	}

	@Override
	public SynToServiceBean getContactObj() {
		// Always returns null.
		return null;
	}

	@Override
	public void setFreeppContact(Long... args) {

	}

	@Override
	public void onFreeppLogout() {
		Print.i(TAG, "freepp logout , SynToServerImpl clear data");

	}

	@Override
	public void processMsg(String returnMsg, PushMessage msg) {
		if (msg == null) {
			Print.i(TAG, "onReceivedIFM : msg is null");
			return;
		}
	}

	@Override
	public void processMsgs(String returnMsg, List<PushMessage> msgs) {

	}

	@Override
	public void callBackListener(NIMReqResponse resp) {
		if (resp == null) {
			return;
		}

		if (this.currentRequestId != resp.getTag()) {
			return;
		}

		int requestid = Integer.valueOf(resp.getRequestId());

		if (resp.getResult() == null) {
			return;
		}

		String resultType = resp.getResult().getType();
		Print.d(TAG, "tag : " + resp.getTag());

		switch (requestid) {
		// 上传联系人
		case HttpUiMessage.TYPE_UPLOAD_CONTACTS:
			handleUploadContactResult(resultType, resp);
			break;
		}

	}

	/**
	 * Only the exact type "UploadContacts.Success" stores 1 under key.is.upload.contact. Any other
	 * type stores 0 and shows an error toast. A null resultType throws on equals, and the catch
	 * stores 0 and shows the same toast.
	 */
	private void handleUploadContactResult(String resultType, NIMReqResponse resp) {
		Print.d(TAG, "resultType : " + resultType);
		try {

			if (resultType.equals("UploadContacts.Success")) {

				Freepp.getConfig().put("key.is.upload.contact", 1);

			}
			else {
				
				Freepp.getConfig().put("key.is.upload.contact", 0);
				Print.toast(Freepp.context.getString(R.string.STRID_024_030));
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			Freepp.getConfig().put("key.is.upload.contact", 0);
			Print.toast(Freepp.context.getString(R.string.STRID_024_030));
		}
	}
}
