/*
 * Reads the device's system contacts through the ContentResolver into Contact objects keyed by
 * contact id, and can also star, unstar and delete contacts there. queryContact builds the map
 * from the Contacts table and raises each entry's version from its RawContacts rows. That map is
 * then passed to queryContactData, which attaches each contact's phone rows and a hash of them.
 * reg() registers mObserver; it collapses bursts of change notifications into one delayed
 * mCallBack.onContactChange() on the Timer's thread. For that reason, setCallBack should run
 * before reg().
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ContactData;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SysContactDao {

	private static final String TAG = SysContactDao.class.getSimpleName();
	//数据库联系人数据索引
	private static final int INDEX_CONTACT_ID = 0;
	/**
	 * Each index is the column's position in selectCol and must follow that array's order.
	 */
	private static final int INDEX_LOOK_UP_KEY = 1;
	private static final int INDEX_DISPLAY_NAME = 2;
	private static final int INDEX_STARRED = 3;
	private static final int INDEX_PHOTO_ID = 4;
	private static final int INDEX_SORT_KEY = 5;
	//数据库raw联系人数据索引
	private static final int INDEX_RAW_CONTACT_ID = 0;
	/**
	 * Positions in selectRawCol.
	 */
	private static final int INDEX_RAW_CONTACT_VERSION = 1;
	//数据库联系人data数据索引
	private static final int INDEX_DATA_CONTACT_ID = 0;
	/**
	 * Positions in selDataCols.
	 */
	private static final int INDEX_DATA_LOOK_UP_KEY = 1;
	private static final int INDEX_DATA_DATA1 = 2;
	private static final int INDEX_DATA_DATA2 = 3;
	private static final int INDEX_DATA_DATA3 = 4;
	private static final int INDEX_DATA_MIME_TYPE = 5;
	//获取contacts表数据
	String[] selectCol = new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.STARRED,
			ContactsContract.Contacts.PHOTO_ID,
			"sort_key" };
	//获取Raw_contacts表数据
	String[] selectRawCol = new String[] {
			ContactsContract.RawContacts.CONTACT_ID,
			ContactsContract.RawContacts.VERSION };
	//获取data联系人
	String[] selDataCols = new String[] {
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.LOOKUP_KEY, 
			ContactsContract.Data.DATA1,
			ContactsContract.Data.DATA2, 
			ContactsContract.Data.DATA3, 
			ContactsContract.Data.MIMETYPE};

	Context mContext;
	/**
	 * Called from the Timer thread, not from the thread that registered the observer.
	 */
	private ContactManager.SynToDb mCallBack;

	/**
	 * One Timer, so at most one of its tasks runs at a time.
	 */
	Timer timer = new Timer();
	/**
	 * The pending debounce task, replaced on every change notification.
	 */
	TimerTask task = null;
	/**
	 * Debounces changes. For example, notifications at 0 s, 1 s and 2 s cancel the first two
	 * tasks, so the callback fires once, at about 5 s.
	 */
	public ContentObserver mObserver = new ContentObserver(null) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// 短时间内多次变化只通知一次，延迟3秒回调
			if (task != null) {
				task.cancel();
				Print.w(TAG, "TimerTask cancel");
			}
			task = new TimerTask() {

				@Override
				public void run() {
					Print.w(TAG, "TimerTask runing");
					mCallBack.onContactChange();
				}
			};
			// Runs once, 3000 ms after the latest change. Any later change cancels it first.
			timer.schedule(task, 3000);
		}

	};

	public SysContactDao(Context cxt) {
		mContext = cxt;
	}

	public void setCallBack(ContactManager.SynToDb callBack) {
		mCallBack = callBack;
	}

	/**
	 * Works in two passes. Any failure that leaves a cursor null makes it return an empty map, not
	 * a partial one.
	 */
	public Map<Long, Contact> queryContact() {
		// 查询条件
		String selectionArgs = new String();
		String localBrand = Build.BRAND;
		// Keeps only contacts that have a name and at least one phone number.
		selectionArgs = ContactsContract.Contacts.DISPLAY_NAME
				+ " NOT NULL AND "
				+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
		String sortOrder = ContactsContract.Contacts._ID
				+ " COLLATE LOCALIZED ASC";
		Cursor cur = null;
		HashMap<Long, Contact> hashContact = new HashMap<Long, Contact>();
		try {
			cur = mContext.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, selectCol,
					selectionArgs, null, sortOrder);
			// No rows means the version pass is skipped and the map comes back empty.
			if (cur == null || cur.getCount() == 0) {
				Log.e(TAG, "all Contact is Null");
				return hashContact;
			}
			if (cur.moveToFirst()) {
				do {
					long contactId = cur.getLong(INDEX_CONTACT_ID);
					String lookup_key = cur.getString(INDEX_LOOK_UP_KEY);
					String display_name = cur.getString(INDEX_DISPLAY_NAME);
					long photo_id = cur.getLong(INDEX_PHOTO_ID);
					// Any nonzero STARRED value counts as starred.
					boolean starred = (cur.getInt(INDEX_STARRED) == 0) ? false : true;
					String sort_key = cur.getString(INDEX_SORT_KEY);
					Contact contact = new Contact(
							contactId,
							lookup_key,
							display_name,
							photo_id,
							starred,
							sort_key);
					// A repeated id replaces the earlier entry.
					hashContact.put(contactId, contact);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContact error", e);
		} finally {
			// cur is still null only if the query threw, so the version pass is skipped.
			if (cur != null) {
				cur.close();
			} else {
				Print.w(TAG, "query contact error!");
				return hashContact;
			}
		}
		// 查询contact版本号
		Cursor curRaw = null;
		String selectionArgsRaw = new String();
		// Skips raw contacts marked deleted and those without a display name.
		selectionArgsRaw = ContactsContract.RawContacts.DELETED
				+ " =0 and " + ContactsContract.Data.DISPLAY_NAME
				+ " NOT NULL";
		String sortOrderRaw = ContactsContract.RawContacts.CONTACT_ID
				+ " COLLATE LOCALIZED ASC";
		try {
			curRaw = mContext.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, selectRawCol,
					selectionArgsRaw, null, sortOrderRaw);
			// With no raw rows, even the contacts found above are dropped.
			if (curRaw == null || curRaw.getCount() == 0) {
				Print.e(TAG, "raw Contact is Null");
				hashContact.clear();
				return hashContact;
			}
			if (curRaw.moveToFirst()) {
				do {
					long contactId = curRaw.getLong(INDEX_RAW_CONTACT_ID);
					int version = curRaw.getInt(INDEX_RAW_CONTACT_VERSION);
					// Ignores raw contacts whose contact was filtered out above, such as those
					// with no phone number.
					Contact curContact = hashContact.get(contactId);
					if (curContact != null) {
						// 如果此Contact的版本号小于Version,则更新version字段
						if (curContact.getVersion() < version) {
							curContact.setVersion(version);
						}
						hashContact.put(contactId, curContact);
					}
				} while (curRaw.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "query RawContact error", e);
		} finally {
			if (curRaw != null) {
				curRaw.close();
			} else {
				Print.w(TAG, "query RawContact error!");
				// If the raw query threw, the whole result is discarded.
				hashContact.clear();
				return hashContact;
			}
		}
		return hashContact;
	}

	/**
	 * Modifies the given map in place and returns it. Rows are sorted by contact id, so each
	 * contact's rows form one run, and a run is written out when the next mapped id appears. For
	 * example, rows for ids 4, 4 and 9: the first 4 opens a run, the second appends to it, 9
	 * writes contact 4 and opens a new run, and because 9 is the last row its run is written at
	 * once.
	 */
	public Map<Long, Contact> queryContactData(Map<Long, Contact> contacts) {

		// A null selection takes every phone row.
		String dataSelectionArgs = null;
		String sortOrderBy = ContactsContract.Data.CONTACT_ID
				+ " COLLATE LOCALIZED ASC";
		String localBrand = Build.BRAND;
		// 查对应的data
		Cursor cursor = null;
		// 每次取出某个联系人的所有data数据，放入HashMap与对应联系人关联
		HashMap<Long, ArrayList<ContactData>> hashData = new HashMap<Long, ArrayList<ContactData>>();
		// 存放data
		ArrayList<ContactData> arrayData = new ArrayList<ContactData>();
		// Holds data1, data2 and data3 of the open run, hashed when the run is written. For
		// example, number "555", type 2 and a null label give "5552null", because append of a null
		// String adds "null".
		StringBuffer hashStringBuf = new StringBuffer();
		Contact contactAlldata = new Contact();
		// Id of the contact whose run is open.
		long tempContactId = 0;
		// 0.contact_id 1.lookup 2.data1 3.data2 4.data3 5.mimetype
		try {
			// The Phone URI limits the rows to phone numbers. For those rows, DATA1 is the number,
			// DATA2 the type and DATA3 the label.
			cursor = mContext.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, selDataCols, dataSelectionArgs, null, sortOrderBy);
			if (cursor.moveToFirst()) {
				do {
					long contactId = cursor.getLong(INDEX_DATA_CONTACT_ID);
					String lookupKey = cursor.getString(INDEX_DATA_LOOK_UP_KEY);
					String data1 = cursor.getString(INDEX_DATA_DATA1);
					int data2 = cursor.getInt(INDEX_DATA_DATA2);
					String data3 = cursor.getString(INDEX_DATA_DATA3);
					String mimetype = cursor.getString(INDEX_DATA_MIME_TYPE);
						// Skips rows for contacts that queryContact did not return.
						if (contacts.containsKey(contactId)) {
							ContactData simpleData = new ContactData(contactId, lookupKey, data1, data2, data3, mimetype);
							// hashData holds only ids that have had a run opened. Because rows are
							// sorted, a known id here is the open run.
							if (hashData.get(contactId) != null) {
								arrayData.add(simpleData);
								hashStringBuf.append(data1);
								hashStringBuf.append(data2);
								hashStringBuf.append(data3);
								hashData.put(contactId, arrayData);
							} else {
								// First matching row of the whole query, so there is no earlier
								// run to write.
								if(hashData.size() == 0){
									hashStringBuf.append(data1);
									hashStringBuf.append(data2);
									hashStringBuf.append(data3);
									arrayData.add(simpleData);
									hashData.put(contactId, arrayData);
								} else {
									// A new id closes the previous run, which is written into the
									// contact at tempContactId.
									contactAlldata = contacts.get(tempContactId);
									int hashcode = hashStringBuf.toString()
											.hashCode();
									contactAlldata.setContactHash(hashcode);
									// Copies the run, because arrayData is cleared and reused for
									// the next contact.
									ArrayList<ContactData> temp = new ArrayList<ContactData>();

									temp.addAll(0, arrayData);
									contactAlldata.setContactData(temp);

									contacts.put(tempContactId, contactAlldata);
									// Fresh buffer, so the next contact's hash covers only its own
									// rows.
									hashStringBuf = new StringBuffer();
									arrayData.clear();
									
									arrayData.add(simpleData);
									hashData.put(contactId, arrayData);
									hashStringBuf.append(data1);
									hashStringBuf.append(data2);
									hashStringBuf.append(data3);
								}
								
							}
							tempContactId = contactId;
							// The last row has no following id to trigger a flush, so the open run
							// is written here. arrayData is handed over without a copy, which is
							// safe only because the loop ends. If the last cursor row belongs to a
							// contact not in the map, the open run is written after the loop.
							if (cursor.isLast()) {
								hashData.put(contactId, arrayData);
								contactAlldata = contacts.get(contactId);
								int hashcode = new String(hashStringBuf).hashCode();
								contactAlldata.setContactHash(hashcode);
								contactAlldata.setContactData(arrayData);
								contacts.put(contactId, contactAlldata);
								hashData.clear();
								// Setting hashData to null marks the run as written, so the check
								// after the loop skips it.
								hashData = null;
								hashStringBuf = null;
							}
						}

				} while (cursor.moveToNext());
				// Writes the open run when the final cursor row did not match a mapped contact.
				if (hashData != null && hashData.size() > 0) {
					contactAlldata = contacts.get(tempContactId);
					contactAlldata.setContactHash(hashStringBuf.toString().hashCode());
					contactAlldata.setContactData(arrayData);
					contacts.put(tempContactId, contactAlldata);
				}

			}

		} catch (Exception e) {
			Print.e(TAG, "query data  error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * Sets STARRED to 1 on the aggregate contact. Returns true only when the provider reports at
	 * least one updated row.
	 */
	public boolean addToFavoritesContact(long contactId) {

		boolean result = false;
		// Ids of zero or less are rejected without touching the provider.
		if (contactId <= 0) {
			Print.w(TAG, "addToFavoritesContact: Illegal argument contactId = "
					+ contactId);
			return result;
		}

		// 将联系人加入到收藏夹
		Uri updateContactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);

		ContentValues updateValues = new ContentValues();
		updateValues.put(ContactsContract.Contacts.STARRED, 1);
		try {

			int updateRawResult = mContext.getContentResolver().update(
					updateContactUri, updateValues, null, null);
			if (updateRawResult > 0)
				result = true;
		} catch (Exception e) {
			// A provider exception is logged and reported as false.
			Print.e(TAG, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * The same as addToFavoritesContact, but it writes STARRED = 0.
	 */
	public boolean removeFavoritesContact(long contactId) {
		boolean result = false;
		if (contactId <= 0) {
			Print.w(TAG, "removeFavoritesContact: Illegal argument contactId = "
					+ contactId);
			return result;
		}
		Uri updateContactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		ContentValues updateValues = new ContentValues();
		updateValues.put(ContactsContract.Contacts.STARRED, 0);
		try {
			int updateRawResult = mContext.getContentResolver().update(
					updateContactUri, updateValues, null, null);
			if (updateRawResult > 0)
				result = true;
		} catch (Exception e) {
			Print.e(TAG, e.getMessage(), e);
		}

		return result;
	}

	public int deleteContact(long contactId) {
		// 返回删除的行数，-1 参数非法，-2 数据库异常
		int result = -1;
		// Only negative ids are rejected here. An id of 0 still goes to the provider.
		if (contactId < 0) {
			Print.w(TAG, "");
			return result;
		}
		// 只用contactId
		Uri deleteUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		try {
			// Deleting through the aggregate contact URI removes the contact. The result is the
			// provider's row count, which can be 0 when no such contact exists.
			result = mContext.getContentResolver().delete(deleteUri, null, null);
		} catch (Exception e) {
			Print.w(TAG, "deleteContact DB Exception", e);
			result = -2;
		}
		return result;
	}

	/**
	 * With notifyForDescendants set to true, changes to any URI under RawContacts also reach
	 * mObserver.
	 */
	public void reg() {
		mContext.getContentResolver().registerContentObserver(
				ContactsContract.RawContacts.CONTENT_URI, true, mObserver);
	}

	/**
	 * Stops notifications. A task already scheduled on the timer can still fire.
	 */
	public void unreg() {
		mContext.getContentResolver().unregisterContentObserver(mObserver);
	}
}
