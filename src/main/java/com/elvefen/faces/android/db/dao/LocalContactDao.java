/*
 * Reads and writes the app's copy of device contacts in two SQLite tables: local_contacts holds
 * one header row per contactid (name, sort key, hash, version, starred, is_freepp_contact), and
 * local_data holds number rows keyed by contactid and data1, with data4 carrying the E.164 form.
 * Most write methods run their statements in one transaction with compiled statements, and many
 * then call the single optional LocalDbChangedOberver. Readers rebuild Contact and ContactData
 * objects by matching rows on contactid, reading columns at the fixed indexes of the select
 * arrays. All methods share the one database handle taken from the FreeppDb singleton at
 * construction. The is_freepp_contact flag is kept either by recomputing it from VcardManagerImpl
 * lookups over all numbers or from explicit lists of ids.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.table.LocalContactsColumns;
import com.elvefen.faces.android.db.table.LocalDataColumns;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.manager.ContactManager;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalContactDao implements BaseDao<Contact>, LocalContactsColumns,
		LocalDataColumns {
	private String TAG = LocalContactDao.class.getSimpleName();
	/**
	 * Column order matters: readers use fixed indexes, 0 lookup_key, 1 photoid, 2 display_name, 3
	 * sortkey, 4 starred, 5 contactid, 6 is_freepp_contact, 7 contact_hash, 8 version. Reordering
	 * breaks every getX(n) call on cursors built from it, including the cursors queryContactCursor
	 * hands to callers.
	 */
	private static final String[] selectContactCol = new String[] {
			"lookup_key", "photoid",
			"display_name", "sortkey",
			"starred", "contactid",
			"is_freepp_contact", "contact_hash",
			"version" };
	/**
	 * Taken once from the FreeppDb singleton; when it is null the object is still built, and
	 * methods that use it then fail with a NullPointerException, logged or thrown depending on the
	 * method.
	 */
	private SQLiteDatabase mSqlLiteDb;
	/**
	 * Optional; every notifying method checks it for null before calling it.
	 */
	private LocalDbChangedOberver localContactOberver;
	/**
	 * Reduced column set for queryContactMap: 0 contactid, 1 lookup_key, 2 contact_hash, 3
	 * version, 4 starred.
	 */
	private static final String[] selectOldCol = new String[] { "contactid", "lookup_key",
		"contact_hash", "version", "starred"};
	
	/**
	 * Same as selectOldCol plus display_name at index 5, read by queryContactMapWithName.
	 */
	private static final String[] selectOldColWithName = new String[] { "contactid", "lookup_key",
		"contact_hash", "version", "starred", "display_name"};

	/**
	 * Indexes used by readers: 0 lookup_key, 1 contactid, 2 data1, 3 data2, 4 data3, 5 data4, 6
	 * mime_type.
	 */
	private static final String[] selectDataCol = new String[] {
			"lookup_key", "contactid",
			"data1", "data2", "data3",
			"data4", "mime_type" };
	/**
	 * SQLite column names are case-insensitive, so contactId here matches the contactid column;
	 * only delete(long) uses it.
	 */
	private static final String WHERECLAUSE = "contactId=?";

	public LocalContactDao(Context context) {
		mSqlLiteDb = FreeppDb.getInstance().getSqlDateBase();
		// Construction does not fail when the singleton has no database; the problem is only
		// logged and shows up at the first call.
		if (mSqlLiteDb == null) {
			Print.w(TAG, " LocalContactDao : mSqlLiteDb is null");
		}
	}

	/**
	 * Replaces any earlier observer; passing null stops notifications.
	 */
	public void setOnchangedOberver(LocalDbChangedOberver oberver) {
		localContactOberver = oberver;
	}

	/**
	 * Splits the map's contacts by SynType: DEL goes to delete, ADD to insert, and anything else,
	 * a null type included, to update, run in that order. Each group is its own transaction, so an
	 * earlier group stays committed if a later one fails. flag holds the result of the last group
	 * that ran; e.g. a failed delete followed by a successful insert returns true.
	 * updateFreeppContact runs afterwards whatever the outcome.
	 */
	public boolean updateLocalDbContact(Map<Long, Contact> contactMap) {
		// if no local contact need update,no need updateContacts
		boolean flag = true;
		Iterator<Map.Entry<Long, Contact>> iterator = contactMap.entrySet()
				.iterator();
		int size = contactMap.size();
		// An empty map returns true at once, without notifying the observer or recomputing the
		// flags.
		if (size == 0) {
			return flag;
		}
		ArrayList<Contact> delList = new ArrayList<Contact>();
		ArrayList<Contact> addList = new ArrayList<Contact>();
		ArrayList<Contact> updateList = new ArrayList<Contact>();
		while (iterator.hasNext()) {
			Contact contact = iterator.next().getValue();
			if (ContactManager.SynToDb.SynType.DEL.equals(contact.getType())) {
				delList.add(contact);
			} else if (ContactManager.SynToDb.SynType.ADD.equals(contact.getType())) {
				addList.add(contact);
			} else {
				updateList.add(contact);
			}
		}
		if (delList.size() > 0) {
			Contact[] delContacts = new Contact[delList.size()];
			delContacts = delList.toArray(delContacts);
			flag = delete(delContacts);
		}
		if (addList.size() > 0) {
			Contact[] addContacts = new Contact[addList.size()];
			addContacts = addList.toArray(addContacts);
			flag = insert(addContacts);
		}
		if (updateList.size() > 0) {
			Contact[] updateContacts = new Contact[updateList.size()];
			updateContacts = updateList.toArray(updateContacts);
			flag = update(updateContacts);
		}
		// delete and update already notify the observer themselves, so a run with those groups can
		// notify it more than once; this extra call is skipped when the last group failed.
		if (flag && localContactOberver != null) {
			localContactOberver.onLocalDbChanged();
		}
		updateFreeppContact();
		return flag;
	}

	/**
	 * Marks each contact that holds a friend's number, as saved (data1) or in its E.164 form
	 * (data4), as a Faces contact (is_freepp_contact=1) and clears the mark of the others.
	 */
	public void updateFreeppContact() {
		// The cursor is opened before the transaction and closed in finally; it covers every
		// local_data row, whatever its mime type.
		Cursor cur = mSqlLiteDb.query("local_data", new String[] { "contactid", "data1", "data4" }, null, null, null, null, null);
		mSqlLiteDb.beginTransaction();
		try {
			// Resetting every flag first and setting it again in the same transaction means
			// contacts that no longer have a matching number drop to 0, and the reset and the new
			// marks commit together or not at all.
			mSqlLiteDb.execSQL("update local_contacts set is_freepp_contact=0");
			while (cur.moveToNext()) {
				if (VcardManagerImpl.getInstances().isExist(cur.getString(1)) || VcardManagerImpl.getInstances().isExist(cur.getString(2))) {
					// A contact with several matching rows is updated once per row, with the same
					// result.
					mSqlLiteDb.execSQL("update local_contacts set is_freepp_contact=1 where contactid=?",
							new Object[] { cur.getLong(0) });
				}
			}
			mSqlLiteDb.setTransactionSuccessful();
		} finally {
			cur.close();
			mSqlLiteDb.endTransaction();
		}
	}

	/**
	 * Writes contact rows first, then the data rows of all contacts, in one transaction; any
	 * exception rolls back the whole batch and returns false.
	 */
	@Override
	public boolean insert(Contact... contact) {
		// Under SQLite's REPLACE, a row that conflicts with an existing one on a unique or primary
		// key replaces it instead of aborting the batch.
		String insert_local_contact_sql = "replace into local_contacts(contactid,lookup_key,display_name,"
				+ "starred,sortkey,contact_hash,version,photoid"
				+ " )values(?,?,?,?,?,?,?,?)";

		String insert_local_contact_data_sql = "insert into local_data(contactid,lookup_key,data1,data2,"
				+ "data3,data4,mime_type"
				+ " )values(?,?,?,?,?,?,?)";
		
		// Run before each data insert, so re-inserting a number for the same contact replaces the
		// older row rather than adding a duplicate.
		String insert_delete_contact_sql = "DELETE FROM local_data"
												+ " where contactid = ? AND data1 = ?";

		// Rejected before a transaction is opened; insert does not notify the observer on any
		// path.
		if (contact == null || contact.length == 0) {
			Print.e(TAG, "Insert error");
			return false;
		}
		mSqlLiteDb.beginTransaction();
		SQLiteStatement complieStatement = null;
		SQLiteStatement dataComplieStatement = null;
		SQLiteStatement delComplieStatement = null;
		try {
			complieStatement = mSqlLiteDb.compileStatement(insert_local_contact_sql);
			delComplieStatement =  mSqlLiteDb.compileStatement(insert_delete_contact_sql);
			ArrayList<ContactData> data = new ArrayList<ContactData>();
			for (Contact lconttact : contact) {
				// String.valueOf turns a null object field into the text "null", which is what
				// gets stored; bindString itself throws on a null value.
				complieStatement.bindString(1, String.valueOf(lconttact.getContactId()));
				complieStatement.bindString(2, String.valueOf(lconttact.getLookUpKey()));
				complieStatement.bindString(3, String.valueOf(lconttact.getDisplayName()));
				complieStatement.bindString(4, String.valueOf(lconttact.isStarred() ? 1 : 0));
				complieStatement.bindString(5, String.valueOf(lconttact .getSortKey(Contact.SortKeyType.RAW)));
				complieStatement.bindString(6, String.valueOf(lconttact.getContactHash()));
				complieStatement.bindString(7, String.valueOf(lconttact.getVersion()));
				complieStatement.bindString(8,String.valueOf(lconttact.getPhotoId()));
				// Data rows are collected across all contacts and written only after every contact
				// row, in the same transaction.
				if (lconttact.getContactData() != null) {
					data.addAll(lconttact.getContactData());
				}
				complieStatement.execute();
			}
			dataComplieStatement = mSqlLiteDb .compileStatement(insert_local_contact_data_sql);
			for (ContactData contactData : data) {
				// data1 is bound without String.valueOf, so a null data1 makes bindString throw;
				// the catch then returns false and everything in the batch, contact rows included,
				// is rolled back.
				delComplieStatement.bindLong(1, contactData.getContactId());
				delComplieStatement.bindString(2, contactData.getData1());
				delComplieStatement.execute();
				dataComplieStatement.bindString(1, String.valueOf(contactData.getContactId()));
				dataComplieStatement.bindString(2,String.valueOf(contactData.getLookupKey()));
				dataComplieStatement.bindString(3,String.valueOf(contactData.getData1()));
				dataComplieStatement.bindString(4,String.valueOf(contactData.getData2()));
				dataComplieStatement.bindString(5,String.valueOf(contactData.getData3()));
				dataComplieStatement.bindString(6,String.valueOf(contactData.getData4()));
				dataComplieStatement.bindString(7,String.valueOf(contactData.getMimetype()));
				dataComplieStatement.execute();
			}
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.e(TAG, "Insert error", e);
			return false;
		} finally {
			if (null != dataComplieStatement) {
				dataComplieStatement.close();
			}
			if (null != complieStatement) {
				complieStatement.close();
			}
			if(null != delComplieStatement){
				delComplieStatement.close();
			}
			mSqlLiteDb.endTransaction();
		}
		return true;
	}

	/**
	 * Rewrites each contact's header by contactid, binding the id both as the new value (1) and as
	 * the WHERE key (9). A contact without a header row matches nothing and is not created here.
	 * The observer is notified in finally, on success and on failure; an empty argument commits an
	 * empty transaction and still notifies.
	 */
	@Override
	public boolean update(Contact... contact) {
		String update_local_contact_sql = "update local_contacts"
				+ " set "
				+ "contactid=?, "
				+ "lookup_key=?, "
				+ "display_name=?,"
				+ "starred=?, "
				+ "sortkey=?, "
				+ "contact_hash=?, "
				+ "version=?,"
				+ "photoid"
				+ " =?  where contactid = ?";

		String insert_localData_sql = "insert into local_data"
								+ " ("
								+ "contactid,lookup_key,data1,data2,data3,data4,mime_type"
								+ " )values(?,?,?,?,?,?,?)";

		String insert_delete_contact_sql = "DELETE FROM local_data"
												+ " where contactid = ? AND data1 = ?";
		
		mSqlLiteDb.beginTransaction();
		SQLiteStatement delComplieStatement = null;
		SQLiteStatement complieStatement = null;
		SQLiteStatement dataComplieStatement = null;
		try {
			complieStatement = mSqlLiteDb
					.compileStatement(update_local_contact_sql);
			delComplieStatement = mSqlLiteDb
					.compileStatement(insert_delete_contact_sql);
			dataComplieStatement = mSqlLiteDb
					.compileStatement(insert_localData_sql);
			// Holds data rows only of contacts whose isUpdateData is true.
			ArrayList<ContactData> data = new ArrayList<ContactData>();
			for (Contact lconttact : contact) {
				complieStatement.bindString(1,
						String.valueOf(lconttact.getContactId()));
				complieStatement.bindString(2,
						String.valueOf(lconttact.getLookUpKey()));
				complieStatement.bindString(3,
						String.valueOf(lconttact.getDisplayName()));
				complieStatement.bindString(4,
						String.valueOf(lconttact.isStarred() ? 1 : 0));
				complieStatement.bindString(5,
						String.valueOf(lconttact
								.getSortKey(Contact.SortKeyType.RAW)));
				complieStatement.bindString(6,
						String.valueOf(lconttact.getContactHash()));
				complieStatement.bindString(7,
						String.valueOf(lconttact.getVersion()));
				complieStatement.bindString(8,
						String.valueOf(lconttact.getPhotoId()));
				complieStatement.bindString(9,
						String.valueOf(lconttact.getContactId()));
				complieStatement.execute();
				// Data rows missing from the new list are kept; only numbers present in it are
				// deleted and re-added. E.g. stored rows "111" and "222" plus a new list with
				// "222" and "333" leave "111", a fresh "222" and "333".
				if (lconttact.isUpdateData()
						&& lconttact.getContactData() != null) {
					data.addAll(lconttact.getContactData());
				}
			}

			// Each number's existing row with the same contactid and data1 is deleted before the
			// new one is inserted, as in insert.
			for (ContactData contactData : data) {
				delComplieStatement.bindString(1,
						String.valueOf(contactData.getContactId()));
				delComplieStatement.bindString(2, contactData.getData1());
				delComplieStatement.execute();
				dataComplieStatement.bindString(1,
						String.valueOf(contactData.getContactId()));
				dataComplieStatement.bindString(2,
						String.valueOf(contactData.getLookupKey()));
				dataComplieStatement.bindString(3,
						String.valueOf(contactData.getData1()));
				dataComplieStatement.bindString(4,
						String.valueOf(contactData.getData2()));
				dataComplieStatement.bindString(5,
						String.valueOf(contactData.getData3()));
				dataComplieStatement.bindString(6,
						String.valueOf(contactData.getData4()));
				dataComplieStatement.bindString(7,
						String.valueOf(contactData.getMimetype()));
				dataComplieStatement.execute();
			}
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.e(TAG, "update error", e);
			return false;
		} finally {
			if (null != dataComplieStatement) {
				dataComplieStatement.close();
			}
			if (null != delComplieStatement) {
				delComplieStatement.close();
			}
			if (null != complieStatement) {
				complieStatement.close();
			}
			mSqlLiteDb.endTransaction();
			if (localContactOberver != null) {
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}

	/**
	 * Empties both tables outside a transaction and without notifying the observer; if the second
	 * delete fails, local_contacts stays empty while local_data keeps its rows.
	 */
	public void clearLocalSynContact() {
		try {
			mSqlLiteDb.delete("local_contacts", null, null);
			mSqlLiteDb.delete("local_data", null, null);
		} catch (Exception e) {
			Print.e(TAG, "clearLocalSynContact error", e);
		}
	}

	/**
	 * Wraps the entity in a one-element array so the varargs overload runs; that overload already
	 * notifies the observer in its finally block, so a successful single delete notifies twice.
	 */
	@Override
	public boolean delete(Contact entity) {
		List<Contact> deledList = new ArrayList<Contact>();
		deledList.add(entity);
		Contact[] delContacts = new Contact[deledList.size()];
		delContacts = deledList.toArray(delContacts);
		if (delete(delContacts)) {
			if (localContactOberver != null) {
				localContactOberver.onLocalDbChanged();
			}
			return true;
		}
		return false;
	}

	/**
	 * For each contact, removes its header and all its data rows by contactid inside one
	 * transaction; an exception rolls back every contact and returns false. The observer is
	 * notified in finally whether or not the delete succeeded.
	 */
	public boolean delete(Contact... contact) {
		String sql_delete_contact = "DELETE FROM local_contacts"
				+ " where contactid = ?";

		String sql_delete_contact_data = "DELETE FROM local_data"
				+ " where contactid = ?";

		mSqlLiteDb.beginTransaction();
		SQLiteStatement statement = null;
		SQLiteStatement statement2 = null;
		boolean result = true;
		try {
			statement = mSqlLiteDb.compileStatement(sql_delete_contact);
			statement2 = mSqlLiteDb.compileStatement(sql_delete_contact_data);

			for (Contact lconttact : contact) {
				statement.bindString(1,
						String.valueOf(lconttact.getContactId()));
				statement.execute();
				statement2.bindString(1,
						String.valueOf(lconttact.getContactId()));
				statement2.execute();

			}
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception ex) {
			Print.e(TAG, "del error", ex);
			result = false;
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (statement != null) {
				statement2.close();
			}
			mSqlLiteDb.endTransaction();
			if (localContactOberver != null) {
				localContactOberver.onLocalDbChanged();
			}
		}
		return result;
	}

	/**
	 * Loads every header into a map keyed by contactid, then walks all data rows and appends each
	 * to its contact's data list; data rows whose contactid has no header are dropped. The list is
	 * copied from HashMap values, so its order is unspecified. An exception before that copy
	 * returns an empty list.
	 */
	@Override
	public List<Contact> query() {
		List<Contact> contacts = new ArrayList<Contact>();
		Map<Long, Contact> contactsMap = new HashMap<Long, Contact>();
		Cursor contactCur = null;
		Cursor dataCur = null;
		try {
			Print.d(TAG, "query() start query local_contacts");
			contactCur = mSqlLiteDb.query("local_contacts",
					selectContactCol, null, null, null, null, null);
			if (contactCur.moveToFirst()) {
				do {
					long contactId = contactCur.getLong(5);
					int localHash = contactCur.getInt(7);
					String localDisplayName = contactCur.getString(2);
					int isUser = contactCur.getInt(6);
					String lookupKey = contactCur.getString(0);
					int photoId = contactCur.getInt(1);
					String sortKey = contactCur.getString(3);
					int isStarred = contactCur.getInt(4);
					int version = contactCur.getInt(8);
					Contact contact = new Contact(lookupKey, contactId,
							localDisplayName, photoId, isStarred, sortKey,
							isUser, localHash, version);
					contactsMap.put(contactId, contact);
				} while (contactCur.moveToNext());
			}
			Print.d(TAG, "query() start query local_data");
			// Data rows are read in a separate query after all headers, so the map is complete
			// before any row is attached.
			dataCur = mSqlLiteDb.query("local_data",
					selectDataCol, null, null, null, null, null);
			if (dataCur.moveToFirst()) {
				do {
					long contactId = dataCur.getLong(1);
					String lookupKey = dataCur.getString(0);
					String data1 = dataCur.getString(2);
					int data2 = dataCur.getInt(3);
					String data3 = dataCur.getString(4);
					String data4 = dataCur.getString(5);
					String mimetype = dataCur.getString(6);
					ContactData data = new ContactData(contactId, lookupKey,
							data1, data2, data3, data4, mimetype);
					Contact contact = contactsMap.get(contactId);
					if(contact!=null)
						contact.getContactData().add(data);

				} while (dataCur.moveToNext());
			}
			for (Contact contact : contactsMap.values()) {
				contacts.add(contact);
			}
			Print.d(TAG, "query() start query end");
		} catch (Exception e) {
			Print.e(TAG, "query() error", e);
		} finally {
			if (contactCur != null) {
				contactCur.close();
			}
			if (dataCur != null) {
				dataCur.close();
			}
		}
		return contacts;
	}

	/**
	 * Snapshot of id, lookup key, hash, version and starred per contact, keyed by contactid,
	 * without data rows. starred counts as true only for the stored value 1. Errors are logged and
	 * the rows read so far are returned.
	 */
	public Map<Long, Contact> queryContactMap() {
		Map<Long, Contact> contacts = new HashMap<Long, Contact>();
		Cursor contactCur = null;
		try {
			contactCur = mSqlLiteDb.query("local_contacts",
					selectOldCol, null, null, null,
					null, null);
			if (contactCur.moveToFirst()) {
				do {
					long contactId = contactCur.getLong(0);
					String lookupKey = contactCur.getString(1);
					int version = contactCur.getInt(3);
					int localHash = contactCur.getInt(2);
					boolean isStarred = (1 == contactCur.getInt(4)) ? true
							: false;

					Contact contact = new Contact(contactId, lookupKey,
							localHash, version, isStarred);
					contacts.put(contactId, contact);
				} while (contactCur.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactMap error", e);
		} finally {
			if (contactCur != null) {
				contactCur.close();
			}
		}
		return contacts;
	}
	
	/**
	 * Same as queryContactMap, plus the display name from index 5.
	 */
	public Map<Long, Contact> queryContactMapWithName() {
		Map<Long, Contact> contacts = new HashMap<Long, Contact>();
		Cursor contactCur = null;
		try {
			contactCur = mSqlLiteDb.query("local_contacts",
					selectOldColWithName, null, null, null,
					null, null);
			if (contactCur.moveToFirst()) {
				do {
					long contactId = contactCur.getLong(0);
					String lookupKey = contactCur.getString(1);
					int version = contactCur.getInt(3);
					int localHash = contactCur.getInt(2);
					boolean isStarred = (1 == contactCur.getInt(4)) ? true
							: false;
					String localName = contactCur.getString(5);

					Contact contact = new Contact(contactId, lookupKey,
							localHash, version, isStarred);
					contact.setDisplayName(localName);
					contacts.put(contactId, contact);
				} while (contactCur.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactMap error", e);
		} finally {
			if (contactCur != null) {
				contactCur.close();
			}
		}
		return contacts;
	}

	/**
	 * Builds, for each contact in contactMap, its data rows of the given mime type plus a hash of
	 * those rows, and returns only the contacts that had rows. The query orders rows by contact
	 * id, so rows of one contact come one after another in the cursor.
	 */
	public Map<Long, Contact> queryContactData(Map<Long, Contact> contactMap,
			String[] selections) {
		Map<Long, Contact> contacts = new HashMap<Long, Contact>();
		// Records which contact ids have been started. It also becomes null once the last cursor
		// row has been handled, which tells the block after the loop not to finalize a second
		// time.
		Map<Long, List<ContactData>> contactDatas = new HashMap<Long, List<ContactData>>();
		// Rows of the contact now being built; b collects the same rows' data1, data2 and data3 as
		// text for the hash.
		List<ContactData> datas = new ArrayList<ContactData>();
		StringBuffer b = new StringBuffer();
		// Id of the last row that belonged to a contact in contactMap, i.e. the contact whose rows
		// are in datas.
		long lastContactId = 0;
		Contact tmpContact = new Contact();
		String sqlStatement = "SELECT * FROM local_data"
				+ " WHERE mime_type=? ORDER BY contactid, rowid;";
		Cursor dataCur = null;
		try {
			dataCur = mSqlLiteDb.rawQuery(sqlStatement, selections);
			if (dataCur != null && dataCur.moveToFirst()) {
				do {
					long contactId = dataCur.getLong(1);
					String lookupKey = dataCur.getString(0);
					String data1 = dataCur.getString(2);
					int data2 = dataCur.getInt(3);
					String data3 = dataCur.getString(4);
					String mimetype = dataCur.getString(6);

					// Rows of contacts not in contactMap are skipped without touching datas, b or
					// lastContactId.
					if (contactMap.containsKey(contactId)) {
						ContactData data = new ContactData(contactId,
								lookupKey, data1, data2, data3, mimetype);
						if (null != contactDatas
								&& null == contactDatas.get(contactId)) {
							// First accepted row overall: start the first group.
							if (contactDatas.size() == 0) {
								b.append(data1);
								b.append(data2);
								b.append(data3);
								datas.add(data);
								contactDatas.put(contactId, datas);
							} else {
								// A new id means the previous contact's rows are complete. Its
								// hash is taken over b, its rows are copied into a fresh list
								// because datas is reused, and it enters the result. The Contact
								// is the object from contactMap, so the caller's map sees the same
								// changes.
								Contact contact = contactMap
										.get(lastContactId);
								// E.g. rows ("123", 2, "a") and ("456", 1, null) give b =
								// "1232a4561null", since StringBuffer writes a null String as
								// "null", and the hash is that text's hashCode.
								contact.setContactHash(b.toString().hashCode());
								List<ContactData> contactDatasList = new ArrayList<ContactData>();
								contactDatasList.addAll(0, datas);
								contact.setContactData(contactDatasList);
								contacts.put(lastContactId, contact);
								b = new StringBuffer();
								datas.clear();
								datas.add(data);
								contactDatas.put(contactId, datas);
								b.append(data1);
								b.append(data2);
								b.append(data3);
							}
						} else {
							// Another row of the same contact: add it and extend the hash text.
							datas.add(data);
							if (null != b) {
								b.append(data1);
								b.append(data2);
								b.append(data3);
							}

							if (null != contactDatas) {
								contactDatas.put(contactId, datas);
							}
						}
						// A final cursor row that belongs to a wanted contact closes the current
						// group at once; datas is handed over without a copy because the loop ends
						// here.
						if (dataCur.isLast()) {
							if (null != contactDatas) {
								contactDatas.put(contactId, datas);
							}
							Contact c = contactMap.get(contactId);
							if (null != b) {
								c.setContactHash(new String(b).hashCode());
							}
							c.setContactData(datas);
							contacts.put(contactId, c);
							if (null != contactDatas) {
								contactDatas.clear();
								contactDatas = null;
							}
							b = null;
						}
						lastContactId = contactId;
					}
				} while (dataCur.moveToNext());
			}
			// Reached when the last cursor row belonged to a contact outside contactMap: the group
			// still open in datas is finalized here. With no accepted rows, datas is empty and
			// nothing happens.
			if (null != contactDatas && !datas.isEmpty()) {
				Contact c = contactMap.get(lastContactId);
				c.setContactHash(b.toString().hashCode());
				c.setContactData(datas);
				contacts.put(lastContactId, c);
			}
		} catch (Exception ex) {
			Print.e(TAG, "query data  error", ex);
		} finally {
			if (dataCur != null) {
				dataCur.close();
			}
		}
		return contacts;
	}

	/**
	 * queryContactNumbers:(根据contactId来获取本地录对应所有的号码 )
	 */
	public List<String> queryContactNumbers(long contactId) {
		// Returns data1 of every data row of the contact in cursor order, whatever the mime type;
		// an unknown id gives an empty list.
		List<String> numberList = new ArrayList<String>();
		Cursor contactCur = null;
		try {
			contactCur = mSqlLiteDb.query("local_data",
					selectDataCol, "contactid=?",
					new String[] { String.valueOf(contactId) }, null, null,
					null);
			if (null != contactCur && contactCur.moveToFirst()) {
				do {
					// Index 2 of selectDataCol is data1, the number as stored.
					int position = 2;
					String number = contactCur.getString(position);
					numberList.add(number);
				} while (contactCur.moveToNext());
			}
		} catch (Exception ex) {
			Print.e(TAG, "queryContactNumbers error", ex);
		} finally {
			if (contactCur != null) {
				contactCur.close();
			}
		}
		return numberList;
	}

	/**
	 * Looks the number up by its E.164 form in data4 or as given in data1. When several rows match,
	 * the first row's contactid is used.
	 */
	public long queryContactIdByNumber(String number) {
		// -1 is the result both for an empty number and for no matching row.
		long result = -1;
		if (TextUtils.isEmpty(number)) {
			Print.w(TAG,
					"number was null, so queryContactIdByNumber do nothing.");
			return result;
		}
		String e164Num = E164Util.getInstance().convertToE164(number,
				Freepp.getConfig().getString("key.cur.account.ccode", ""));
		Cursor cursor = mSqlLiteDb.query("local_data", new String[] { "contactid" },
				"data4=? OR data1=?", new String[] { e164Num, number }, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getLong(cursor.getColumnIndex("contactid"));
		}
		cursor.close();
		return result;
	}

	/**
	 * Looks up each number with queryByNumber, keying the map by the number as passed. Returns
	 * null, not an empty map, when no number matched, so callers must check for null; a null list
	 * throws NullPointerException.
	 */
	public Map<String, Contact> queryContactByNumbers(List<String> numbers) {
		Map<String, Contact> map = new HashMap<String, Contact>();

		Contact contact = null;
		for (String number : numbers) {
			contact = queryByNumber(number);
			if (contact != null) {
				map.put(number, contact);
			}
		}
		if (map.size() == 0) {
			map = null;
		}
		return map;
	}

	/**
	 * Matches the given numbers only against data4, so they must already be in the form stored
	 * there. The numbers are written into the SQL text, not bound. The map is keyed by data4 and
	 * is never null; a number with several rows keeps the last row read.
	 */
	public Map<String, Contact> queryContactByNumbersForMms(List<String> numbers) {
		if (numbers == null || numbers.size() == 0) {
			return new HashMap<String, Contact>();
		}
		List<String> mNumbers = new ArrayList<String>();
		mNumbers.addAll(numbers);

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT a.").append("data4").append(",b.")
				.append("contactid").append(",b.")
				.append("display_name")
				.append(",b.").append("photoid");
		sql.append(" FROM ").append("local_data")
				.append(" a");
		sql.append(" LEFT JOIN ").append("local_contacts").append(" b");
		sql.append(" ON a.").append("contactid").append("=b.").append("contactid");
		sql.append(" WHERE a.").append("data4").append(" IN(");
		for (String number : mNumbers) {
			// quotes are doubled so a number cannot end the SQL literal
			sql.append("'").append(String.valueOf(number).replace("'", "''")).append("',");
		}
		// Drops the comma after the last literal; the list is non-empty here, so e.g. IN('1','2',
		// becomes IN('1','2'.
		sql.deleteCharAt(sql.length() - 1);
		sql.append(");");

		Cursor cursor = null;
		Map<String, Contact> contactsMap = null;
		try {
			cursor = mSqlLiteDb.rawQuery(sql.toString(), null);
			if (cursor.moveToFirst()) {
				contactsMap = new HashMap<String, Contact>(cursor.getCount());
				String number = null;
				Long contactId = null;
				String displayName = null;
				int photoId = 0;
				do {
					number = cursor.getString(0);
					// With the LEFT JOIN, a data row without a header has a null contactid, which
					// getLong reads as 0, so the check below skips it.
					contactId = cursor.getLong(1);
					displayName = cursor.getString(2);
					photoId = cursor.getInt(3);
					if (contactId > 0) {
						Contact contact = new Contact();
						contact.setContactId(contactId);
						contact.setDisplayName(displayName);
						// Each returned contact is marked with setIsfreeppContact(true) without
						// reading is_freepp_contact.
						contact.setIsfreeppContact(true);
						contact.setPhotoId(photoId);
						contact.setDisplayNumber(number);
						contactsMap.put(number, contact);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactByNumbers_Mms from db error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return contactsMap == null ? new HashMap<String, Contact>()
				: contactsMap;
	}

	/**
	 * Lists numbers from local_data that appear in freepp_number with a devices_type other than 1,
	 * leaving out the given number and rows with contactid 0 or less. The devices_type test sits
	 * in WHERE, so data rows with no freepp_number match are dropped despite the LEFT JOIN, since
	 * NULL != 1 is not true. Rows come ordered by sortkey ascending, then photoid descending. A
	 * null number is bound as the text "null".
	 */
	public List<Contact> queryFreePPContactsForMms(String number) {
		String sql = new StringBuffer()
				.append("SELECT distinct ")
				.append("a.").append("data4")
				.append(",").append("a.").append("contactid")
				.append(",").append("b.")
				.append("display_name")
				.append(",").append("b.").append("photoid")
				.append(",").append("b.")
				.append("sortkey")
				.append(",").append("c.")
				.append("devices_type")
				.append(" FROM ")
				.append("local_data")
				.append(" a")
				.append(" LEFT JOIN ")
				.append("local_contacts")
				.append(" b").append(" ON a.")
				.append("contactid")
				.append("=b.")
				.append("contactid").append(" LEFT JOIN ")
				.append("freepp_number").append(" c")
				.append(" ON a.").append("data4")
				.append("=c.").append("number")
				.append(" WHERE a.").append("data4")
				.append(" IS NOT NULL").append(" AND a.").append("data4").append("!=?")
				.append(" AND a.").append("contactid").append(">0")
				.append(" AND c.").append("devices_type").append("!=1")
				.append(" ORDER BY b.").append("sortkey")
				.append(", b.").append("photoid")
				.append(" DESC;").toString();

		List<Contact> contactsList = new ArrayList<Contact>();
		Cursor cursor = null;
		try {
			cursor = mSqlLiteDb.rawQuery(sql, new String[] { String.valueOf(number) });
			if (cursor != null && cursor.getCount() > 0) {
				String tempNumber = null;
				List<String> validNumbers = new ArrayList<String>(
						cursor.getCount());
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					tempNumber = cursor.getString(0);
					// DISTINCT covers the whole row, so one number can still appear on several
					// rows, e.g. under two contacts; only its first row in sort order is kept.
					if (!validNumbers.contains(tempNumber)) {
						validNumbers.add(tempNumber);
						Contact contact = new Contact();
						contact.setContactId(cursor.getLong(1));
						contact.setDisplayName(cursor.getString(2));
						contact.setDisplayNumber(tempNumber);
						contact.setPhotoId(cursor.getLong(3));
						contact.setSortKey(cursor.getString(4));
						contact.setIsfreeppContact(true);
						contactsList.add(contact);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			Print.e(TAG, "queryFreePPContacts_Mms error");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contactsList;
	}

	/**
	 * sqliteEscape: escapes a keyword for a LIKE clause and strips spaces.
	 */
	private String sqliteEscape(String keyWord) {
		// The slash is doubled first so the slashes added by the later replacements are not
		// doubled again; e.g. "a_b c" becomes "a/_bc" and "1/2" becomes "1//2".
		keyWord = keyWord.replace("/", "//");
		// Doubling the quote keeps the keyword inside the quoted literal the callers build.
		keyWord = keyWord.replace("'", "''");
		keyWord = keyWord.replace("[", "/[");
		keyWord = keyWord.replace("]", "/]");
		keyWord = keyWord.replace("%", "/%");
		keyWord = keyWord.replace("&", "/&");
		keyWord = keyWord.replace("_", "/_");
		keyWord = keyWord.replace("(", "/(");
		keyWord = keyWord.replace(")", "/)");
		// Removing spaces can leave a keyword of only spaces empty; callers check for that case.
		keyWord = keyWord.replace(" ", "");
		return keyWord;
	}

	/**
	 * getStrOfSelect: builds a LIKE pattern matching the characters of sortkey in order.
	 */
	private String getStrOfSelect(String sortkey) {
		// For "zs" the result is " like '%z%s%'", which matches any text holding z and later s,
		// such as "zhang san"; an empty sortkey gives " like '%'".
		String sql = " like '%";
		for (int i = 0; i < sortkey.length(); i++) {
			sql += sortkey.charAt(i);
			sql += "%";
		}
		sql += "'";
		return sql;
	}

	/**
	 * queryContactCursorByNumber:(根据号码查询记录集).
	 */
	public List<Contact> queryContactCursorByNumber(String keyWord) {
		// Two passes: data rows whose data1 or data4 contains the keyword are grouped by
		// contactid, then the headers of those ids are read in sortkey order. Each contact carries
		// only its matching rows, not all its numbers, and ids without a header row are left out.
		List<Contact> list = new ArrayList<Contact>();
		if (keyWord == null) {
			return list;
		}
		int keyWordLength = keyWord.length();
		keyWord = sqliteEscape(keyWord);
		// Returns empty when escaping removed everything from a non-empty keyword, e.g. "  " whose
		// length drops from 2 to 0; an empty keyword passes, and the pattern '%%' then matches
		// every row with a non-null data1 or data4.
		if (keyWord != null && keyWord.length() == 0
				&& keyWordLength != keyWord.length()) {
			return list;
		}
		Contact contact = null;
		Cursor contactCur = null;
		Cursor dataCur = null;
		String where = "data1 like '%" + keyWord + "%'"
				+ " OR data4 like '%" + keyWord + "%' ";
		Map<Long, List<ContactData>> contactDatas = new HashMap<Long, List<ContactData>>();

		try {
			dataCur = mSqlLiteDb.query("local_data",
					selectDataCol, where, null, null, null, null);
			if (dataCur != null) {
				if (dataCur.moveToFirst()) {
					do {
						long contactId = dataCur.getLong(1);
						String lookupKey = dataCur.getString(0);
						String data1 = dataCur.getString(2);
						int data2 = dataCur.getInt(3);
						String data3 = dataCur.getString(4);
						String data4 = dataCur.getString(5);
						String mimetype = dataCur.getString(6);
						if (!contactDatas.containsKey(contactId)) {
							List<ContactData> datas = new ArrayList<ContactData>();
							ContactData data = new ContactData(contactId,
									lookupKey, data1, data2, data3, data4,
									mimetype);
							datas.add(data);
							contactDatas.put(contactId, datas);
						} else {
							List<ContactData> datas2 = contactDatas
									.get(contactId);
							ContactData data = new ContactData(contactId,
									lookupKey, data1, data2, data3, data4,
									mimetype);
							datas2.add(data);
							contactDatas.put(contactId, datas2);
						}

					} while (dataCur.moveToNext());
				}
				dataCur.close();
			}
			if (contactDatas.size() != 0) {
				String contactID = "contactid";
				// The ids are longs, so they go into the IN list as plain digits in key-set order;
				// e.g. ids 3 and 8 give contactid in (3,8).
				StringBuilder inSqlBuilder = new StringBuilder();
				inSqlBuilder.append(contactID);
				inSqlBuilder.append(" in (");
				Set<Long> keys = contactDatas.keySet();
				Iterator<Long> it = keys.iterator();
				boolean addFlag = true;
				while (it.hasNext()) {
					long key = it.next();
					if (addFlag) {
						inSqlBuilder.append(key);
						addFlag = false;
					} else {
						inSqlBuilder.append(",");
						inSqlBuilder.append(key);
					}
				}
				inSqlBuilder.append(")");
				String sortOder = "sortkey asc";
				// Headers come back sorted by sortkey, which sets the order of the returned list.
				contactCur = mSqlLiteDb.query("local_contacts",
						selectContactCol, inSqlBuilder.toString(), null, null,
						null, sortOder);
				if (contactCur != null) {
					if (contactCur.moveToFirst()) {
						do {
							long contactId = contactCur.getLong(5);
							int localHash = contactCur.getInt(7);
							String localDisplayName = contactCur.getString(2);
							int isUser = contactCur.getInt(6);
							String lookupKey = contactCur.getString(0);
							int photoId = contactCur.getInt(1);
							String sortKey = contactCur.getString(3);
							int isStarred = contactCur.getInt(4);
							int version = contactCur.getInt(8);
							contact = new Contact(lookupKey, contactId,
									localDisplayName, photoId, isStarred,
									sortKey, isUser, localHash, version);
							List<ContactData> datas = contactDatas
									.get(contactId);
							contact.setContactData(datas);
							list.add(contact);
						} while (contactCur.moveToNext());
					}
				}
			}
		} catch (Exception ex) {
			Print.e(TAG, "queryContactCursorByNumber error", ex);
		} finally {
			if (dataCur != null) {
				dataCur.close();
			}
			if (contactCur != null) {
				contactCur.close();
			}
		}

		return list;
	}

	/**
	 * queryContactCursor:(查询记录集).
	 */
	public Cursor queryContactCursor(ContactManager.ContactType contactType, String keyWord) {
		// Returns an open cursor over selectContactCol rows that the caller must close, or null
		// for a null keyword, a keyword of only spaces, or a failed query. FREPPP limits rows to
		// is_freepp_contact = 1. An empty keyword adds no filter, so every row of that kind comes
		// back sorted by sortkey.
		Cursor cursor = null;
		if (keyWord == null) {
			return cursor;
		}
		int keyWordLength = keyWord.length();
		keyWord = sqliteEscape(keyWord);
		if (keyWord != null && keyWord.length() == 0
				&& keyWordLength != keyWord.length()) {
			return cursor;
		}
		String where = null;
		// getBytes uses the platform default charset, UTF-8 on Android, where only ASCII
		// characters take one byte each; e.g. "li" gives 2 bytes for 2 characters, while any other
		// character adds more bytes than characters.
		if (!TextUtils.isEmpty(keyWord)) {
			// plain ASCII keywords match the sort key, others the display name
			if (keyWord.getBytes().length == keyWord.length()) {
				where = "sortkey like '%" + keyWord + "%'";
			} else {
				where = "display_name like '%" + keyWord
						+ "%'";
			}
		}

		try {
			if (ContactManager.ContactType.FREPPP.equals(contactType)) {
				String freeppWhere = "";
				if (where == null) {
					freeppWhere = "is_freepp_contact =1";
				} else {
					freeppWhere = "is_freepp_contact =1"
							+ " AND " + where;
				}
				cursor = mSqlLiteDb.query("local_contacts",
						selectContactCol, freeppWhere, null, null, null,
						"sortkey asc");

				// No direct match: retry with getStrOfSelect's in-order pattern on sortkey, still
				// limited to flagged contacts; e.g. "zs" then finds sortkey "zhang san". This
				// branch uses sortkey even when the first try used display_name.
				if (cursor != null && cursor.getCount() == 0) {
					cursor.close();
					String sqlStr = "is_freepp_contact =1 AND "
							+ "sortkey"
							+ getStrOfSelect(keyWord);
					cursor = mSqlLiteDb.query("local_contacts",
							selectContactCol, sqlStr,
							null, null, null, "sortkey asc");
				}
			} else {
				cursor = mSqlLiteDb.query("local_contacts",
						selectContactCol, where, null, null, null,
						"sortkey asc");

				// Same in-order fallback over all contacts.
				if (cursor != null && cursor.getCount() == 0) {
					cursor.close();
					String sqlStr = "sortkey"
							+ getStrOfSelect(keyWord);
					cursor = mSqlLiteDb.query("local_contacts",
							selectContactCol, sqlStr,
							null, null, null, "sortkey asc");
					Print.i(TAG, "queryContactCursor error");
				}
			}

		} catch (Exception ex) {
			Print.e(TAG, "queryContactCursor error", ex);
		}
		return cursor;
	}

	/**
	 * queryContactList:(查询数据列表).
	 */
	public List<Contact> queryContactList(ContactManager.ContactType contactType,
			String keyWord) {
		// Copies the rows from queryContactCursor into Contact objects, then re-sorts them with
		// Collections.sort using Contact's own compareTo. The cursor is closed in all cases; a
		// null or empty cursor gives an empty list.
		List<Contact> list = new ArrayList<Contact>();
		Cursor cursor = null;
		try {

			cursor = queryContactCursor(contactType, keyWord);
			if (cursor != null && cursor.getCount() != 0) {
				if (cursor.moveToFirst()) {
					do {
						long contactId = cursor.getLong(5);
						int localHash = cursor.getInt(7);
						String localDisplayName = cursor.getString(2);
						int isUser = cursor.getInt(6);
						String lookupKey = cursor.getString(0);
						int photoId = cursor.getInt(1);
						String sortKey = cursor.getString(3);
						int isStarred = cursor.getInt(4);
						int version = cursor.getInt(8);
						Contact contact = new Contact(lookupKey, contactId,
								localDisplayName, photoId, isStarred, sortKey,
								isUser, localHash, version);
						list.add(contact);
					} while (cursor.moveToNext());
				}
				Collections.sort(list);
			}
		} catch (Exception ex) {
			Print.e(TAG, "queryContactList error", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Reads the header, then every data row of that id. On the normal path it returns
	 * contactWithData, so the result is null both when no header exists and when the header has no
	 * data rows. On an exception the header-only contact, or null, is returned. Both cursors are
	 * closed in finally, also after the early return.
	 */
	public Contact queryContactByContactId(long contactId) {
		Cursor contactCur = queryContactCursorByContactId(contactId);

		Contact contact = null;
		// only set when the contact has data rows
		Contact contactWithData = null;
		Cursor dataCur = null;
		try {
			if (contactCur.getCount() == 0) {
				return contact;
			}
			if (contactCur.moveToFirst()) {
				contactId = contactCur.getLong(5);
				int localHash = contactCur.getInt(7);
				String localDisplayName = contactCur.getString(2);
				int isUser = contactCur.getInt(6);
				String lookupKey = contactCur.getString(0);
				int photoId = contactCur.getInt(1);
				String sortKey = contactCur.getString(3);
				int isStarred = contactCur.getInt(4);
				int version = contactCur.getInt(8);
				contact = new Contact(lookupKey, contactId, localDisplayName,
						photoId, isStarred, sortKey, isUser, localHash, version);
			}
			String sqlStatement = "SELECT * FROM local_data"
					+ " WHERE contactid=?;";
			String[] selections = new String[] { String.valueOf(contactId) };
			dataCur = mSqlLiteDb.rawQuery(sqlStatement, selections);
			List<ContactData> datas = new ArrayList<ContactData>();
			ContactData contactData = null;
			if (dataCur.moveToFirst()) {
				do {
					long dataContactId = dataCur.getLong(1);
					String lookupKey = dataCur.getString(0);
					String data1 = dataCur.getString(2);
					int data2 = dataCur.getInt(3);
					String data3 = dataCur.getString(4);
					String data4 = dataCur.getString(5);
					String mimetype = dataCur.getString(6);
					contactData = new ContactData(dataContactId, lookupKey, data1,
							data2, data3, data4, mimetype);
					datas.add(contactData);
				} while (dataCur.moveToNext());
				contact.setContactData(datas);
				contactWithData = contact;
			}

		} catch (Exception ex) {
			Print.e(TAG, "queryContactByContactId error", ex);
			return contact;
		} finally {
			if (null != dataCur) {
				dataCur.close();
			}
			if (null != contactCur) {
				contactCur.close();
			}
		}
		return contactWithData;
	}

	/**
	 * The caller owns and must close the returned cursor; a failed query gives null.
	 */
	public Cursor queryContactCursorByContactId(long contactId) {
		Cursor cursor = null;
		try {
			cursor = mSqlLiteDb.query("local_contacts",
					selectContactCol, "contactid =?",
					new String[] { "" + contactId }, null, null, null);
		} catch (Exception ex) {
			Print.e(TAG, "queryContactCursorByContactId error", ex);
		}
		return cursor;
	}

	/**
	 * where is placed into the query as raw SQL, so any literal in it must already be escaped; the
	 * caller closes the cursor.
	 */
	public Cursor queryContactCursor(String where) {
		Cursor contactCursor = null;
		try {
			contactCursor = mSqlLiteDb.query("local_contacts",
					selectContactCol, where, null, null, null, null);
		} catch (Exception ex) {
			Print.e(TAG, "queryContactCursor error", ex);
		}
		return contactCursor;

	}

	/**
	 * Deletes the header and the data rows as two separate statements, not one transaction.
	 * Returns true and notifies the observer only when both deletes removed rows, so a contact
	 * that had no data rows still loses its header but gets false.
	 */
	public boolean delete(long contactId) {
		int rows = 0;
		int rows1 = 0;
		try {
			rows = mSqlLiteDb.delete("local_contacts",
					WHERECLAUSE,
					new String[] { "" + contactId });

			rows1 = mSqlLiteDb.delete("local_data",
					WHERECLAUSE,
					new String[] { "" + contactId });
			if (rows > 0 && rows1 > 0) {
				if (localContactOberver != null) {
					localContactOberver.onLocalDbChanged();
				}
				return true;
			}
		} catch (Exception ex) {
			Print.e(TAG, "delete contactId error", ex);
			return false;
		}
		return false;
	}

	/**
	 * allNumberChangeToE164Number: converts numbers whose data4 is empty to E.164 and stores them.
	 */
	public Map<Long, String> allNumberChangeToE164Number(String countryIso) {
		// Fills data4 for rows whose data4 is stored as empty text; rows with NULL data4 are not
		// selected, since = never matches NULL. Each row is updated by contactid and data1,
		// outside a transaction. The returned map is keyed by contactid, so a contact with several
		// converted numbers keeps only the last one.
		Map<Long, String> numbers = new HashMap<Long, String>();

		List<ContactData> dataList = new ArrayList<ContactData>();
		Cursor dataCur = null;
		try {
			dataCur = mSqlLiteDb.query(
					"local_data", selectDataCol,
					"data4 =?", new String[] { "" },
					null, null, null);
			if (dataCur.moveToFirst()) {
				do {
					long contactId = dataCur.getLong(1);
					String lookupKey = dataCur.getString(0);
					String data1 = dataCur.getString(2);
					int data2 = dataCur.getInt(3);
					String data3 = dataCur.getString(4);
					String data4 = dataCur.getString(5);
					String mimetype = dataCur.getString(6);
					data4 = E164Util.getInstance().convertToE164(data1,
							countryIso);
					ContactData data = new ContactData(contactId, lookupKey,
							data1, data2, data3, data4, mimetype);
					dataList.add(data);
				} while (dataCur.moveToNext());
			}

			for (ContactData contactData : dataList) {
				ContentValues values = new ContentValues();
				values.put("contactid", contactData.getContactId());
				values.put("lookup_key", contactData.getLookupKey());
				values.put("data1", contactData.getData1());
				values.put("data2", contactData.getData2());
				values.put("data3", contactData.getData3());
				values.put("data4", contactData.getData4());
				values.put("mime_type", contactData.getMimetype());
				// Every column is rewritten though only data4 changed; all rows sharing the
				// contactid and data1 get the same values.
				long resultRow = mSqlLiteDb.update("local_data",
						values, "contactid = ? AND data1 = ?",
						new String[] { contactData.getContactId() + "",
								contactData.getData1() });
				if (resultRow != -1) {
					numbers.put(contactData.getContactId(),
							contactData.getData4());
				}
			}

		} catch (Exception ex) {
			Print.e(TAG, "allNumberChangeToE164Number error", ex);
		} finally {
			if (dataCur != null) {
				dataCur.close();
			}
		}
		return numbers;
	}

	/**
	 * forceChangeAllNumberToE164: rewrites data4 of every local number in E.164 form.
	 */
	public boolean forceChangeAllNumberToE164(String countryIso) {
		// Recomputes data4 from data1 with the given country for every local_data row in one
		// transaction, overwriting data4 values already present. All rows are read before any
		// update runs. Any error rolls back and returns false; the observer is notified in finally
		// either way.
		Print.i(TAG, "forceChangeAllNumberToE164 start");
		String update_localData_sql = "update local_data set "
				+ "data4"
				+ " =?  where ( contactid = ? AND data1 = ? )";
		List<ContactData> dataList = new ArrayList<ContactData>();
		Cursor dataCur = null;
		SQLiteStatement dataCompileStatement = null;
		mSqlLiteDb.beginTransaction();

		try {
			dataCur = mSqlLiteDb.query(
					"local_data", selectDataCol,
					null, null, null, null, null);

			if (dataCur.moveToFirst()) {
				do {
					long contactId = dataCur.getLong(1);
					String data1 = dataCur.getString(2);
					String data4 = data1;
					data4 = E164Util.getInstance().convertToE164(data1,
							countryIso);
					// Only contactid, data1 and data4 are needed, because the update keys on the
					// first two and writes the third.
					ContactData data = new ContactData(contactId, null, data1,
							0, null, data4, null);
					dataList.add(data);
				} while (dataCur.moveToNext());
			}
			
			dataCompileStatement = mSqlLiteDb
					.compileStatement(update_localData_sql);
			for (ContactData contactData : dataList) {
				// String.valueOf stores a null conversion result as the text "null".
				dataCompileStatement.bindString(1,
						String.valueOf(contactData.getData4()));
				dataCompileStatement.bindString(2,
						String.valueOf(contactData.getContactId()));
				dataCompileStatement.bindString(3,
						String.valueOf(contactData.getData1()));
				dataCompileStatement.execute();
			}
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception ex) {
			Print.e(TAG, "forceChangeAllNumberToE164 error", ex);
			return false;
		} finally {
			if (dataCompileStatement != null) {
				dataCompileStatement.close();
			}
			if (dataCur != null) {
				dataCur.close();
			}
			mSqlLiteDb.endTransaction();
			if (localContactOberver != null) {
				localContactOberver.onLocalDbChanged();
			}
		}
		Print.i(TAG, "forceChangeAllNumberToE164 end");
		return true;
	}

	/**
	 * refreshFreeppContact: clears the Freepp flag for delList and sets it for addList.
	 */
	public boolean refreshFreeppContact(ArrayList<Long> addList,
			ArrayList<Long> delList) {
		// Clears the flag for delList first and sets it for addList second in one transaction, so
		// an id in both lists ends flagged 1. A null list throws inside the try, which is logged
		// and rolls back both loops. The result is true on every path, and the observer is
		// notified in finally.
		String del_sql = "update local_contacts set "
				+ "is_freepp_contact= 0 "
				+ " where contactid = ? ";

		String add_sql = "update local_contacts set "
				+ "is_freepp_contact= 1 "
				+ " where contactid = ? ";

		mSqlLiteDb.beginTransaction();
		SQLiteStatement delComplileStatement = null;
		SQLiteStatement addComplileStatement = null;
		try {
			delComplileStatement = mSqlLiteDb.compileStatement(del_sql);
			for (Long del_contact : delList) {
				delComplileStatement.bindString(1,
						String.valueOf(del_contact));
				delComplileStatement.execute();
				FileLog.log("RemoveFreeppContact", "contactID ="+del_contact);
			}
			addComplileStatement = mSqlLiteDb.compileStatement(add_sql);
			for (Long add_user : addList) {
				addComplileStatement.bindString(1,
						String.valueOf(add_user));
				addComplileStatement.execute();
				FileLog.log("ADDFreeppContact", "contactID ="+add_user);
			}
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception ex) {
			Print.e(TAG, "addFreeppContact error", ex);
		} finally {
			if (null != delComplileStatement) {
				delComplileStatement.close();
			}
			if (null != addComplileStatement) {
				addComplileStatement.close();
			}
			mSqlLiteDb.endTransaction();
			if (localContactOberver != null) {
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}

	/**
	 * addFreeppContact: sets the Freepp flag for the given contact ids.
	 */
	public boolean addFreeppContact(Long... contactId) {
		// Sets is_freepp_contact = 1 for each id in one transaction; ids with no row change
		// nothing. The result is true on every path, a rolled-back failure included, and a call
		// with no ids commits an empty transaction and still notifies the observer.
		String sql = "update local_contacts set "
				+ "is_freepp_contact= 1 "
				+ " where contactid = ? ";

		mSqlLiteDb.beginTransaction();
		SQLiteStatement complileStatement = null;
		try {
			complileStatement = mSqlLiteDb.compileStatement(sql);

			for (Long ids : contactId) {
				complileStatement.bindString(1, String.valueOf(ids));
				complileStatement.execute();
				Print.d(TAG, "ADDFreeppContact contactID =" + ids);
			}
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception ex) {
			Print.e(TAG, "addFreeppContact error", ex);
		} finally {
			if (null != complileStatement) {
				complileStatement.close();
			}
			mSqlLiteDb.endTransaction();
			if (localContactOberver != null) {
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}

	/**
	 * removeFreeppContact: clears the Freepp flag for the given contact ids.
	 */
	public boolean removeFreeppContact(Long... contactId) {
		// Unlike addFreeppContact, no ids returns false before any transaction or notification.
		if (contactId == null || contactId.length == 0) {
			return false;
		}
		String sql = "update local_contacts set "
				+ "is_freepp_contact= 0 "
				+ " where contactid = ? ";

		mSqlLiteDb.beginTransaction();
		SQLiteStatement complileStatement = null;
		try {
			complileStatement = mSqlLiteDb.compileStatement(sql);
			for (Long ids : contactId) {
				complileStatement.bindString(1, String.valueOf(ids));
				complileStatement.execute();
				Print.d(TAG, "RemoveFreeppContact contactID =" + ids);
			}
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception ex) {
			Print.e(TAG, "RemoveFreeppContact error", ex);
		} finally {
			if (null != complileStatement) {
				complileStatement.close();
			}
			mSqlLiteDb.endTransaction();
			if (localContactOberver != null) {
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}

	/**
	 * Tries an exact data4 match on the E.164 form first, and falls back to an exact data1 match
	 * on the number as given only when that finds nothing. The contact's header is the last
	 * matched row's contact; its data list holds every matched row.
	 */
	public Contact queryByNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			Print.e(TAG, "queryByNumber error  the query number is null");
			return null;
		}
		Contact contact = null;
		long contactId = 0;
		// Without a country code the number itself is the E.164 key.
		String e164Num = E164Util.getInstance().convertToE164(number,
				Freepp.getConfig().getString("key.cur.account.ccode", ""));
		ArrayList<ContactData> arrayData = new ArrayList<ContactData>();
		Cursor curData = null;
		try {
			curData = mSqlLiteDb.query("local_data", selectDataCol, "data4=?",
					new String[] { e164Num }, null, null, null);
			// The data1 query runs only when the E.164 query found nothing; e.g. a number whose
			// stored data4 differs from its converted form is still found by its data1.
			if (curData.getCount() == 0) {
				curData.close();
				curData = mSqlLiteDb.query("local_data", selectDataCol, "data1=?",
						new String[] { number }, null, null, null);
			}
			while (curData.moveToNext()) {
				// The contact is created only once a row exists, so no match returns null below.
				if (contact == null) {
					contact = new Contact();
				}
				// Indexes follow selectDataCol.
				contactId = curData.getLong(1);
				arrayData.add(new ContactData(contactId, curData.getString(0), curData.getString(2),
						curData.getInt(3), curData.getString(4), curData.getString(5), curData.getString(6)));
			}
		} catch (Exception e) {
			Print.e(TAG, "queryByNumber1 error", e);
			// On an exception the returned contact may be null, or hold neither data list nor
			// header fields.
			return contact;
		} finally {
			if (curData != null) {
				curData.close();
			}
		}
		if (contact == null) {
			return null;
		}
		contact.setContactData(arrayData);

		Cursor cur = null;
		try {
			// When no header row exists, the contact keeps its defaults with only the data list
			// set.
			cur = mSqlLiteDb.query("local_contacts", selectContactCol, "contactid=?",
					new String[] { String.valueOf(contactId) }, null, null, "sortkey asc");
			if (cur.moveToFirst()) {
				// Indexes follow selectContactCol.
				contact.setContactId(cur.getLong(5));
				contact.setContactHash(cur.getInt(7));
				contact.setDisplayName(cur.getString(2));
				contact.setIsfreeppContact(cur.getInt(6) == 1);
				contact.setLookUpKey(cur.getString(0));
				contact.setPhotoId(cur.getInt(1));
				contact.setSortKey(cur.getString(3));
				contact.setStarred(cur.getInt(4) == 1);
				contact.setVersion(cur.getInt(8));
				// displayNumber is the number as passed in, not the stored form.
				contact.setDisplayNumber(number);
			}
		} catch (Exception e) {
			Print.e(TAG, "queryByNumber2 error", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return contact;
	}

	@Override
	public Contact query(Contact entity) {
		return null;
	}

	/**
	 * Called by update, the delete overloads, forceChangeAllNumberToE164, refreshFreeppContact,
	 * addFreeppContact, removeFreeppContact and updateLocalDbContact, on the thread that made the
	 * change. insert, clearLocalSynContact, updateFreeppContact, allNumberChangeToE164Number and
	 * removeLocalDataDuplicate do not call it.
	 */
	public interface LocalDbChangedOberver {
		void onLocalDbChanged();
	}

	/**
	 * queryNumbers: returns all non-null data4 numbers.
	 */
	public List<String> queryNumbers() {
		// data4 NOT NULL is SQLite's postfix form of IS NOT NULL. Duplicates are kept, e.g. a
		// number saved under two contacts appears twice; the cursor is closed only when no
		// exception occurs.
		List<String> numbers = new ArrayList<String>();
		Cursor cursor = mSqlLiteDb.query(
				"local_data",
				new String[] { "data4" },
				"data4 NOT NULL", null, null, null,
				null);
		if (cursor.moveToFirst()) {
			int column = cursor
					.getColumnIndex("data4");
			do {
				numbers.add(cursor.getString(column));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return numbers;
	}

	/**
	 * removeLocalDataDuplicate: rewrites local_data keeping one row per contact id and data1.
	 */
	public void removeLocalDataDuplicate() {
		// Reads all rows into a map keyed by "contactId_data1", empties the table and re-inserts
		// the map's values, all in one transaction. A later row overwrites an earlier one with the
		// same key, so the last row read survives; e.g. two rows for contact 7 with data1 "123"
		// share key "7_123" and become one. Rows get new rowids in HashMap order, and
		// String.valueOf turns null fields into "null". An exception is logged and rolls back,
		// leaving the table as it was.
		mSqlLiteDb.beginTransaction();
		String insert_localData_sql = "insert into local_data"
									+ " ("
									+ "contactid,lookup_key,data1,data2,data3,data4,mime_type"
									+ " )values(?,?,?,?,?,?,?)";

		SQLiteStatement dataComplileStatement = null;
		Map<String, ContactData> dataMaps = new HashMap<String, ContactData>();
		Cursor dataCur = null;

		try {
			dataComplileStatement = mSqlLiteDb
					.compileStatement(insert_localData_sql);
			dataCur = mSqlLiteDb.query(
					"local_data", selectDataCol,
					null, null, null, null, null);
			Print.d(TAG, "removeLocalDataDuplicate start query");
			if (dataCur.moveToFirst()) {
				do {
					long contactId = dataCur.getLong(1);
					String lookupKey = dataCur.getString(0);
					String data1 = dataCur.getString(2);
					int data2 = dataCur.getInt(3);
					String data3 = dataCur.getString(4);
					String data4 = dataCur.getString(5);
					String mimetype = dataCur.getString(6);
					ContactData data = new ContactData(contactId, lookupKey,
							data1, data2, data3, data4, mimetype);
					dataMaps.put(contactId + "_" + data1, data);
				} while (dataCur.moveToNext());
			}
			Print.d(TAG, "removeLocalDataDuplicate start delete");
			// Deleting inside the transaction means a failure during re-insert restores the old
			// rows.
			mSqlLiteDb.delete("local_data", null, null);
			Print.d(TAG, "removeLocalDataDuplicate start insert");
			for (ContactData contactData : dataMaps.values()) {
				dataComplileStatement.bindString(1,
						String.valueOf(contactData.getContactId()));
				dataComplileStatement.bindString(2,
						String.valueOf(contactData.getLookupKey()));
				dataComplileStatement.bindString(3,
						String.valueOf(contactData.getData1()));
				dataComplileStatement.bindString(4,
						String.valueOf(contactData.getData2()));
				dataComplileStatement.bindString(5,
						String.valueOf(contactData.getData3()));
				dataComplileStatement.bindString(6,
						String.valueOf(contactData.getData4()));
				dataComplileStatement.bindString(7,
						String.valueOf(contactData.getMimetype()));
				dataComplileStatement.execute();
			}
			Print.d(TAG, "removeLocalDataDuplicate start end");
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, e.getMessage(), e);
		} finally {
			if (dataCur != null) {
				dataCur.close();
			}
			if (dataComplileStatement != null) {
				dataComplileStatement.close();
			}
			mSqlLiteDb.endTransaction();
		}
	}
}
