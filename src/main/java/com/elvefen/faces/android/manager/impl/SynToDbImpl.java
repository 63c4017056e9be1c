/*
 * Keeps the app's local contact database in step with the device address book. onContactChange
 * reads system and local contacts twice each, once with phone rows and once with email rows. It
 * rebuilds the friend manager's phone-to-name map and diffs each pair into ADD, DEL or UPD records
 * that it writes locally. Changed contacts are cached split one data row per contact, and the
 * contact manager is told when anything differed. The instance is built in a static block from
 * Freepp.context and hands itself to SysContactDao as its callback.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elvefen.faces.android.db.dao.LocalContactDao;
import com.elvefen.faces.android.db.dao.SysContactDao;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynToDbImpl implements ContactManager.SynToDb
{
	private static final String TAG = "SynToDbImpl";

	// mContactDao database operation
	private LocalContactDao mContactDao;
	// mSysContactDao database operation
	private SysContactDao mSysContactDao;

	private static SynToDbImpl SELF;
	static
	{
		// Freepp.context must already be set when this class is first loaded.
		SELF = new SynToDbImpl(Freepp.context);
	}

	public static ContactManager.SynToDb getInstance()
	{
		return SELF;
	}

	public SynToDbImpl(Context context)
	{
		mContactDao = new LocalContactDao(context);

		mSysContactDao = new SysContactDao(context);
		mSysContactDao.setCallBack(this);
	}

	@Override
	public void requestSyn(boolean forceUpdate)
	{
		// Runs the full sync synchronously on the calling thread.
		onContactChange(forceUpdate);
	}

	/**
	 * Ensures reg runs once however often registerObserver is called; only the first call returns
	 * true.
	 */
	boolean isRegister = false;

	@Override
	public boolean registerObserver()
	{
		if (!isRegister)
		{
			isRegister = true;
			mSysContactDao.reg();
			return true;
		}
		return false;
	}

	@Override
	public void unRegisterObserver()
	{
		// unreg is called and the flag reset even when no observer was registered.
		mSysContactDao.unreg();
		isRegister = false;
	}

	@Override
	public void onSynDbSuccess()
	{
		Print.i(TAG, "== onSynDbSuccess == ");
		Freepp.getConfig().put("key.is.init.local.contact.cb", true);
	}

	/**
	 * notify that the local contact db changed
	 */
	private void notifyLocalContactChanged()
	{
		ContactManagerImpl.getInstanceInternalUse().onLocalDbChanged();
	}

	@Override
	public void onSynDbComplete()
	{
		Print.i(TAG, "== onSynDbComplete == ");
		Freepp.getConfig().put("key.is.init.local.contact.cb", true);

		// Without a logged-in account the local database is still updated, but nothing is pushed
		// to the server.
		if (NIMAccountManager.getInstance().getCurrentAccount() == null)
		{
			return;
		}
		SynToServerImpl.getInstance().requestSynContact(true);
	}

	@Override
	public void onContactChange(boolean isNeedUpdate)
	{
		Map<Long, Contact> mSysContacts = mSysContactDao.queryContact();
		// Queried twice so that the phone and email passes fill separate maps. compareContact
		// stamps a type on each contact and removes entries from the local map, so the two passes
		// must not share objects.
		Map<Long, Contact> mSysEmailContacts = mSysContactDao.queryContact();

		mSysContacts = mSysContactDao.queryContactData(mSysContacts);
		mSysEmailContacts = mSysContactDao.queryContactDataForEmail(mSysEmailContacts);

		Map<Long, Contact> mLocalContacts = mContactDao.queryContactMap();
		Map<Long, Contact> mLocalEmailContacts = mContactDao.queryContactMap();

		String[] phoneMimeType = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		mLocalContacts = mContactDao.queryContactData(mLocalContacts, phoneMimeType);

		String[] emailMimeType = { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
		mLocalEmailContacts = mContactDao.queryContactData(mLocalEmailContacts, emailMimeType);

		// Rebuilt from scratch on every sync from phone data only. If one number belongs to
		// several contacts, the last one visited wins.
		NIMFriendManager.getInstance().sysContactsTelToNameMap.clear();
		for (Map.Entry<Long, Contact> entry : mSysContacts.entrySet())
		{
			Contact contact = entry.getValue();

			List<ContactData> phoneContactDataList = contact.getContactData();

			for (ContactData contactData : phoneContactDataList)
			{
				String number = contactData.getData1();
				String name = contact.getDisplayName();
				if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name))
				{
					NIMFriendManager.getInstance().sysContactsTelToNameMap.put(number, name);
				}
			}

		}
		NIMFriendManager.getInstance().checkDBAlias();

		// Each key found in the system map is removed from mLocalContacts as a side effect.
		Map<Long, Contact> diff = compareContact(mSysContacts, mLocalContacts);

		Map<Long, Contact> diffForEmail = compareContact(mSysEmailContacts, mLocalEmailContacts);

		// Taken from the diffs alone, so a forced sync with no real change still skips the
		// local-change notification.
		int diffSize = diff.size() + diffForEmail.size();

		mContactDao.updateLocalDbContact(diff);
		mContactDao.updateLocalDbContact(diffForEmail);

		onSynDbSuccess();

		List<Contact> listDiff = new ArrayList<Contact>();
		// A forced sync caches every system contact, while a normal one caches only those that
		// changed.
		if (isNeedUpdate)
		{
			listDiff.addAll(mSysContacts.values());
			listDiff.addAll(mSysEmailContacts.values());
		}
		else
		{
			listDiff.addAll(diff.values());
			listDiff.addAll(diffForEmail.values());
		}
		List<Contact> replaceDiff = new ArrayList<Contact>();
		int size = listDiff.size();
		if (listDiff.size() > 0)
		{
			Contact contact;
			Contact tmpContact;
			List<ContactData> listDatas;
			for (int index = 0; index < size; index++)
			{
				contact = listDiff.get(index);
				int dataCount = contact.getContactData().size();
				// A contact with 3 data rows becomes 3 contacts that share id, lookup key, name,
				// photo, starred flag and sort key, each with one row. Contacts with zero or one
				// row pass through unchanged.
				if (dataCount > 1)
				{
					// split a contact with several data rows into one contact per row
					for (int j = 0; j < dataCount; j++)
					{
						tmpContact = new Contact(contact.getContactId(), contact.getLookUpKey(), contact.getDisplayName(),
								contact.getPhotoId(), contact.isStarred(), contact.getSortKey(Contact.SortKeyType.HEAD_CHAT));
						ContactData one = contact.getContactData().get(j);
						listDatas = new ArrayList<ContactData>();
						listDatas.add(one);
						tmpContact.setContactData(listDatas);
						replaceDiff.add(tmpContact);
					}
				}
				else
				{
					replaceDiff.add(contact);
				}
			}
			ContactModifyCache.getInstance().cacheModifyContactData(replaceDiff);
		}

		if (diffSize > 0)
		{
			notifyLocalContactChanged();
		}

	}

	/**
	 * A source key missing from target becomes ADD, and version 0 becomes DEL. A differing version
	 * or starred flag becomes UPD, with updateData set only when the hashes also differ. For
	 * example, version 5 against 4 with equal hashes gives UPD without updateData, and an
	 * otherwise equal contact is skipped. Local-only contacts stay in target and are not reported.
	 */
	private Map<Long, Contact> compareContact(Map<Long, Contact> source, Map<Long, Contact> target)
	{
		Map<Long, Contact> diff = new HashMap<Long, Contact>();
		for (Map.Entry<Long, Contact> entry : source.entrySet())
		{
			long key = entry.getKey();
			Contact sysContact = entry.getValue();

			Contact toDbContact = target.get(key);
			if (toDbContact == null)
			{
				sysContact.setType(SynType.ADD);
				diff.put(Long.valueOf(key), sysContact);
			}
			else
			{
				if (sysContact.getVersion() == 0)
				{
					sysContact.setType(SynType.DEL);
					diff.put(key, sysContact);
				}
				else if (sysContact.getVersion() != toDbContact.getVersion() || sysContact.isStarred() != toDbContact.isStarred())
				{
					if (sysContact.getContactHash() != toDbContact.getContactHash())
					{
						sysContact.setUpdateData(true);
					}
					sysContact.setType(SynType.UPD);
					diff.put(key, sysContact);
				}
			}
			target.remove(key);
		}
		return diff;
	}
}
