/*
 * Serves as the single entry point for contact data. Reads and searches go to LocalContactDao,
 * while favorite and delete changes go to SysContactDao. Whether a number belongs to a Freepp user
 * is answered by VcardManagerImpl, and calling or messaging that user goes through its vcard id.
 * The eagerly built singleton registers itself as the logout listener and as the local database
 * observer. Each database change then fans out as a CONTACT_DATA_CHANGED message to the bound UI
 * handlers and to UiEventCenter.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.db.dao.LocalContactDao;
import com.elvefen.faces.android.db.dao.SysContactDao;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.ContactPlus;
import com.elvefen.faces.android.entity.FreeppContact;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.LogoutManager;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.NotifiProcess;
import com.elvefen.faces.android.ui.Navigator;
import com.elvefen.faces.android.utility.Print;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContactManagerImpl implements ContactManager,
		LocalContactDao.LocalDbChangedOberver, LogoutManager.LogoutListener {
	private static final String TAG = ContactManagerImpl.class.getSimpleName();

	/**
	 * Built when the class loads, so Freepp.context must already be set by then. The field
	 * initializers below read it before the constructor body runs.
	 */
	public static ContactManagerImpl self = new ContactManagerImpl();

	private Context mContext = Freepp.context;

	private SysContactDao mSysContactDao;
	private LocalContactDao mLocalContactDao;

	/**
	 * Config key under which the last viewed ContactType is stored by its enum name.
	 */
	public static String SP_KEY_CONTACT_TYPE = "com.freepp.contact.type";
	/**
	 * Per-fragment handlers keyed by tag. Weak references let a fragment's handler be collected
	 * even if it never unbinds; cleared entries stay in the map until unBindUiHandler or logout
	 * removes them.
	 */
	private ConcurrentHashMap<String, WeakReference<Handler>> mHandlerCache = new ConcurrentHashMap<String, WeakReference<Handler>>();
	/**
	 * One untagged handler slot; each call to bindUiHandler(Handler) replaces the previous one.
	 */
	private WeakReference<Handler> mWeakReference;

	public static final String CONTACT_ID = "contact_id";

	public static ContactManager getInstance() {
		return self;
	}

	/**
	 * Hands package code the concrete type, so members not declared on ContactManager can be
	 * reached.
	 */
	protected static ContactManagerImpl getInstanceInternalUse() {
		return self;
	}

	private ContactManagerImpl() {
		// Registration happens once, in the private constructor, so the singleton is the only
		// listener this class installs.
		LogoutManagerImpl.getInstance().setLogoutListener(this);
		mLocalContactDao = new LocalContactDao(mContext);
		mLocalContactDao.setOnchangedOberver(this);
		mSysContactDao = new SysContactDao(mContext);
	}

	@Override
	public void bindUiHandler(String fragTag, Handler uiHandler) {
		mHandlerCache.put(fragTag, new WeakReference<Handler>(uiHandler));
	}

	@Override
	public void bindUiHandler(Handler uiHandler) {
		mWeakReference = new WeakReference<Handler>(uiHandler);
	}

	@Override
	public void unBindUiHandler(String fragTag) {
		mHandlerCache.remove(fragTag);
	}

	/**
	 * Fields are read up front because the incoming Message is never enqueued itself: it goes to
	 * UiEventCenter, and each handler gets its own copy, since one Message instance can only sit
	 * in one queue.
	 */
	protected void sendMessage(Message msg) {
		int what = msg.what;
		int arg1 = msg.arg1;
		int arg2 = msg.arg2;
		Object obj = msg.obj;

		if (mWeakReference != null) {
			final Handler handler = mWeakReference.get();
			if (handler != null) {
				// Message.obtain(msg) copies the whole message, including any data bundle, for the
				// untagged handler.
				handler.sendMessage(Message.obtain(msg));
			}
		}

		int cacheSize = mHandlerCache.size();
		if (cacheSize > 0) {
			Collection<WeakReference<Handler>> values = mHandlerCache.values();
			for (WeakReference<Handler> weakReference : values) {
				Handler handler = weakReference.get();

				if (handler != null) {
					// Tagged handlers get a fresh message that carries only what, arg1, arg2 and
					// obj. A handler whose referent was collected is skipped without being
					// removed.
					Message newMessage = Message.obtain();
					newMessage.what = what;
					newMessage.arg1 = arg1;
					newMessage.arg2 = arg2;
					newMessage.obj = obj;
					handler.sendMessage(newMessage);
				}
			}
		}
		UiEventCenter.post("CONTACT_IN_EVENT_CENTER", msg);
	}

	@Override
	public void editContact(long contactId) {
		try
		{
			// Builds the contacts content URI with the id appended, for example id 42 gives
			// CONTENT_URI/42, and opens it with the edit action.
			Uri contactRawURI = ContentUris.withAppendedId(
			        ContactsContract.Contacts.CONTENT_URI, contactId);
			Intent intent = new Intent(Intent.ACTION_VIEW, contactRawURI);
			// NEW_TASK is required because mContext is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.intent.action.EDIT");
			mContext.startActivity(intent); // start a new Activity
		}
		catch (Exception exception)
		{
			// Any failure, such as no activity handling the edit intent, is logged and shown as a
			// toast instead of being thrown.
			Print.e(TAG, "modContact failed", exception);
			Toast.makeText(mContext, "Your device does not support this operation.",
			        Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Cursor browseContactCursor(ContactType type, String sort) {
		return mLocalContactDao.queryContactCursor(type, sort);
	}

	@Override
	public List<Contact> browseContactList(ContactType type, String sort) {
		return mLocalContactDao.queryContactList(type, sort);
	}

	@Override
	public Contact queryContactById(long contactId) {
		return mLocalContactDao.queryContactByContactId(contactId);
	}

	@Override
	public void addFavoritesContact(long contactId) {
		mSysContactDao.addToFavoritesContact(contactId);
	}

	@Override
	public void removeFavoritesContact(long contactId) {
		mSysContactDao.removeFavoritesContact(contactId);
	}

	@Override
	public void delContact(long contactId) {
		mSysContactDao.deleteContact(contactId);
	}

	@Override
	public List<String> getContactNumbers(long contactId) {
		// Removes repeated numbers but keeps the first occurrence and its position, for example
		// [a, b, a] gives [a, b].
		List<String> numbers = mLocalContactDao.queryContactNumbers(contactId);
		List<String> result = new ArrayList<String>();
		Set<String> set = new HashSet<String>();
		Iterator<String> it = numbers.iterator();
		while (it.hasNext())
		{
			String num = it.next();
			if (set.contains(num))
			{
				continue;
			}
			result.add(num);
			set.add(num);
		}
		return result;
	}

	@Override
	public List<String> getContactFreeppNumbers(long contactId) {
		// Deduplicates first, then keeps only Freepp numbers. For example, [a, b, a] where only a
		// is registered gives [a].
		List<String> numbers = mLocalContactDao.queryContactNumbers(contactId);
		List<String> result = new ArrayList<String>();
		Set<String> set = new HashSet<String>();

		Iterator<String> it = numbers.iterator();
		while (it.hasNext())
		{
			String num = it.next();
			if (set.contains(num))
			{
				continue;
			}
			if (isFreeppNumber(num))
			{
				result.add(num);
			}
			set.add(num);
		}
		return result;
	}

	@Override
	public List<Contact> browseFreeppContacts() {
		return new ArrayList<Contact>();
	}

	@Override
	public List<Contact> browseFreeppContactsNoDevice() {
		// Reads the current account's E.164 number from config. A missing or empty value returns
		// an empty list without querying the database.
		String userId = Freepp.getConfig().getString(
		        "key.cur.account.e164", null);
		if (TextUtils.isEmpty(userId))
		{
			return new ArrayList<Contact>();
		}
		return mLocalContactDao.queryFreePPContactsForMms(userId);
	}

	@Override
	public List<Contact> searchFreeppContacts(String query) {
		return new ArrayList<Contact>();
	}

	@Override
	public List<String> getContactFreeppNumbers(Contact contact) {
		List<String> result = new ArrayList<String>();
		// A null contact, null contact data or empty contact data gives an empty list.
		if (null == contact || null == contact.getContactData()
		        || 0 == contact.getContactData().size()) {
			return result;
		}
		List<ContactData> all = contact.getContactData();
		Iterator<ContactData> it = all.iterator();
		Set<String> set = new HashSet<String>();

		String mimeType;
		while (it.hasNext()) {
			ContactData data = it.next();
			mimeType = data.getMimetype();
			// Only phone rows are considered, and the number is taken from data4. Rows with an
			// empty data4 are skipped.
			if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				String contact_num = data.getData4();
				if (TextUtils.isEmpty(contact_num) || set.contains(contact_num)) {
					continue;
				}
				if (isFreeppNumber(contact_num)) {
					result.add(contact_num);
				}
				set.add(data.getData1());
			}
		}
		return result;
	}

	@Override
	public Map<String, Contact> getContactsByNumbers(List<String> numbers) {
		return mLocalContactDao.queryContactByNumbers(numbers);
	}

	@Override
	public void saveLastViewContactType(Config config, ContactType type) {
		// Stores the enum name so getLastViewContactType can rebuild the value with valueOf.
		config.put(SP_KEY_CONTACT_TYPE, type.name());
	}

	@Override
	public ContactType getLastViewContactType(Config config) {
		// Defaults to FREPPP when nothing is saved. A saved STARRED is replaced by FREPPP's string
		// before lookup, so STARRED is never restored. A stored string that matches no constant
		// makes valueOf throw IllegalArgumentException.
		String typeName = config.getString(SP_KEY_CONTACT_TYPE,
		        ContactType.FREPPP.name());
		Print.i(TAG, "last view contact type is " + typeName);
		return ContactType
		        .valueOf(ContactType.STARRED.name().equals(typeName) ? ContactType.FREPPP
		                .toString() : typeName);
	}

	private SpannableStringBuilder matchName(Contact contact, String query) {
		SpannableStringBuilder textStrBuilder = null;
		String tmpName = contact.getDisplayName();
		if (null == tmpName) {
			return null;
		}
		String upperDisName = tmpName.toUpperCase(Locale.US);
		String upperQuery = query.toUpperCase(Locale.US);

		int highIdx = upperDisName.indexOf(upperQuery);
		int end;
		if (-1 != highIdx) {
			end = highIdx + query.length();
			textStrBuilder = new SpannableStringBuilder(tmpName);
			textStrBuilder.setSpan(mBackgroundColorSpan, highIdx, end,
			        HIGH_LIGHT_FLAG);
		}
		else {
			String chatNameUp = contact.getSortKey(Contact.SortKeyType.ALL_HEAD_CHAT)
			        .toUpperCase(Locale.US);
			if (chatNameUp.length() == upperDisName.length()) {
				int cnIndex = chatNameUp.indexOf(upperQuery);
				if (-1 != cnIndex) {
					end = cnIndex + query.length();
					textStrBuilder = new SpannableStringBuilder(tmpName);
					textStrBuilder.setSpan(mBackgroundColorSpan, cnIndex, end,
					        HIGH_LIGHT_FLAG);
				}
			}
		}
		return textStrBuilder;
	}

	private SpannableStringBuilder matchNumber(Contact contact, String query) {
		String tmpNum = contact.getDisplayNumber();
		if (null == tmpNum) {
			return null;
		}
		int highIdx = tmpNum.indexOf(query);
		int end;
		if (-1 != highIdx) {
			end = highIdx + query.length();
			SpannableStringBuilder textStrBuilder = new SpannableStringBuilder(
			        tmpNum);
			textStrBuilder.setSpan(mBackgroundColorSpan, highIdx, end,
			        HIGH_LIGHT_FLAG);
			return textStrBuilder;
		}
		return null;
	}

	public static final int HIGH_LIGHT_FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

	/**
	 * Created while the singleton is constructed, so the color resource lookup needs mContext to
	 * have valid resources at class load.
	 */
	private final BackgroundColorSpan mBackgroundColorSpan = new BackgroundColorSpan(
	        mContext.getResources().getColor(R.color.trgb_fffff100));

	@Override
	public void onLocalDbChanged() {
		Print.i(TAG, " === onLocalDbChanged === ");
		Message message = Message.obtain();
		message.what = ContactUiMessage.CONTACT_DATA_CHANGED;
		sendMessage(message);
	}

	@Override
	public void onFreeppLogout() {
		Print.i(TAG, "freepp logout , ContactManagerImpl clear data");
		// Clears only the tagged handlers; the untagged handler in mWeakReference stays bound.
		mHandlerCache.clear();
	}

	@Override
	public boolean isFreeppNumber(String num) {
		// A number counts as Freepp when VcardManagerImpl already holds a vcard for it.
		return VcardManagerImpl.getInstances().isExist(num);
	}

	@Override
	public List<Contact> matchContactsByNumber(String num) {
		return mLocalContactDao.queryContactCursorByNumber(num);
	}

	@Override
	public void updateFreeppContact() {
		mLocalContactDao.updateFreeppContact();
	}

	@Override
	public boolean forceChangeAllNumberToE164(String currentE164) {
		return mLocalContactDao.forceChangeAllNumberToE164(currentE164);
	}

	@Override
	public void removeLocalDataDuplicate() {
		mLocalContactDao.removeLocalDataDuplicate();
	}

	@Override
	public Contact queryContactByNumber(String num) {
		// The DAO returns -1 when no contact owns the number, and that case maps to null here.
		// Otherwise the full contact is loaded by id, which costs a second query.
		long contactId = mLocalContactDao.queryContactIdByNumber(num);

		if (-1L != contactId)
		{
			return queryContactById(contactId);
		}
		return null;
	}

	@Override
	public Map<String, Contact> getContactsByNumbersForMms(List<String> numbers) {
		return mLocalContactDao.queryContactByNumbersForMms(numbers);
	}

	@Override
	public Contact getContactByE164Num(String number) {
		Contact result = null;
		// Wraps the single number in a list to reuse the batch MMS lookup. The result is null when
		// the map has no entry for that exact string.
		List<String> numbers = new ArrayList<String>();
		numbers.add(number);
		Map<String, Contact> map = getContactsByNumbersForMms(numbers);
		result = map.get(number);
		return result;
	}

	@Override
	public long queryContactIdByNumber(String number) {
		return mLocalContactDao.queryContactIdByNumber(number);
	}

	@Override
	public Set<FreeppContact> queryFreeppContact() {
		Set<FreeppContact> result = new HashSet<FreeppContact>();
		List<ContactPlus> contacts = new LinkedList<ContactPlus>();
		Print.d(TAG, "queryFreeppContact contacts.size() = "
		        + contacts.size());
		return result;
	}

	@Override
	public boolean addFreeppNumber(String number) {
		return false;
	}

	@Override
	public void freeppDial(String number) {
		// A number with no vcard is not a known Freepp user, and then nothing is dialed.
		VcardUiEntity vcard = VcardManagerImpl.getInstances().getVcardUiEntity(number);
		if (vcard != null) {
			NotifiProcess.dial(vcard.getFreePPId());
		}
	}

	/**
	 * Opens the chat with the friend who holds the number.
	 */
	@Override
	public void freeppMsg(String number) {
		// When no vcard exists for the number, nothing happens and no error is reported.
		VcardUiEntity vcard = VcardManagerImpl.getInstances().getVcardUiEntity(number);
		if (vcard != null) {
			Navigator.navigateToMessage(mContext, vcard.getFreePPId());
		}
	}

	@Override
	public List<ContactPlus> queryAllContactPlus() {
		return null;
	}
}
