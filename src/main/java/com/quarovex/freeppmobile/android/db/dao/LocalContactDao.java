/*
 * Keeps a local cache of contacts in two SQLite tables: local_contacts holds one header row per
 * contactid, and local_data holds that contact's number rows, where data1 is the number as stored
 * and data4 its E.164 form from E164Util. Writers run compiled statements inside transactions, and
 * insert and update replace a contact's numbers by deleting its local_data rows and inserting new
 * ones. Readers rebuild Contact objects by matching the two tables on contactid.
 * updateLocalDbContact routes changed contacts to delete, insert or update and then recomputes
 * freepp flags. All methods share one database handle, and many writers notify one registered
 * observer.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.db.table.LocalContactsColumns;
import com.quarovex.freeppmobile.android.db.table.LocalDataColumns;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.ContactData;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalContactDao implements BaseDao<Contact>, LocalContactsColumns, LocalDataColumns {
	
	/**
	 * SQLite matches column names case-insensitively, so this selection hits the contactid column;
	 * it is used only by delete(long).
	 */
	private static final String WHERECLAUSE = "contactId=?";
	/**
	 * Read methods fetch these columns by fixed position: lookup_key 0, photoid 1, display_name 2,
	 * sortkey 3, starred 4, contactid 5, is_freepp_contact 6, contact_hash 7, version 8.
	 * Reordering or inserting a column here shifts every cur.getXxx(n) call in the header readers,
	 * and in any caller reading the cursors returned by the queryContactCursor methods.
	 */
	private static final String[] selectContactCol = {"lookup_key", "photoid", "display_name", "sortkey", "starred",
			"contactid", "is_freepp_contact", "contact_hash", "version"};
	/**
	 * Positions match the INDEX_LOCAL_* constants in queryContactMap: contactid 0, lookup_key 1,
	 * contact_hash 2, version 3, starred 4.
	 */
	private static final String[] selectOldCol = {"contactid", "lookup_key", "contact_hash", "version", "starred"};
	/**
	 * Positions used by every local_data reader: lookup_key 0, contactid 1, data1 2, data2 3,
	 * data3 4, data4 5, mime_type 6. updateFreeppContact and queryContactIdByNumber declare a
	 * local single-column array with the same name, which hides this field inside those methods.
	 */
	private static final String[] selectDataCol = {"lookup_key", "contactid", "data1", "data2", "data3", "data4",
			"mime_type"};
	
	private String TAG = LocalContactDao.class.getSimpleName();
	/**
	 * Taken once from the FreeppDb singleton and shared by every method; the constructor only logs
	 * when it is null, so there is no later retry to obtain it.
	 */
	private SQLiteDatabase mSqlLiteDb;
	
	/**
	 * Callback fired by write methods once they end their transaction, on the same thread that ran
	 * the write.
	 */
	public interface LocalDbChangedOberver{
		public void onLocalDbChanged();
	}
	
	/**
	 * Only one observer is held; setOnchangedOberver replaces any earlier one, and passing null
	 * stops notifications since every call site checks for null.
	 */
	private LocalDbChangedOberver localContactOberver;
	public void setOnchangedOberver(LocalDbChangedOberver localContactOberver){
		this.localContactOberver = localContactOberver;
	}
	public LocalContactDao(Context context){
		super();
		// The handle is fetched here and not per call, so a DAO created before the database is
		// ready keeps a null handle for its whole life.
		mSqlLiteDb = FreeppDb.getInstance().getSqlDateBase();
		if(mSqlLiteDb == null ){
		    Print.w(TAG, " LocalContactDao : mSqlLiteDb is null");
		}
	}
	
	
	
	/**
	 * Writes whole contacts in one transaction: each header goes through "replace into", which per
	 * SQLite removes a row that conflicts on a uniqueness constraint and writes the new one
	 * instead of failing; then all local_data rows for the given ids are deleted and the contacts'
	 * data rows inserted. Returns false for a null or empty array and when any statement throws,
	 * in which case nothing is kept. It does not call the observer; updateLocalDbContact does that
	 * after its batches.
	 */
	@Override
	public boolean insert(Contact... contacts) {
		if(contacts == null || contacts.length == 0){
			Print.e(TAG, "Insert error");
			return false;
		}
		
		// Every value below is bound as text through String.valueOf, so a null field is stored as
		// the text null rather than SQL NULL, and numeric fields arrive as digit strings.
		StringBuilder sqlbur = new StringBuilder();
		sqlbur.append("replace into ").append("local_contacts").append(
				"(")
				.append("contactid").append(",")
				.append("lookup_key").append(",")
				.append("display_name").append(",")
				.append("starred").append(",")
				.append("sortkey").append(",")
				.append("contact_hash").append(",")
				.append("version").append(",")
				.append("photoid")
				.append(" )")
				.append("values")
				.append("(?,?,?,?,?,?,?,?)");
		StringBuilder sqlInsertDatabur = new StringBuilder();
		sqlInsertDatabur.append("insert into ").append("local_data").append("(")
			.append("contactid").append(",")
			.append("lookup_key").append(",")
			.append("data1").append(",")
			.append("data2").append(",")
			.append("data3").append(",")
			.append("data4").append(",")
			.append("mime_type")
			.append(" )").append("values").append("(?,?,?,?,?,?,?)");
		
		StringBuilder sqlDelDatabur = new StringBuilder();
		sqlDelDatabur.append("DELETE FROM ").append("local_data")
		.append(" where ")
		.append("contactid").append(" = ?");
		
		SQLiteStatement stat = null;
		SQLiteStatement stats = null;
		SQLiteStatement statdel = null;
		mSqlLiteDb.beginTransaction();
		try{
			stat = mSqlLiteDb.compileStatement(sqlbur.toString());
			ArrayList<ContactData> contactDatas = new ArrayList<ContactData>();
			// A set, so a contact id that appears twice in the array is deleted from local_data
			// only once.
			Set<Long> delContactId = new HashSet<>();
			// Data rows are only collected here and written after the delete loop; inserting them
			// inside this loop would let the delete for a later contact with the same id wipe rows
			// just written for an earlier one.
			for (Contact data1 : contacts) {
				stat.bindString(1, String.valueOf(data1.getContactId()));
				stat.bindString(2, String.valueOf(data1.getLookUpKey()));
				stat.bindString(3, String.valueOf(data1.getDisplayName()));
				stat.bindString(4, String.valueOf(data1.isStarred() ? 1 : 0));
				stat.bindString(5, String.valueOf(data1.getSortKey(Contact.SortKeyType.RAW)));
				stat.bindString(6, String.valueOf(data1.getContactHash()));
				stat.bindString(7, String.valueOf(data1.getVersion()));
				stat.bindString(8, String.valueOf(data1.getPhotoId()));
				if(data1.getContactData() != null){
					contactDatas.addAll(data1.getContactData());
				}
				stat.execute();
				delContactId.add(data1.getContactId());
			}
			
			// Example: contacts 7 and 9 each had two number rows; both pairs are removed here
			// before the new rows from contactDatas are inserted, so repeated inserts of the same
			// contact never pile up duplicate numbers.
			if(delContactId.size() >0){
				statdel = mSqlLiteDb.compileStatement(sqlDelDatabur.toString());
				for (long l : delContactId) {
					statdel.bindLong(1, l);
					statdel.execute();
				}
			}
			
			stats = mSqlLiteDb.compileStatement(sqlInsertDatabur.toString());
			
			for (ContactData data2 : contactDatas) {
				stats.bindString(1, String.valueOf(data2.getContactId()));
				stats.bindString(2, String.valueOf(data2.getLookupKey()));
				stats.bindString(3, String.valueOf(data2.getData1()));
				stats.bindString(4, String.valueOf(data2.getData2()));
				stats.bindString(5, String.valueOf(data2.getData3()));
				stats.bindString(6, String.valueOf(data2.getData4()));
				stats.bindString(7, String.valueOf(data2.getMimetype()));
				stats.execute();
			}
			
			// Without this mark, endTransaction in the finally block rolls back every statement
			// above.
			mSqlLiteDb.setTransactionSuccessful();
		}catch(Exception e){
			Print.e(TAG, "Insert error", e);
			// The finally block still runs after this return, closing the statements and ending
			// the transaction without the success mark.
			return false;
		}finally{
			if(stats != null){
				stats.close();
			}
			if(stat != null){
				stat.close();
			}
			if(statdel != null){
				statdel.close();
			}
			// endTransaction must run on every path because beginTransaction was called before the
			// try.
			mSqlLiteDb.endTransaction();
			
		}
		return true;
	}
	
	
	/**
	 * Splits a batch of changed contacts by SynType: DEL goes to delete, ADD to insert, anything
	 * else to update; map keys are ignored. An empty map returns true at once without touching the
	 * database, notifying or recomputing freepp flags. The result is the outcome of the last batch
	 * that ran, since each call overwrites isUpdateAllContact: if delete fails but a later update
	 * succeeds, true is returned. updateFreeppContact runs afterwards on every non-empty call,
	 * whatever the result.
	 */
	public boolean updateLocalDbContact(Map<Long, Contact> changedContactMap){
		//update 
		boolean isUpdateAllContact = true;
		Iterator<Map.Entry<Long, Contact>> iter = changedContactMap.entrySet().iterator();
		if(changedContactMap.size() == 0){
			return isUpdateAllContact;
		}
		ArrayList<Contact> delList = new ArrayList<Contact>();
		ArrayList<Contact> insList = new ArrayList<Contact>();
		ArrayList<Contact> upaList = new ArrayList<Contact>();
		while (iter.hasNext()) {
			Map.Entry<Long, Contact> entry = iter.next();
			Contact mContact =  entry.getValue();
			// Read per entry; with no account or an empty country code no conversion happens and
			// rows are written with whatever data4 they carry.
			Account account = AccountManager.getInstance().getCurrentAccount();
			if(account != null && !TextUtils.isEmpty(account.countryCode) && !ContactManager.SynToDb.SynType.DEL.equals(mContact.getType())){
				if(mContact.getContactData() != null){
					// A non-DEL contact without data has nothing to convert, but is still added to
					// its list below and written.
					for (ContactData data : mContact.getContactData()) {
						// Only blank data4 values are filled, so a number already converted keeps
						// its stored form; the caller's ContactData objects are changed in place
						// and keep the new data4.
						if(TextUtils.isEmpty(data.getData4())){
							String e164Num = E164Util.getInstance().convertToE164(data.getData1(), account.countryCode);
							data.setData4(e164Num);
						}
					}
				}
			}
			if(ContactManager.SynToDb.SynType.DEL.equals(mContact.getType())){
				delList.add(mContact);
			}else if(ContactManager.SynToDb.SynType.ADD.equals(mContact.getType())){
				insList.add(mContact);
			}else{
				upaList.add(mContact);
			}
		}
		
		// Order is delete, insert, update, each in its own transaction; a failure in one batch
		// does not undo batches already committed.
		if(delList.size() > 0){
			isUpdateAllContact = delete(delList.toArray(new Contact[delList.size()]));
		}
		if(insList.size() > 0){
			isUpdateAllContact = insert(insList.toArray(new Contact[insList.size()]));
		}
		if(upaList.size() > 0){
			isUpdateAllContact = update(upaList.toArray(new Contact[upaList.size()]));
		}
		// delete(Contact...) and update already call the observer in their own finally blocks, so
		// one call here can notify it up to three times.
		if(isUpdateAllContact && localContactOberver != null ){
			localContactOberver.onLocalDbChanged();
		}
		updateFreeppContact();
		return isUpdateAllContact;
	}
		
		
	/**
	 * Recomputes which local contacts are freepp contacts. It takes the freepp number list from
	 * VcardManagerImpl, converts stored numbers through allNumberChangeToE164Number, then in one
	 * transaction clears is_freepp_contact on every contact and sets it again for each contact
	 * owning a local_data row whose data4 is in that list. With an empty list it only runs the
	 * conversion and leaves flags as stored; without an account it changes no flags.
	 */
	public  void updateFreeppContact(){
		String[] selectDataCol = new String[] 
				{"contactid"};
		List<String> freeppNumList = VcardManagerImpl.getInstances().queryFreeppNumbers();
		StringBuilder sqlbur = new StringBuilder();
		// Each number is wrapped by DatabaseUtils.sqlEscapeString in single quotes with inner
		// quotes doubled; for numbers a and b the clause becomes " data4 in  ('a', 'b')".
		sqlbur.append(" "+"data4"+" in  (");
		if(freeppNumList.size()!=0){
			for(String data : freeppNumList){
				if(!data.equals(freeppNumList.get(freeppNumList.size()-1))){
					sqlbur.append(DatabaseUtils.sqlEscapeString(data)).append(", ");
				}else{
					sqlbur.append(DatabaseUtils.sqlEscapeString(data)).append(")");
					
				}
			}
			Account account = AccountManager.getInstance().getCurrentAccount();
			
			// The conversion runs before the query below so rows whose data4 was just filled can
			// match the freepp list; its updates commit on their own, outside the transaction
			// opened afterwards.
			if(account != null){
				/*
				 * 由e164号码来处理
				 */
				if(allNumberChangeToE164Number(account.countryCode) !=null){
					List<Long> contactIdList = new ArrayList<Long>();
					// Position 0 because the local projection holds only contactid.
					int INDEX_CONTACTID = 0;
					Cursor curData = null;
					mSqlLiteDb.beginTransaction();
					try{
						// The where text is the IN list built above with no selection arguments,
						// since the values were escaped into the string.
						curData = mSqlLiteDb.query("local_data", selectDataCol, sqlbur.toString(), null, null, null, null);
						if(curData.moveToFirst()){
							do{
								long contactId = curData.getLong(INDEX_CONTACTID);
								contactIdList.add(contactId);
							}while(curData.moveToNext());
						}
						StringBuilder sql = new StringBuilder();
						sql.append("update ")
							.append("local_contacts")
							.append(" set ")
							.append("is_freepp_contact").append("=0");
						// Clearing the flag on every contact first is what takes it away from
						// contacts whose numbers left the freepp list; matching ids are then set
						// back to 1.
						mSqlLiteDb.execSQL(sql.toString());
						
						
						if(contactIdList.size() !=0){
							// addFreeppContact opens a nested transaction on the same handle; per
							// Android's SQLiteDatabase, nested work commits only with the outer
							// transaction, and an inner one ended without its success mark rolls
							// the whole outer one back. It calls the observer before this outer
							// transaction commits. An id appears once per matching data row, so
							// one contact can be updated several times.
							addFreeppContact(contactIdList.toArray(new Long[contactIdList.size()]));
						}
						mSqlLiteDb.setTransactionSuccessful();
					}catch(Exception e){
						Print.e(TAG, "e164转换失败", e);
					}finally{
						if(curData != null){
							curData.close();
						}
						mSqlLiteDb.endTransaction();
					}
				}else{
					Print.e(TAG, "e164转换失败");
				}
			}
			return;
		}else{
			// With an empty freepp list numbers are still converted, but every is_freepp_contact
			// value stays as stored.
			Account account = AccountManager.getInstance().getCurrentAccount();
			if(account != null){
				/*
				 * 由e164号码来处理
				 */
				allNumberChangeToE164Number(account.countryCode);
			}
			return;
		}
	}
	
	/**
	 * Rewrites existing header rows matched by contactid in one transaction. Number rows change
	 * only for contacts whose isUpdateData is true: their local_data rows are deleted at once and
	 * new rows inserted after the loop; for other contacts local_data stays as it is even if
	 * getContactData differs. A contact with no header row changes nothing. Returns false and
	 * rolls back on any exception; an empty array returns true. The observer is called in the
	 * finally block on success and failure alike.
	 */
	@Override
	public boolean update(Contact... contacts) {
		StringBuilder sqlbur = new StringBuilder();
		sqlbur.append("update ")
		.append("local_contacts")
		.append(" set ")
		.append("contactid").append("=?, ")
		.append("lookup_key").append("=?, ")
		.append("display_name").append("=?,")
		.append("starred").append("=?, ")
		.append("sortkey").append("=?, ")
		.append("contact_hash").append("=?, ")
		.append("version").append("=?,")
		.append("photoid").append(" =?")
		.append(" ")
		.append(" where ")
		.append("contactid" + " = ?");
		
		StringBuilder sqlUpdateDatabur = new StringBuilder();
		sqlUpdateDatabur.append("insert into ").append("local_data")
			.append(" (").append("contactid").append(",")
			.append("lookup_key").append(",")
			.append("data1").append(",")
			.append("data2").append(",")
			.append("data3").append(",")
			.append("data4").append(",")
			.append("mime_type")
			.append(" )").append("values").append("(?,?,?,?,?,?,?)");
		
		StringBuilder sqlDelDatabur = new StringBuilder();
		sqlDelDatabur.append("DELETE FROM ").append("local_data")
		.append(" where ")
		.append("contactid").append(" = ?");
		
		SQLiteStatement stat = null;
		SQLiteStatement statdel = null;
		SQLiteStatement stats = null;
		mSqlLiteDb.beginTransaction();
		try{
			stat = mSqlLiteDb.compileStatement(sqlbur.toString());
			statdel = mSqlLiteDb.compileStatement(sqlDelDatabur.toString());
			stats = mSqlLiteDb.compileStatement(sqlUpdateDatabur.toString());
			ArrayList<ContactData> contactDatas = new ArrayList<ContactData>();
			for (Contact data1 : contacts) {
				stat.bindString(1, String.valueOf(data1.getContactId()));
				stat.bindString(2, String.valueOf(data1.getLookUpKey()));
				stat.bindString(3, String.valueOf(data1.getDisplayName()));
				stat.bindString(4, String.valueOf(data1.isStarred() ? 1 : 0));
				stat.bindString(5, String.valueOf(data1.getSortKey(Contact.SortKeyType.RAW)));
				stat.bindString(6, String.valueOf(data1.getContactHash()));
				stat.bindString(7, String.valueOf(data1.getVersion()));
				stat.bindString(8, String.valueOf(data1.getPhotoId()));
				// The ninth placeholder is the WHERE contactid; the first sets contactid to the
				// same value, so this method cannot move a header to another id.
				stat.bindString(9, String.valueOf(data1.getContactId()));
				stat.execute();
				// Deleting right away works here because data rows are inserted only after the
				// loop, so a later contact with the same id cannot remove them.
				if(data1.isUpdateData()){
					statdel.bindString(1, String.valueOf(data1.getContactId()));
					statdel.execute();
					if(data1.getContactData() != null){
						contactDatas.addAll(data1.getContactData());
					}
				}
			}
			//insert data
			for (ContactData contactData : contactDatas) {
				stats.bindString(1, String.valueOf(contactData.getContactId()));
				stats.bindString(2, String.valueOf(contactData.getLookupKey()));
				stats.bindString(3, String.valueOf(contactData.getData1()));
				stats.bindString(4, String.valueOf(contactData.getData2()));
				stats.bindString(5, String.valueOf(contactData.getData3()));
				stats.bindString(6, String.valueOf(contactData.getData4()));
				stats.bindString(7, String.valueOf(contactData.getMimetype()));
				stats.execute();
			}
			mSqlLiteDb.setTransactionSuccessful();
		}catch(Exception e){
			Print.e(TAG, "update error", e);
			return false;
		}finally{
			if(stats != null){
				stats.close();
			}
			if(statdel != null){
				statdel.close();
			}
			if(stat != null){
				stat.close();
			}
			mSqlLiteDb.endTransaction();
			if(localContactOberver != null ){
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}
	
	/**
	 * Empties both tables with a null where clause, which per SQLiteDatabase.delete removes every
	 * row. The two deletes share no transaction, so if the second throws, local_contacts is
	 * already empty while local_data keeps its rows; the error is only logged and the observer is
	 * not called.
	 */
	public void clearLocalSynContact(){
		try{
			mSqlLiteDb.delete("local_contacts", null, null);
			mSqlLiteDb.delete("local_data", null, null);
		}catch(Exception e){
			Print.e(TAG, "clearLocalSynContact error", e);
		}
	}

	/**
	 * Wraps the single contact in an array and calls the varargs delete, which already notifies
	 * the observer in its finally block, so on success the observer is called twice. Returns the
	 * varargs result.
	 */
	@Override
	public  boolean delete(Contact contacts){
		boolean isDeleted = false;
		ArrayList<Contact> contactsList =new ArrayList<Contact>();
		contactsList.add(contacts);
		isDeleted = delete(contactsList.toArray(new Contact[contactsList.size()]));
		if(isDeleted){
			if(localContactOberver != null ){
				localContactOberver.onLocalDbChanged();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Removes each contact's header and number rows by contactid inside one transaction, so either
	 * all given contacts disappear or, when a statement throws, none do and false is returned. An
	 * id with no rows is skipped silently. The observer is called after endTransaction whether or
	 * not the deletes succeeded.
	 */
	public boolean delete(Contact... contacts) {
		StringBuilder sqlDelbur = new StringBuilder();
		sqlDelbur.append("DELETE FROM ").append("local_contacts")
		.append(" where ")
		.append("contactid").append(" = ?");
		
		StringBuilder sqlDelDatabur = new StringBuilder();
		sqlDelDatabur.append("DELETE FROM ").append("local_data")
		.append(" where ")
		.append("contactid").append(" = ?");
		
		SQLiteStatement stat = null;
		SQLiteStatement stats = null;
		mSqlLiteDb.beginTransaction();
		try{
			stat = mSqlLiteDb.compileStatement(sqlDelbur.toString());
			stats = mSqlLiteDb.compileStatement(sqlDelDatabur.toString());
			for (Contact data1 : contacts) {
				stat.bindString(1, String.valueOf(data1.getContactId()));
				stat.execute();
				stats.bindString(1, String.valueOf(data1.getContactId()));
				stats.execute();
			}
			mSqlLiteDb.setTransactionSuccessful();
		}catch(Exception e){
			Print.e(TAG, "del error",e);
			return false;
		}finally{
			if(stat != null){
				stat.close();
			}
			if(stat != null){
				stats.close();
			}
			mSqlLiteDb.endTransaction();
			if(localContactOberver != null ){
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}

	/**
	 * Loads the whole cache: first every header into a map keyed by contactid, then every
	 * local_data row attached to the header with the same id; data rows with no header are
	 * dropped. The list follows HashMap order, not sortkey order. The list is filled only after
	 * both queries, so an exception yields an empty list rather than a partial one.
	 */
	@Override
	public List<Contact> query() {
		ArrayList<Contact> listContact = new ArrayList<Contact>();
		Map<Long, Contact> contactMap = new HashMap<Long, Contact>();
		
		Cursor cur = null;
		Cursor curData = null;
		try {
			Print.d(TAG, "query() start query local_contacts");
			cur = mSqlLiteDb.query("local_contacts", selectContactCol, null, null, null, null, null);
			if(cur.moveToFirst()){
				do{
					long contactId = cur.getLong(5);
					int contactHash = cur.getInt(7);
					String displayName = cur.getString(2);
					int isfreeppContact = cur.getInt(6);
					String lookUpKey = cur.getString(0);
					int photoId = cur.getInt(1);
					String sortKey = cur.getString(3);
					int starred = cur.getInt(4);
					int version = cur.getInt(8);
					contactMap.put(contactId,new Contact(lookUpKey, contactId, displayName, photoId, starred, sortKey,
							isfreeppContact, contactHash, version));
				}while(cur.moveToNext());
			}
			Print.d(TAG, "query() start query local_data");
			curData = mSqlLiteDb.query("local_data", selectDataCol, null, null, null, null, null);
			
			if(curData.moveToFirst()){
				do{
					long contactId = curData.getLong(1);
					String lookUpKey = curData.getString(0);
					String data1 = curData.getString(2);
					int data2 = curData.getInt(3);
					String data3 = curData.getString(4);
					String data4 = curData.getString(5);
					String mimeType = curData.getString(6);
					ContactData tmpData = new ContactData(contactId, lookUpKey, data1, data2, data3, data4, mimeType);
					Contact contact  = contactMap.get(contactId);
					if(contact != null){
						// Appends to the list the Contact already holds, so a contact with several
						// numbers ends up with all of them in table order.
						contact.getContactData().add(tmpData);
					}
				}while(curData.moveToNext());
			}
			for (Contact contact : contactMap.values()) {
				listContact.add(contact);
			}
			Print.d(TAG, "query() start query end" );
		} catch (Exception e) {
			Print.e(TAG, "query() error", e);
		} finally {
			if(cur != null){
				cur.close();
			}
			if(curData != null){
				curData.close();
			}
		}
		return listContact;
	}

	/**
	 * Returns null for every argument; single-contact lookups go through queryByNumber or
	 * queryContactByContactId.
	 */
	@Override
	public Contact query(Contact contacts) {
		return null;
	}

	/**
	 * Reads only the five columns of selectOldCol for every header, keyed by contactid; the
	 * Contact objects carry no data rows, name or sort key. starred is true only for the stored
	 * value 1. On an exception the map holds the rows read so far.
	 */
	public Map<Long, Contact> queryContactMap() {
		Map<Long, Contact> oldContactMap = new HashMap<Long, Contact>();
		Cursor cur = null;
		try {
			cur = mSqlLiteDb.query("local_contacts", selectOldCol, null, null, null, null, null);
			if(cur.moveToFirst()){
				final int INDEX_LOCAL_CONTACT_ID = 0;
				final int INDEX_LOCAL_VERSION = 3;
				final int INDEX_LOCAL_STARRED = 4;
				final int INDEX_LOCAL_CONTACT_HASH = 2;
				final int INDEX_LOCAL_LOOKUP_KEY = 1;
				do{
					long contactId = cur.getLong(INDEX_LOCAL_CONTACT_ID);
					String lookup_key = cur.getString(INDEX_LOCAL_LOOKUP_KEY);
					int version = cur.getInt(INDEX_LOCAL_VERSION);
					int contactHash = cur.getInt(INDEX_LOCAL_CONTACT_HASH);
					boolean starred = cur.getInt(INDEX_LOCAL_STARRED) == 1;
					oldContactMap.put(contactId, new Contact(contactId, lookup_key, contactHash, version, starred));
				}while(cur.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactMap error", e);
		} finally {
			if(cur != null){
				cur.close();
			}
		}
		return oldContactMap;
	}
	
	/**
	 * Returns the data1 value of every local_data row for the id, in table order and with
	 * duplicates; an unknown id or an error gives an empty list.
	 */
	public List<String> queryContactNumbers(long contactId){
		List<String> listNumbers= new ArrayList<String>();
		String queryContactId = "contactid"+"=?";
		Cursor curData = null;
		try {
			curData = mSqlLiteDb.query("local_data", selectDataCol, queryContactId,
					new String[]{String.valueOf(contactId)}, null, null, null);
			if(curData != null && curData.moveToFirst()){
				do{
					String data1 = curData.getString(2);
					listNumbers.add(data1);
				}while(curData.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactNumbers error", e);
		} finally {
			if(curData != null){
				curData.close();
			}
		}
		
		return listNumbers;
	}
	
	/**
	 * Matches the number only by its E.164 form under the current account's country code and
	 * returns the contactid of the first matching row. Returns -1 for a null or empty number, when
	 * there is no account, or when no row matches. Unlike queryByNumber there is no fallback to
	 * the raw data1 value.
	 */
	public long queryContactIdByNumber(String number){
		long result = -1;
		
		if(TextUtils.isEmpty(number)){
			Print.w(TAG, "number was null, so queryContactIdByNumber do nothing.");
			return result;
		}
		Account account = AccountManager.getInstance().getCurrentAccount();
		if(account != null){
			String e164Num = E164Util.getInstance().convertToE164(number, account.countryCode);
			String querySelectionE164 = "data4"+"=?";
			String[] selectDataCol = new String[] 
					{"contactid"};
			Cursor cursor = mSqlLiteDb.query("local_data", selectDataCol, querySelectionE164,
					new String[]{e164Num}, null, null, null);
			if(cursor.moveToFirst()){
				result = cursor.getLong(cursor.getColumnIndex("contactid"));
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Finds a contact for a number in two steps. First it collects local_data rows whose data4
	 * equals the number converted to E.164, or the raw number when no account is set; only if none
	 * match does it retry with data1 equal to the raw number. Then it loads the header for the
	 * contactid of the last matching row and copies its fields onto the Contact. Returns null for
	 * an empty input or when no data row matches.
	 */
	public Contact queryByNumber(String number){
		if(number == null || number.length() == 0){
			Print.e(TAG, "queryByNumber error  the query number is null");
			return null;
		}
		Contact contact = null;
		long contactId = 0;
		Account account = AccountManager.getInstance().getCurrentAccount();
		String e164Num;
		if(account != null ){
			e164Num = E164Util.getInstance().convertToE164(number, account.countryCode);
		}else{
			e164Num = number;
		}
		String querySelectionE164 = "data4"+"=?";
		String querySelectionNumber = "data1"+"=?";
		String querySelectionContactId;
		
		
		ArrayList<ContactData> arrayData = new ArrayList<ContactData>();
		Cursor curData = null;
		try {
			curData = mSqlLiteDb.query("local_data", selectDataCol, querySelectionE164,
					new String[]{String.valueOf(e164Num)}, null, null, null);
			// Example: if the number is stored under contacts 4 and 8, both rows go into arrayData
			// and contactId ends as whichever came last, so the contact gets that header's name
			// but number rows from both.
			if(curData.getCount() != 0){
				contact = new Contact();
				if(curData.moveToFirst()){
					do{
						final int INDEX_DATA_CONTACT_ID = 1;
						final int INDEX_LOOKUPKEY = 0;
						final int INDEX_DATA1 = 2;
						final int INDEX_DATA2 = 3;
						final int INDEX_DATA3 = 4;
						final int INDEX_DATA4 = 5;
						final int INDEX_MIMETYPE = 6;
						contactId = curData.getLong(INDEX_DATA_CONTACT_ID);
						String lookupKey = curData.getString(INDEX_LOOKUPKEY);
						String data1 = curData.getString(INDEX_DATA1);
						int data2 = curData.getInt(INDEX_DATA2);
						String data3 = curData.getString(INDEX_DATA3);
						String data4 = curData.getString(INDEX_DATA4);
						String mimetype = curData.getString(INDEX_MIMETYPE);
						ContactData data = new ContactData(contactId, lookupKey, data1, data2, data3, data4, mimetype);
						arrayData.add(data);
					}while(curData.moveToNext());
				}
			}else{
				//根据手机号码再查一次
				curData.close();
				// The first cursor was closed before the variable is reused; the finally block
				// closes only this second one.
				curData = mSqlLiteDb.query("local_data", selectDataCol, querySelectionNumber,
						new String[]{number}, null, null, null);
				if(curData.getCount() != 0){
					if(curData.moveToFirst()){
						contact = new Contact();
						do{
							final int INDEX_DATA_CONTACT_ID = 1;
							final int INDEX_LOOKUPKEY = 0;
							final int INDEX_DATA1 = 2;
							final int INDEX_DATA2 = 3;
							final int INDEX_DATA3 = 4;
							final int INDEX_DATA4 = 5;
							final int INDEX_MIMETYPE = 6;
							contactId = curData.getLong(INDEX_DATA_CONTACT_ID);
							String lookupKey = curData.getString(INDEX_LOOKUPKEY);
							String data1 = curData.getString(INDEX_DATA1);
							int data2 = curData.getInt(INDEX_DATA2);
							String data3 = curData.getString(INDEX_DATA3);
							String data4 = curData.getString(INDEX_DATA4);
							String mimetype = curData.getString(INDEX_MIMETYPE);
							arrayData.add(new ContactData(contactId, lookupKey, data1, data2, data3, data4, mimetype));
						}while(curData.moveToNext());
					}
				}
			}
		} catch (Exception e) {
			Print.e(TAG, "queryByNumber1 error", e);
			// Returns whatever was built so far, possibly null or a Contact without its data list;
			// the header query below is skipped.
			return contact;
		} finally {
			if(curData != null){
				curData.close();
			}
		}
		
		// The id is a long, so concatenating it into the selection needs no quoting.
		querySelectionContactId = "contactid"+"="+contactId;
		if(contact != null){
			contact.setContactData(arrayData);
		}
		
		Cursor cur = null;
		try {
			cur = mSqlLiteDb.query("local_contacts", selectContactCol, querySelectionContactId, null,
					null, null, "sortkey asc");
			if(cur.getCount() != 0 && cur.moveToFirst()){
				contactId = cur.getLong(5);
				int contactHash = cur.getInt(7);
				String displayName = cur.getString(2);
				int isfreeppContact = cur.getInt(6);
				String lookUpKey = cur.getString(0);
				int photoId = cur.getInt(1);
				String sortKey = cur.getString(3);
				int starred = cur.getInt(4);
				int version = cur.getInt(8);
				
				// Fields are set only when a header exists; a contact whose data rows have no
				// header comes back with its data list and default field values.
				contact.setContactId(contactId);
				contact.setContactHash(contactHash);
				contact.setDisplayName(displayName);
				contact.setIsfreeppContact(isfreeppContact == 1  ? true : false);
				contact.setLookUpKey(lookUpKey);
				contact.setPhotoId(photoId);
				contact.setSortKey(sortKey);
				contact.setStarred(starred == 1 ? true : false);
				contact.setVersion(version);
				// The display number is the input as passed, not the stored data1 or data4.
				contact.setDisplayNumber(number);
			}
		} catch (Exception e) {
			Print.e(TAG, "queryByNumber2 error", e);
		} finally {
			if(cur != null){
				cur.close();
			}
		}
		
		return contact;
	}
	
	/**
	 * Runs queryByNumber once per input, so each number costs up to three queries; results are
	 * keyed by the input string exactly as given. Numbers that match nothing are left out, and
	 * when none match the method returns null rather than an empty map.
	 */
	public Map<String,Contact> queryContactByNumbers(List<String> numbers){
		
		Map<String, Contact> contactMap = new HashMap<String, Contact>();
		Iterator<String> iterator = numbers.iterator();
		while(iterator.hasNext()){
			String strNum = iterator.next();
			Contact contact = queryByNumber(strNum);
			if(contact != null){
				contactMap.put(strNum, contact);
			}
		}
		if(contactMap.size() == 0){
			contactMap = null;
		}
		return contactMap;
	}
	
	/**
	 * 批量查询手机号码所对应的联系人，参数表示e164格式存储的number
	 * @param listNumbers
	 * @return
	 */
	public Map<String,Contact> queryContactByNumbers_Mms(List<String> listNumbers){
		
		// Resolves many E.164 numbers in one joined query and maps each matching data4 to a small
		// Contact holding id, name, photo and display number, each flagged as a freepp contact
		// regardless of the stored is_freepp_contact. The result is never null: empty input or no
		// match gives an empty map, and an error returns what was read so far.
		Map<String,Contact> contactMap = null;
		// The early return also matters for the SQL below: with no numbers, deleteCharAt would
		// remove the opening parenthesis instead of a trailing comma.
		if (listNumbers == null || listNumbers.size() == 0) {
			return new HashMap<String, Contact>();
		}
		List<String> numbers = new ArrayList<String>();
		numbers.addAll(listNumbers);

		StringBuffer querySql = new StringBuffer();
		querySql.append("SELECT a.").append("data4").append(",b.").append("contactid").append(",b.").append("display_name").append(",b.").append("photoid")
		.append(" FROM ").append("local_data").append(" a").append(" LEFT JOIN ").append("local_contacts").append(" b")
		.append(" ON a.").append("contactid").append("=b.").append("contactid")
		.append(" WHERE a.").append("data4").append(" IN(");
		
		// Each number is quoted by sqlEscapeString and followed by a comma, and the last comma is
		// then removed, so numbers a and b give IN('a','b');.
		for(String data : numbers){
			querySql.append(DatabaseUtils.sqlEscapeString(String.valueOf(data))).append(",");
		}
		querySql.deleteCharAt(querySql.length()-1);
		querySql.append(");");
		
		Cursor c = null;
		try {
			c = mSqlLiteDb.rawQuery(querySql.toString(), null);
			if(c.moveToFirst()){
				contactMap = new HashMap<String, Contact>(c.getCount());
				final int INDEX_DATA4 = 0;
				final int INDEX_CONTACTID = 1;
				final int INDEX_NAME = 2;
				final int INDEX_PHOTOID = 3;
				do {
					String e164num = c.getString(INDEX_DATA4);
					long contactid = c.getLong(INDEX_CONTACTID);
					String name = c.getString(INDEX_NAME);
					int photoid = c.getInt(INDEX_PHOTOID);
					// contactid comes from the joined header, so only rows whose joined id reads
					// as positive are kept. When several rows share a data4, the last one read
					// owns the map entry.
					if(contactid > 0 ){
						Contact contact = new Contact();
						contact.setContactId(contactid);
						contact.setDisplayName(name);
						contact.setIsfreeppContact(true);
						contact.setPhotoId(photoid);
						contact.setDisplayNumber(e164num);
						contactMap.put(e164num, contact);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactByNumbers_Mms from db error", e);
		} finally {
			if(c != null){
				c.close();
			}
		}
		if( contactMap == null ){
			contactMap = new HashMap<String, Contact>();
		}
		return contactMap;
	}

	/**
	 * 查詢freepp联系人并排除掉为service number的联系人
	 * @param currE164
	 * @return
	 */
	public List<Contact> queryFreePPContacts_Mms(String currE164){
		
		// Lists freepp numbers excluding currE164. The LEFT JOIN to freepp_number is followed by
		// c.devices_type != 1 in WHERE; per SQL a row with no freepp_number match has NULL there
		// and the comparison is not true, so only numbers present in freepp_number with a
		// devices_type other than 1 remain. Rows also need a non-null data4 and a positive
		// contactid, ordered by sortkey then photoid descending.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT distinct a.").append("data4").append(",a.").append("contactid").append(",b.").append("display_name").append(",b.").append("photoid")
		.append(",b.").append("sortkey").append(",c.").append("devices_type")
		.append(" FROM ").append("local_data").append(" a")
		.append(" LEFT JOIN ").append("local_contacts").append(" b").append(" ON a.").append("contactid").append("=b.").append("contactid")
		.append(" LEFT JOIN ").append("freepp_number").append(" c").append(" ON a.").append("data4").append("=c.").append("number")
		.append(" WHERE a.").append("data4").append(" IS NOT NULL").append(" AND a.").append("data4").append("!=?")
		.append(" AND a.").append("contactid").append(">0").append(" AND c.").append("devices_type").append("!=").append(1)
		.append(" ORDER BY b.").append("sortkey").append(", b.").append("photoid").append(" DESC");
		sb.append(";");
		
		final int INDEX_E164 = 0;
		final int INDEX_CONTACTID = 1;
		final int INDEX_NAME = 2;
		final int INDEX_PHOTOID = 3;
		final int INDEX_SORTKEY = 4;
		
		List<Contact> results = new ArrayList<Contact>();
		Cursor c = null;
		try {
			// String.valueOf binds a null currE164 as the text null.
			c = mSqlLiteDb.rawQuery(sb.toString(), new String[]{String.valueOf(currE164)});
			if(c != null && c.getCount() > 0){
				List<String> e164Lists = new ArrayList<String>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					String e164Num = c.getString(INDEX_E164);
					// Numbers ConvMMSUtil treats as service numbers are skipped, and each E.164
					// number is kept once; with the SQL order the first row wins, so a number
					// shared by two contacts is listed under the one with the lower sortkey.
					if(!ConvMMSUtil.isServiceNum(e164Num)&&!e164Lists.contains(e164Num)){
						e164Lists.add(e164Num);
						Contact contactObj = new Contact();
						contactObj.setContactId(c.getLong(INDEX_CONTACTID));
						contactObj.setDisplayName(c.getString(INDEX_NAME));
						contactObj.setDisplayNumber(e164Num);
						contactObj.setPhotoId(c.getLong(INDEX_PHOTOID));
						contactObj.setSortKey(c.getString(INDEX_SORTKEY));
						contactObj.setIsfreeppContact(true);
						results.add(contactObj);
					}
				}
			}
		} catch (Exception e) {
			// Only the message is logged; rows added before the failure are still returned.
			Print.e(TAG, "queryFreePPContacts_Mms error");
		} finally {
			if(c != null){
				c.close();
			}
		}
		
		return results;
	}
	
	/**
	 * Prepares user text for a LIKE literal built by concatenation: single quotes are doubled so
	 * the quoted literal stays closed, slashes are doubled first so the slashes added by later
	 * replacements are not doubled again, the listed special characters get a slash in front, and
	 * all spaces are removed. Example: a_b c becomes a/_bc. The result is never null; a null input
	 * throws.
	 */
	private String sqliteEscape(String keyWord) {
		keyWord = keyWord.replace("/", "//");
		keyWord = keyWord.replace("'", "''");
		keyWord = keyWord.replace("[", "/[");
		keyWord = keyWord.replace("]", "/]");
		keyWord = keyWord.replace("%", "/%");
		keyWord = keyWord.replace("&", "/&");
		keyWord = keyWord.replace("_", "/_");
		keyWord = keyWord.replace("(", "/(");
		keyWord = keyWord.replace(")", "/)");
		keyWord = keyWord.replace(" ", "");
		return keyWord;
	}
	
	/**
	 * Turns a keyword into a pattern matching when its characters appear in order with anything
	 * between them, e.g. abc gives " like '%a%b%c%'". An empty keyword gives " like '%'", which
	 * matches any non-null value. Callers pass the output of sqliteEscape.
	 */
	private String getStrOfSelect(String keyWord){
		String selectStr =" like '%";
		for(int i=0;i<keyWord.length();i++){
			selectStr += keyWord.charAt(i);
			selectStr += "%";
		}
		selectStr += "'";
		return selectStr;
	}
	/**
	 * 根据号码模糊查询联系人
	 */
	public List<Contact> queryContactCursorByNumber(String number) {
		// Substring search over numbers: finds local_data rows whose data1 or data4 contains the
		// filter, groups them by contactid, then loads the matching headers sorted by sortkey and
		// attaches to each only its matching rows, not all its numbers. A null filter or one made
		// only of spaces returns an empty list; an empty string matches every row with a non-null
		// number. Matched ids without a header are left out.
		ArrayList<Contact> contactArrayList = new ArrayList<Contact>();
		Cursor cur = null;
		if(number != null ){
			int filterLen = number.length();
			String escaped = sqliteEscape(number);  //转义
			// escaped cannot be null here; the test fails only when spaces were stripped down to
			// nothing, e.g. two spaces give length 2 versus 0, while an empty input passes with
			// both lengths 0.
			if (escaped == null || escaped.length() != 0 || filterLen == escaped.length()) {
				String SortBy ="sortkey asc"; 
				
				String strSelect;
				strSelect = "data1"+" like '%"+escaped+"%'"+" OR "+"data4"+" like '%"+escaped+"%' ";	
				

				HashMap<Long, ArrayList<ContactData>> hashtData = new HashMap<Long, ArrayList<ContactData>>();
				try {
				
					cur = mSqlLiteDb.query("local_data", selectDataCol, strSelect, null,
							null, null, null);
					if (cur != null) { 
						if (cur.moveToFirst()) {
							do {
								long contactId = cur.getLong(1);
								String lookUpKey = cur.getString(0);
								String data1 = cur.getString(2);
								int data2 = cur.getInt(3);
								String data3 = cur.getString(4);
								String data4 = cur.getString(5);
								String mimeType = cur.getString(6);
								// Rows for the same contact accumulate in one list in cursor
								// order.
								if (!hashtData.containsKey(contactId)) {
									ArrayList<ContactData> arrayData = new ArrayList<ContactData>();									
									arrayData.add(new ContactData(contactId, lookUpKey, data1, data2, data3, data4, mimeType));
									hashtData.put(contactId, arrayData);
								}
								else
								{
									ArrayList<ContactData> arrayData = hashtData.get(contactId);	
									arrayData.add(new ContactData(contactId, lookUpKey, data1, data2, data3, data4, mimeType));
									hashtData.put(contactId, arrayData);
								}
								
							} while (cur.moveToNext());
						}
						// Closed here because cur is reassigned to the header query below; the
						// finally block closes only the last cursor.
						cur.close();
						
					}
					// Returning here still runs the finally block.
					if(hashtData.size() == 0){
						return contactArrayList;
					}
					
					// Ids are numeric, so they go into the IN list unquoted; their order follows
					// the HashMap key set, and the SQL ORDER BY decides the result order.
					StringBuilder sqlbur = new StringBuilder();
					//contactId in(111,112,113...) 
					boolean isFirst = true;
					sqlbur.append("contactid").append(" in (");
					for (long data : hashtData.keySet()) {
						if(isFirst){
							sqlbur.append(data);
							isFirst = false;
						}else{
							sqlbur.append(",").append(data);
						}
					}
					sqlbur.append(")");
					cur = mSqlLiteDb.query("local_contacts", selectContactCol, sqlbur.toString(), null, null, null,
							SortBy);
					if(cur != null && cur.moveToFirst()){
						do{
							long contactId = cur.getLong(5);
							int contactHash = cur.getInt(7);
							String displayName = cur.getString(2);
							int isfreeppContact = cur.getInt(6);
							String lookUpKey = cur.getString(0);
							int photoId = cur.getInt(1);
							String sortKey = cur.getString(3);
							int starred = cur.getInt(4);
							int version = cur.getInt(8);
							Contact contact = new Contact(lookUpKey, contactId, displayName, photoId, starred, sortKey,
									isfreeppContact, contactHash, version);
							contact.setContactData(hashtData.get(contactId));
							contactArrayList.add(contact);
						}while(cur.moveToNext());
					}
				} catch (Exception e) {
					Print.e(TAG, "queryContactCursorByNumber error", e);
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			}
		}
		return contactArrayList;
	}

	/**
	 * 根据字符筛选联系人
	 * @param contactType 联系人类型
	 * @param filter 筛选字符
	 * @Return Cursor
	 */
	public Cursor queryContactCursor(ContactManager.ContactType contactType, String filter){
		// Returns an open cursor over local_contacts in selectContactCol order, sorted by sortkey;
		// the caller must close it. A null filter or one of only spaces returns null. An empty
		// filter selects all contacts, or for FREPPP all with is_freepp_contact = 1. If the first
		// query finds nothing it is replaced by a looser in-order match on sortkey. An exception
		// is logged and the current cur, possibly null, is returned.
		Cursor cur = null;
		
		if(filter == null){
			return cur;
		}
		int filterLen = filter.length();
		String escaped = sqliteEscape(filter);  //转义
		//筛选字符全为空格时不查询
		if(escaped != null && escaped.length() == 0 && filterLen != escaped.length()){
			return cur;
		}
		
        String SortBy ="sortkey asc"; 
        
		String strSelect;
		if(TextUtils.isEmpty(escaped)){
			strSelect = null; 
		}else{
			// Byte count equals character count only when every character encodes to one byte;
			// with Android's default UTF-8 charset that means pure ASCII, searched in sortkey,
			// while anything else, such as CJK text, is searched in display_name.
			if(escaped.getBytes().length==escaped.length()){
				strSelect = "sortkey"+" like '%"+escaped+"%'";	
			}else{
				strSelect = "display_name"+" like '%"+escaped+"%'";	
			}
		}		
		
		try {
			if(ContactManager.ContactType.FREPPP.equals(contactType)){
				String contactSelection;
				if(strSelect == null){
					contactSelection = "is_freepp_contact"+" =1"; 
				}else{
					contactSelection = "is_freepp_contact"+" =1" + " AND "+strSelect;
				}
				cur = mSqlLiteDb.query("local_contacts", selectContactCol, contactSelection, null, null, null,
						SortBy);
				
				// Example: for filter zs with no contiguous match, the retry uses sortkey like
				// '%z%s%'. The retry searches sortkey even when the first query used display_name.
				if(cur != null && cur.getCount() == 0){
					cur.close();
					contactSelection = "is_freepp_contact"+" =1"+" AND "+"sortkey"+getStrOfSelect(escaped);
					cur = mSqlLiteDb.query("local_contacts", selectContactCol, contactSelection, null, null, null,
							SortBy);
				}
			}else{
				cur = mSqlLiteDb.query("local_contacts", selectContactCol, strSelect, null, null, null,
						SortBy);
				if(cur != null && cur.getCount() == 0){
					cur.close();
					strSelect = "sortkey"+getStrOfSelect(escaped);
					cur = mSqlLiteDb.query("local_contacts", selectContactCol, strSelect, null, null, null,
							SortBy);
					Print.i(TAG, "queryContactCursor error");
				}
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactCursor error", e);
		}
		
        return cur;
	}

	/**
	 * 根据字符筛选联系人
	 * @param contactType 联系人类型
	 * @param filter 筛选字符
	 * @Return List<Contact>
	 */
	public List<Contact> queryContactList(ContactManager.ContactType contactType, String filter){
		// Reads the cursor from queryContactCursor into Contact objects without data rows, then
		// sorts them by Contact's own ordering, which replaces the SQL sortkey order. The cursor
		// is closed here; a null cursor or no match gives an empty list.
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		Cursor cur = null;
		try {
			cur = queryContactCursor(contactType, filter);
			if(cur != null && cur.getCount() != 0){
				if(cur.moveToFirst()){
					do{
						long contactId = cur.getLong(5);
						int contactHash = cur.getInt(7);
						String displayName = cur.getString(2);
						int isfreeppContact = cur.getInt(6);
						String lookUpKey = cur.getString(0);
						int photoId = cur.getInt(1);
						String sortKey = cur.getString(3);
						int starred = cur.getInt(4);
						int version = cur.getInt(8);
						Contact contact = new Contact(lookUpKey, contactId, displayName, photoId, starred, sortKey,
								isfreeppContact, contactHash, version);
						contactList.add(contact);
					}while(cur.moveToNext());
				}
				Collections.sort(contactList);
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactList error", e);
		} finally {
			if(cur != null){
				cur.close();
			}
		}
		return contactList;
	}
	
	/**
	 * 根据contactId查询联系人
	 */
	public Contact queryContactByContactId(long contactId) {
		// Loads one header and its local_data rows. Returns null when no header exists, or when
		// the cursor could not be obtained, since the null cursor throws here and the exception is
		// caught. The data list is set only when at least one data row exists; otherwise the
		// contact keeps what its constructor gives it.
		Contact contact = null;
		Cursor cur = null;
		Cursor curData = null;
		try {
			cur = queryContactCursorByContactId(contactId);
			if(cur.getCount() == 0){
				return contact;
			}
			if(cur.moveToFirst()){
				contactId = cur.getLong(5);
				int contactHash = cur.getInt(7);
				String displayName = cur.getString(2);
				int isfreeppContact = cur.getInt(6);
				String lookUpKey = cur.getString(0);
				int photoId = cur.getInt(1);
				String sortKey = cur.getString(3);
				int starred = cur.getInt(4);
				int version = cur.getInt(8);
				contact = new Contact(lookUpKey, contactId, displayName, photoId, starred, sortKey,
						isfreeppContact, contactHash, version);
			}
			// Uses the id read back from the header; as a long it needs no quoting.
			String querySelectionContactId = "contactid"+"="+contactId;
			curData = mSqlLiteDb.query("local_data", selectDataCol, querySelectionContactId, null, null,
					null, null);
			ArrayList<ContactData> arrayData = new ArrayList<ContactData>();
			if(curData.moveToFirst()){
				do{
					contactId = curData.getLong(1);
					String lookUpKey = curData.getString(0);
					String data1 = curData.getString(2);
					int data2 = curData.getInt(3);
					String data3 = curData.getString(4);
					String data4 = curData.getString(5);
					String mimeType = curData.getString(6);
					ContactData tmpData = new ContactData(contactId, lookUpKey, data1, data2, data3, data4, mimeType);
					arrayData.add(tmpData);
				}while(curData.moveToNext());
				contact.setContactData(arrayData);
			}
		} catch (Exception e) {
			Print.e(TAG, "queryContactByContactId error", e);
		} finally {
			if(curData != null){
				curData.close();
			}
			if(cur != null){
				cur.close();
			}
		}
		return contact;
	}
	
	/**
	 * 根据contactId查询联系人
	 * @param contactId
	 * @Return Cursor
	 */
	public Cursor queryContactCursorByContactId(long contactId) {
		// Returns an open cursor over the header rows with this id, which the caller must close;
		// null when the query throws. queryContactByContactId closes the one it gets.
		String contactSelection = "contactid" + " =?" ;
		Cursor cur = null;
		try {
			cur = mSqlLiteDb.query("local_contacts", selectContactCol, contactSelection, new String[] { contactId+"" },
					null, null, null);
		} catch (Exception e) {
			Print.e(TAG, "queryContactCursorByContactId error", e);
		}
		return cur;
	}
	
	/**
	 * 根据条件查询联系人
	 * @param filter
	 * @Return Cursor
	 */
	public Cursor queryContactCursor(String filter){
		// The filter is used verbatim as the WHERE text with no arguments, so callers quote any
		// values themselves; null returns every header. The caller closes the returned cursor,
		// which is null if the query throws.
		Cursor cur = null;
		try {
			cur = mSqlLiteDb.query("local_contacts", selectContactCol, filter, null, null, null,
					null);
        } catch (Exception e) {
            Print.e(TAG, "queryContactCursor error", e);
        } 
        return cur;
	}

	/**
	 * 删除联系人
	 * @param contactId
	 */
	public boolean delete(long contactId) {
		// Deletes the header and number rows for one id as two separate statements with no
		// enclosing transaction. It returns true and calls the observer only when both deletes
		// removed at least one row, so a contact with a header but no numbers is still removed yet
		// false is returned.
		boolean result = false;
		try {
			int contactDeleted = mSqlLiteDb.delete("local_contacts", WHERECLAUSE,
					new String[] {contactId+""});
			int contactDataDeleted = mSqlLiteDb.delete("local_data", WHERECLAUSE,
					new String[] {contactId+""});
			if(contactDeleted > 0 && contactDataDeleted > 0){
				if(localContactOberver != null ){
					localContactOberver.onLocalDbChanged();
				}
				result = true;
			}
		} catch (Exception e) {
			Print.e(TAG, "delete contactId error", e);
		}
		return result;
	}
	
	/**
	 * 把所有号码转换为e164的格式号码
	 * 
	 * @param countryCode
	 */
	public Map<Long,String> allNumberChangeToE164Number(String countryCode) {
		// Fills in E.164 values for local_data rows matching the data4 selection below: each row's
		// data1 is converted with the given country code and the full row is written back, matched
		// by contactid and data1. Each update commits on its own unless the caller holds a
		// transaction. The map goes from contactid to its converted number; for a contact with
		// several converted rows only the last stays. It is never null, and after an error it
		// holds the rows updated so far.
		Map<Long,String> idAndE164 = new HashMap<Long,String>();
		List<ContactData> contactDataList = new ArrayList<ContactData>();
		String contactDataSelection;
		Cursor cursor = null;
         
		contactDataSelection = "data4" +" =?";
	    try {
	    	cursor = mSqlLiteDb.query(
	                "local_data", selectDataCol, contactDataSelection,
	                new String[] { "" }, null, null, null);
	        
	        if (cursor.moveToFirst()) {
	            do {
	            	long contactId = cursor.getLong(1);
					String lookupKey = cursor.getString(0);
					String data1 = cursor.getString(2);
					int data2 = cursor.getInt(3);
					String data3 = cursor.getString(4);
					String data4 = cursor.getString(5);
					String mimetype = cursor.getString(6);
					
					// The data4 read above is discarded and replaced by the conversion result.
					data4 = E164Util.getInstance().convertToE164(data1, countryCode);
					contactDataList.add(new ContactData(contactId, lookupKey, data1, data2, data3, data4, mimetype));
	            } while (cursor.moveToNext());
	        } 
	        
	        for (ContactData data : contactDataList) {
	        	ContentValues values = new ContentValues();
	        	values.put("contactid", data.getContactId());
	        	values.put("lookup_key", data.getLookupKey());
	        	values.put("data1", data.getData1());
	        	values.put("data2", data.getData2());
	        	values.put("data3", data.getData3());
	        	values.put("data4", data.getData4());
	        	values.put("mime_type", data.getMimetype());
	        	int updatedContactData;
	        
	        	// Every row sharing this contactid and data1 is rewritten by one update, so
	        	// duplicate rows receive the same values.
	        	String strSelect = "contactid"+" = ?" + " AND " + "data1" + " = ?";
				updatedContactData = mSqlLiteDb.update("local_data", values,
							strSelect,new String[] {data.getContactId()+"", data.getData1()});
								
	            //检查是否更新成功
	            if(updatedContactData!=-1){
	        		idAndE164.put(data.getContactId(), data.getData4());
	        	}
			}
	    } catch (Exception e) {
			Print.e(TAG, "allNumberChangeToE164Number error",e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	
        return idAndE164;
	}
	
	/**
	 * Recomputes data4 for every local_data row, whatever it held, in one transaction with a
	 * compiled update keyed by contactid and data1. Only id, data1 and the new data4 are kept per
	 * row, so the other ContactData fields stay null. Returns false and rolls everything back on
	 * an exception; the observer is called after the transaction ends either way.
	 */
	public boolean forceChangeAllNumberToE164(String countryCode){
		
		Print.i(TAG, "forceChangeAllNumberToE164 start");
		
		StringBuilder sqlUpdateDatabur = new StringBuilder();
		sqlUpdateDatabur.append("update ").append("local_data").append(" set ")
			.append("data4").append(" =? ")
			.append(" where ( ")
			.append("contactid").append(" = ? ")
			.append("AND ").append("data1").append(" = ? ")
			.append(")");
		
		List<ContactData> contactDataList = new ArrayList<ContactData>();
		Cursor cursor = null;
		SQLiteStatement stat = null;
	
		mSqlLiteDb.beginTransaction();
		try {
	        cursor = mSqlLiteDb.query(
	                "local_data", selectDataCol, null,
	                null, null, null, null);
	        
	        if (cursor.moveToFirst()) {
	            do {
	            	long contactId = cursor.getLong(1);
					String data1 = cursor.getString(2);
					String data4 = E164Util.getInstance().convertToE164(data1, countryCode);
					contactDataList.add(new ContactData(contactId,null, data1, 0, null, data4, null));
	            } while (cursor.moveToNext());
	        } 
	        
	        stat = mSqlLiteDb.compileStatement(sqlUpdateDatabur.toString());
			for (ContactData data : contactDataList) {
				// A null conversion result is bound as the text null by String.valueOf.
				stat.bindString(1, String.valueOf(data.getData4()));
				stat.bindString(2, String.valueOf(data.getContactId()));
				stat.bindString(3, String.valueOf(data.getData1()));
				stat.execute();
			}
			mSqlLiteDb.setTransactionSuccessful();
			
	    } catch (Exception e) {
			Print.e(TAG, "forceChangeAllNumberToE164 error",e);
			return false;
		} finally {
			if(stat != null){
				stat.close();
			}
			if (cursor != null) {
				cursor.close();
			}
			mSqlLiteDb.endTransaction();
			if(localContactOberver != null ){
				localContactOberver.onLocalDbChanged();
			}
		}
		Print.i(TAG, "forceChangeAllNumberToE164 end");
        return true;
	}
	
	/**
	 * refresh FreeppContact 
	 * @param removeContactIds
	 * @param addContactIds
	 */
	public boolean refreshFreeppContact(ArrayList<Long> removeContactIds,ArrayList<Long> addContactIds) {
		// Sets is_freepp_contact to 0 or 1 for the ids in the two lists within one transaction,
		// reusing one compiled statement per value and logging each id through FileLog. Ids
		// without a header change nothing. The observer is called after the transaction ends.
		StringBuilder sqlremovebur = new StringBuilder();
		sqlremovebur.append("update ")
		.append("local_contacts")
		.append(" set ")
		.append("is_freepp_contact").append("= 0 ")
		.append(" where ")
		.append("contactid" + " = ? ");
		
		StringBuilder sqladdbur = new StringBuilder();
		sqladdbur.append("update ")
		.append("local_contacts")
		.append(" set ")
		.append("is_freepp_contact").append("= 1 ")
		.append(" where ")
		.append("contactid" + " = ? ");
		
		SQLiteStatement statremove = null;
		SQLiteStatement statadd = null;
		mSqlLiteDb.beginTransaction();
		try{
			statremove = mSqlLiteDb.compileStatement(sqlremovebur.toString());
			for (Long data : addContactIds) {
				statremove.bindString(1, String.valueOf(data));
				statremove.execute();
				FileLog.log("RemoveFreeppContact","contactID =" + data);
			}
			statadd = mSqlLiteDb.compileStatement(sqladdbur.toString());
			for (Long data : removeContactIds) {
				statadd.bindString(1, String.valueOf(data));
				statadd.execute();
				FileLog.log("ADDFreeppContact","contactID =" + data);
			}
			mSqlLiteDb.setTransactionSuccessful();
		}catch(Exception e){
			Print.e(TAG, "addFreeppContact error",e);
			return true;
		}finally{
			if(statremove != null){
				statremove.close();
			}
			if(statadd != null){
				statadd.close();
			}
			mSqlLiteDb.endTransaction();
			if(localContactOberver != null ){
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}
	
	/**
	 * Sets is_freepp_contact = 1 for each id in one transaction; an id with no header changes
	 * nothing. Called from updateFreeppContact, this transaction is nested inside that one and
	 * commits only with it. The observer is called after endTransaction.
	 */
	public boolean addFreeppContact(Long... contactIds) {
		StringBuilder sqlbur = new StringBuilder();
		sqlbur.append("update ")
		.append("local_contacts")
		.append(" set ")
		.append("is_freepp_contact").append("= 1 ")
		.append(" where ")
		.append("contactid" + " = ? ");
		
		SQLiteStatement stat = null;
		mSqlLiteDb.beginTransaction();
		try{
			stat = mSqlLiteDb.compileStatement(sqlbur.toString());
			for (Long data1 : contactIds) {
				stat.bindString(1, String.valueOf(data1));
				stat.execute();
				Print.d(TAG, "ADDFreeppContact contactID =" + data1);
			}
			mSqlLiteDb.setTransactionSuccessful();
		}catch(Exception e){
			Print.e(TAG, "addFreeppContact error",e);
			return true;
		}finally{
			if(stat != null){
				stat.close();
			}
			mSqlLiteDb.endTransaction();
			if(localContactOberver != null ){
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}
	
	
	/**
	 * Returns false for a null or empty array without touching the database; otherwise clears
	 * is_freepp_contact for each id in one transaction and calls the observer after
	 * endTransaction. Ids with no header are skipped silently.
	 */
	public boolean removeFreeppContact(Long... contactIds) {
		if(contactIds == null || contactIds.length == 0){
			return false;
		}
		StringBuilder sqlbur = new StringBuilder();
		sqlbur.append("update ")
		.append("local_contacts")
		.append(" set ")
		.append("is_freepp_contact").append("= 0 ")
		.append(" where ")
		.append("contactid" + " = ? ");
		
		SQLiteStatement stat = null;
		mSqlLiteDb.beginTransaction();
		try{
			stat = mSqlLiteDb.compileStatement(sqlbur.toString());
			for (Long data1 : contactIds) {
				stat.bindString(1, String.valueOf(data1));
				stat.execute();
				Print.d(TAG, "RemoveFreeppContact contactID =" + data1);
			}
			mSqlLiteDb.setTransactionSuccessful();
		}catch(Exception e){
			Print.e(TAG, "RemoveFreeppContact error", e);
		}finally{
			if(stat != null){
				stat.close();
			}
			mSqlLiteDb.endTransaction();
			if(localContactOberver != null ){
				localContactOberver.onLocalDbChanged();
			}
		}
		return true;
	}
	
	/**
	 * Returns every non-null data4, one per local_data row, so a number stored for several
	 * contacts appears several times. SQLite reads the postfix NOT NULL in the selection as IS NOT
	 * NULL.
	 */
	public List<String> queryNumbers(){
		List<String> numbers =new ArrayList<String>();
		Cursor cursor = mSqlLiteDb.query("local_data", new String[]{"data4"}, "data4"+" NOT NULL", null, null, null, null);
		if (cursor.moveToFirst()) {
			int index_data4 = cursor.getColumnIndex("data4");
			do {
				String number = cursor.getString(index_data4);
				numbers.add(number);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return numbers;
	}
	
	/**
	 * Removes duplicate local_data rows by reading them all, keeping one row per contactid and
	 * data1 pair, then deleting the table and reinserting the survivors, all in one transaction so
	 * a failure leaves the table as it was. Example: contact 5 with number 123 twice and 456 once
	 * ends with two rows. When duplicates differ in other columns the row read last wins;
	 * reinserted rows follow HashMap order.
	 */
	public void removeLocalDataDuplicate(){
		mSqlLiteDb.beginTransaction();
		final int INDEX_DATA_CONTACT_ID = 1;
		final int INDEX_LOOKUPKEY = 0;
		final int INDEX_DATA1 = 2;
		final int INDEX_DATA2 = 3;
		final int INDEX_DATA3 = 4;
		final int INDEX_DATA4 = 5;
		final int INDEX_MIMETYPE = 6;
		StringBuilder sqlInsertData = new StringBuilder();
		sqlInsertData.append("insert into ").append("local_data").append(" (").append("contactid").append(",")
			.append("lookup_key").append(",").append("data1").append(",").append("data2").append(",")
			.append("data3").append(",").append("data4").append(",").append("mime_type").append(" )")
			.append("values").append("(?,?,?,?,?,?,?)");
		Cursor curData = null;
		SQLiteStatement stats = null;
		Map<String,ContactData> map = new HashMap<String,ContactData>();
		try {
			stats = mSqlLiteDb.compileStatement(sqlInsertData.toString());
			curData = mSqlLiteDb.query("local_data", selectDataCol, null, null, null, null, null);
			Print.d(TAG, "removeLocalDataDuplicate start query" );
			if(curData.moveToFirst()){
				do{
					long contactId = curData.getLong(INDEX_DATA_CONTACT_ID);
					String lookUpKey = curData.getString(INDEX_LOOKUPKEY);
					String data1 = curData.getString(INDEX_DATA1);
					int data2 = curData.getInt(INDEX_DATA2);
					String data3 = curData.getString(INDEX_DATA3);
					String data4 = curData.getString(INDEX_DATA4);
					String mimeType = curData.getString(INDEX_MIMETYPE);
					ContactData tmpData = new ContactData(contactId, lookUpKey, data1, data2, data3, data4, mimeType);
					// The key joins contactid and data1 with an underscore; put overwrites, which
					// is what drops earlier duplicates.
					map.put(contactId+"_"+data1, tmpData);
				}while(curData.moveToNext());
				
			}
			Print.d(TAG, "removeLocalDataDuplicate start delete" );
			// The delete happens only after every row is held in memory; if reinsertion throws,
			// endTransaction rolls the delete back.
			mSqlLiteDb.delete("local_data", null, null);
			Print.d(TAG, "removeLocalDataDuplicate start insert" );
			for (ContactData contactData : map.values()) {
				stats.bindString(1, String.valueOf(contactData.getContactId()));
				stats.bindString(2, String.valueOf(contactData.getLookupKey()));
				stats.bindString(3, String.valueOf(contactData.getData1()));
				stats.bindString(4, String.valueOf(contactData.getData2()));
				stats.bindString(5, String.valueOf(contactData.getData3()));
				stats.bindString(6, String.valueOf(contactData.getData4()));
				stats.bindString(7, String.valueOf(contactData.getMimetype()));
				stats.execute();
			}
			Print.d(TAG, "removeLocalDataDuplicate start end" );
			mSqlLiteDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, e.getMessage(), e);
		}finally{
			if (curData != null) {
				curData.close();
			}
			if (stats != null) {
				stats.close();
			}
			mSqlLiteDb.endTransaction();
		}
	}
}
