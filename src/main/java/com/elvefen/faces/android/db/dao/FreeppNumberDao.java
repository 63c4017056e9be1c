/*
 * Reads and writes the freepp_number table of the shared database, whose rows hold a number with
 * optional id, nickname, profile version, device type and capability. Single-number writers check
 * for a stored row first and then insert or update. The batch writers load every stored number
 * into a set once, insert the missing ones through one compiled statement and commit the whole
 * batch in a single transaction. Most failures come back as the negative codes below, as false, as
 * an empty list or as null, but a few methods let database exceptions reach the caller.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.table.FreeppNumberColumns;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.entity.DeviceType;
import com.elvefen.faces.android.entity.FreeppNumberColumnsEntity;
import com.elvefen.faces.android.entity.SynContactNumberResult;
import com.elvefen.faces.android.entity.Vcard;
import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FreeppNumberDao implements FreeppNumberColumns {
    
    public static final String TAG = FreeppNumberDao.class.getSimpleName();
    private SQLiteDatabase mSqlLiteDb;
    /**
     * Negative codes cannot be confused with a row count, which is zero or more, or with a new row
     * id, which is positive; note that SQLiteDatabase.insert itself returns -1 on failure, the
     * same value as ILLEGAL_ARGUMENT.
     */
    public static final long ILLEGAL_ARGUMENT = -1;
    public static final long QUERY_DATABASE_EXCEPTION = -2;

    public FreeppNumberDao() {
        // The handle is fetched once from the shared FreeppDb instance and reused by every method;
        // a null handle is only logged and construction still succeeds.
        mSqlLiteDb = FreeppDb.getInstance().getSqlDateBase();
        if (mSqlLiteDb == null) {
            Print.w(TAG, " FreeppNumberDao : mSqlLiteDb is null");
        }
    }
    
    /**
     * Queries the numbers of the given device type; any other type yields an empty list.
     */
    public List<String> queryFreeppNumbers(DeviceType deviceType) {
    	List<String> numbersList = new ArrayList<String>();
    	Cursor cursor = null;
    	// CAMTALK reads rows stored with devices_type 1 and MOBILE rows with 0; there is no try
    	// block here, so a database exception reaches the caller.
    	switch (deviceType) {
		case CAMTALK:
			String whereClause = "devices_type=1";
			cursor = mSqlLiteDb.query("freepp_number", new String[] {"number"}, whereClause, null, null, null, null);
			break;
		case MOBILE:
			String whereClause2 = "devices_type=0";
			cursor = mSqlLiteDb.query("freepp_number", new String[] {"number"}, whereClause2, null, null, null, null);
			break;
		default:
			break;
		}
    	if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("number");
                do {
                	numbersList.add((cursor.getString(idIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

		return numbersList;
	}
    
    
    public List<String> queryFreeppNumbersNoDevice() {
    	List<String> numbersList = new ArrayList<String>();
    	Cursor cursor = null;
    	try {
			// devices_type!=1 also leaves out rows whose devices_type is NULL, because in SQL a
			// comparison with NULL is never true.
			cursor = mSqlLiteDb.query("freepp_number", new String[] { "number" }, "devices_type!=1", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("number");
				do {
					numbersList.add((cursor.getString(idIndex)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, " queryFreeppNumbers: DB Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	return numbersList;
    }
    
	/**
	 * Query all freepp numbers.
	 * 
	 * @return A list which contains all freepp e164 numbers.
	 */
	public List<String> queryFreeppNumbers() {
		List<String> numbersList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// A null selection returns every row, so the list may contain numbers of any device
			// type.
			cursor = mSqlLiteDb.query("freepp_number", new String[] { "number" }, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("number");
				do {
					numbersList.add((cursor.getString(idIndex)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, " queryFreeppNumbers: DB Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numbersList;
	}

	/**
	 * Query all freepp numbers.
	 * 
	 * @return A hash set which contain all freepp e164 numbers.
	 */
	private Set<String> queryFreeppNumbersSet() {
		// The set gives quick membership tests to the batch inserts below and folds repeated
		// numbers into one entry.
		Set<String> numbersSet = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = mSqlLiteDb.query("freepp_number", new String[] { "number" },
					null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("number");
				do {
					numbersSet.add((cursor.getString(idIndex)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, " queryFreeppNumbers: DB Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numbersSet;
	}
    
    /**
     * Converts the number to E.164 with the current account's country code before matching, so a
     * number given without its country prefix still finds its stored E.164 row; an empty number or
     * no current account yields false without a query.
     */
    public boolean isExist(String number) {
		boolean result = false;
		if (TextUtils.isEmpty(number)) {
			Print.w(TAG, "queryFreeppNumber : Illegal argument number is null");
		} else {
			Account account = AccountManager.getInstance().getCurrentAccount();
			if (account == null) {
				Print.w(TAG,"queryFreeppNumber : account is null");
			} else {
				number = E164Util.getInstance().convertToE164(number, account.countryCode);
				String[] args = { "number" };
				String whereClause = String.format("%s = ?", "number");
				String whereArgs[] = { number };
				Cursor cursor = null;
				try {
					cursor = mSqlLiteDb.query("freepp_number", args, whereClause,
							whereArgs, null, null, null);
					if (cursor != null) {
						// moveToFirst is true exactly when at least one row matched.
						result = cursor.moveToFirst();
					}
				} catch (Exception e) {
					Print.w(TAG, "queryFreeppNumber : DB Exception", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}
    
    /**
     * Returns ILLEGAL_ARGUMENT for an empty number, the new row id on insert, and
     * QUERY_DATABASE_EXCEPTION both on an exception and when the number is already stored, since
     * the initial value is left in place on that path. The existence check uses the E.164 form
     * from isExist, while the row stores the number as passed.
     */
    public long addFreeppNumber(String number){
		long ctVlaue = QUERY_DATABASE_EXCEPTION;
		if (TextUtils.isEmpty(number)) {
			Print.w(TAG, "addFreeppNumber : Illegal argument number is null ");
			ctVlaue = ILLEGAL_ARGUMENT;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("number", number);
			try {
				if(isExist(number)){
					Print.w(TAG, "addFreeppNumber :  exists contact number: "+number);
				}else{
					ctVlaue = mSqlLiteDb.insert("freepp_number", null, cv);
				}
			} catch (Exception e) {
				Print.w(TAG, " addFreeppNumber : DB Exception", e);
				ctVlaue = QUERY_DATABASE_EXCEPTION;
			}
		}
		return ctVlaue;    
    }
    
    /**
     * Same flow as the one-argument form but also stores freeppID; either argument empty gives
     * ILLEGAL_ARGUMENT.
     */
    public long addFreeppNumber(String number, String freeppID){
		long ctVlaue = QUERY_DATABASE_EXCEPTION;
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(freeppID)) {
			Print.w(TAG, "addFreeppNumber : Illegal argument number is null ");
			ctVlaue = ILLEGAL_ARGUMENT;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("number", number);
			cv.put("freeppid", freeppID);
			try {
				if(isExist(number)){
					Print.w(TAG, "addFreeppNumber :  exists contact number: "+number);
				}else{
					ctVlaue = mSqlLiteDb.insert("freepp_number", null, cv);
				}
			} catch (Exception e) {
				Print.w(TAG, " addFreeppNumber : DB Exception", e);
				ctVlaue = QUERY_DATABASE_EXCEPTION;
			}
		}
		return ctVlaue;    
    }
    
	/**
	 * Insert all freepp numbers to database.
	 * 
	 * @param numbers
	 *            Freepp number list need to be inserted.
	 * @return True success, False failure.
	 */
	public boolean addFreeppNumbers(List<String> numbers) {
		boolean result = false;
		if (numbers == null || numbers.size() == 0) {
			Print.w(TAG,"addFreeppNumber : Illegal argument number is null ");
		} else {
			// Stored numbers are read once before the transaction so the loop needs no query per
			// number; a number repeated inside the list is not in this set, so each copy is
			// attempted.
			Set<String> rawNumbers = queryFreeppNumbersSet();
			SQLiteStatement ins = null;
			mSqlLiteDb.beginTransaction();
			try {
				String sql = "insert into freepp_number(number)values(?)";
				// Compiled once and rebound for each row, which avoids reparsing the SQL in the
				// loop.
				ins = mSqlLiteDb.compileStatement(sql);
				for (String num : numbers) {
					if (!rawNumbers.contains(num)) {
						ins.bindString(1, num);
						// A constraint failure on one row is logged and skipped, so the remaining
						// rows and the commit still go ahead.
						try {
							ins.executeInsert();
						} catch (SQLiteConstraintException sqe) {
							Print.w(TAG, "addFreeppNumbers ignore db Exception."+sqe);
						}
					}
				}
				// Any other exception skips this call, so endTransaction rolls back every insert
				// of the batch and false is returned.
				mSqlLiteDb.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				Print.w(TAG, " addFreeppNumber : DB Exception", e);
			} finally {
				mSqlLiteDb.endTransaction();
				if (ins != null) {
					ins.close();
				}
			}
		}
		return result;
	}

	/**
	 * Inserts the numbers not yet stored and updates device type and
	 * capability of the ones already stored.
	 * 
	 * @param numbers
	 */
	public void addFreeppNumbers(Set<SynContactNumberResult> numbers) {
		String sqlInsert = "insert into freepp_number(number,devices_type,capability)values(?,?,?)";
		Set<String> rawNumbers = queryFreeppNumbersSet();
		SQLiteStatement ins = null;
		mSqlLiteDb.beginTransaction();
		try {
			ins = mSqlLiteDb.compileStatement(sqlInsert);
			// numbers must be non-null with an iterator that supports remove, because entries
			// inserted here are removed from the caller's set; after return it holds only the
			// entries that were already stored and got updated.
			Iterator<SynContactNumberResult> iterator = numbers.iterator();
			while (iterator.hasNext()) {
				SynContactNumberResult numer = iterator.next();
				if (!rawNumbers.contains(numer.number)) {
					ins.bindString(1, numer.number);
					ins.bindLong(2, numer.deviceType);
					ins.bindLong(3, numer.capability);
					ins.executeInsert();
					// Dropping inserted entries leaves the second loop with only the numbers that
					// need an update.
					iterator.remove();
				}
			}
			ContentValues values = new ContentValues();
			iterator = numbers.iterator();
			while (iterator.hasNext()) {
				values.clear();
				SynContactNumberResult numer = iterator.next();
				values.put("devices_type", numer.deviceType);
				values.put("capability", numer.capability);
				// sqlEscapeString wraps the number in single quotes and doubles any quote inside
				// it, so it can be placed directly in the where clause.
				mSqlLiteDb.update("freepp_number", values, "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(numer.number)), null);
			}
			mSqlLiteDb.setTransactionSuccessful();
		} finally {
			mSqlLiteDb.endTransaction();
			if (ins != null) {
				ins.close();
			}
		}
	}
    
	/**
	 * the insert list doesn't exist on the database
	 * the update list already exist on the database,only need to modify profiles
	 * 
	 * @param insert
	 * @param update
	 * @return True success, False failure.
	 */
	public boolean insertAndUpdate(List<Vcard> insert,List<Vcard> update) {
		String sqlInsert = "insert into freepp_number "
				+ "(number,freeppid,nickname,profile_version,capability,devices_type)values(?,?,?,?,?,?)";
		SQLiteStatement ins = null;
		mSqlLiteDb.beginTransaction();
		try {
			ins = mSqlLiteDb.compileStatement(sqlInsert);
			// bindString throws IllegalArgumentException for null, so an insert Vcard with a null
			// number, id or nickname aborts the transaction and the method returns false.
			for (Vcard vcard : insert) {
				ins.bindString(1, vcard.getE164Number());
				ins.bindString(2, vcard.getFreeppId());
				ins.bindString(3, vcard.getNickName());
				ins.bindLong(4, vcard.getProfileVersion());
				ins.bindLong(5, vcard.getCapability());
				ins.bindLong(6, vcard.getDeviceType());
				try {
					ins.executeInsert();
				} catch (SQLiteConstraintException sqe) {
					Print.w(TAG, "InsertAndUpdate ignore db Exception."+sqe);
				}
			}
			for (Vcard vcard : update) {
				ContentValues values = new ContentValues();
				values.put("number", vcard.getE164Number());
				values.put("freeppid", vcard.getFreeppId());
				// A null nickname or a profile version of -1 leaves the stored column unchanged;
				// capability and device type are always overwritten.
				if(vcard.getNickName() != null){
					values.put("nickname", vcard.getNickName());
				}
				if (-1 != (vcard.getProfileVersion())) {
					values.put("profile_version", vcard.getProfileVersion());
				}
				values.put("capability", vcard.getCapability());
				// update database device type 
				values.put("devices_type", vcard.getDeviceType());
				mSqlLiteDb.update("freepp_number", values, "number" + "=?", new String[]{vcard.getE164Number()});
			}
			mSqlLiteDb.setTransactionSuccessful();
			// Returning inside try still runs finally, so endTransaction commits because
			// setTransactionSuccessful was called.
			return true;
		} catch (Exception e) {
			// A null list or any exception other than the per-row constraint failure ends here,
			// and the transaction rolls back.
			Print.w(TAG, "insertAndUpdate",e);
		} finally {
			mSqlLiteDb.endTransaction();
			if (ins != null) {
				ins.close();
			}
		}
		 return false;
	}
	
	/**
	 * Upserts one row keyed by the exact number string: returns the count of updated rows when the
	 * number is stored, otherwise the row id from insert. An empty freeppId, null nickName or
	 * proVer of -1 leaves that column out, so an update keeps its old value and an insert leaves
	 * it unset.
	 */
	public long updateProfile(String E164Number,String freeppId,int proVer,String nickName) {
		ContentValues values = new ContentValues();
		values.put("number", E164Number);
		if(!TextUtils.isEmpty(freeppId)){
			values.put("freeppid", freeppId);
		}
		if(nickName != null){
			values.put("nickname", nickName);	
		}
		if (-1 != (proVer)) {
			values.put("profile_version", proVer);
		}
		return	isProfileExists(E164Number) ? mSqlLiteDb.update("freepp_number",
				values, "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(E164Number)), null):	mSqlLiteDb.insert("freepp_number", null,
						values);
	}
	
	private boolean isProfileExists(String e164Number) {
		// Matches the string exactly, unlike isExist, which converts to E.164 first; finally
		// closes the cursor even if moveToFirst throws.
		Cursor cs = mSqlLiteDb.query("freepp_number", new String[] {"number" }, "number="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(e164Number)), null, null, null, null);
		boolean ret = false;
		if (cs != null) {
			try {
				ret = cs.moveToFirst();
			} finally {
				cs.close();
			}
		}
		return ret;
	}
	
    public long deleteFreeppNumber(String freeppNumber) {
        // Returns the number of rows deleted (0 when none matched), ILLEGAL_ARGUMENT for an empty
        // argument, or QUERY_DATABASE_EXCEPTION on failure.
        long result = ILLEGAL_ARGUMENT;
        if (TextUtils.isEmpty(freeppNumber)) {
            Print.w(TAG, "deleteFreeppNumber : Illegal argument freeppNumber is null");
        } else {
            try {
                String whereClause = String.format("%s = ? ", "number");
                String[] whereArgs = {String.valueOf(freeppNumber)};
                result = mSqlLiteDb.delete("freepp_number", whereClause, whereArgs);
            } catch (Exception e) {
                Print.w(TAG, " deleteFreeppNumber : DB Exception", e);
                result = QUERY_DATABASE_EXCEPTION;
            }
        }

        return result;
    }
    
    /**
     * Returns null when no row matches; the entity's number is the argument, not a column value,
     * and the other fields are read by name, so QUERY_ARGS must include freeppid, nickname,
     * profile_version, devices_type and capability.
     */
    public FreeppNumberColumnsEntity query(String number){
        String whereClause = String.format("%s = ? ", "number");
        Cursor curson = mSqlLiteDb.query("freepp_number",
        		FreeppNumberColumnsEntity.QUERY_ARGS, whereClause, new String[] {String.valueOf(number)}, null, null, null);
        try{
            if (curson.moveToFirst()){
            	FreeppNumberColumnsEntity afc = new FreeppNumberColumnsEntity();
            	afc.setNumber(number);
            	afc.setFreeppID(curson.getString(curson.getColumnIndex("freeppid")));
            	afc.setNickname(curson.getString(curson.getColumnIndex("nickname")));
            	afc.setProfileVer(curson.getInt(curson.getColumnIndex("profile_version")));
            	afc.setDeviceType(curson.getInt(curson.getColumnIndex("devices_type")));
            	afc.setCapabilety(curson.getInt(curson.getColumnIndex("capability")));
                return afc;
            }
        }finally{
        	curson.close();
        }
        return null;
    }
    
	/**
	 * Same upsert as updateProfile, writing device type and capability and returning an update
	 * count or an insert row id.
	 */
	public long updateFreeppNumberDeviceType(String e164Number, int deviceType, int capabilety) {
		long result = 0;
		ContentValues values = new ContentValues();
		values.put("number", e164Number);
		values.put("devices_type", deviceType);
		values.put("capability", capabilety);
		result = isProfileExists(e164Number) ? mSqlLiteDb.update("freepp_number",
				values, "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(e164Number)), null) : mSqlLiteDb.insert(
				"freepp_number", null, values);
		return result;
	}
	
	/**
	 * The callback carries no data, so a receiver has to re-read the table to learn what changed.
	 */
	public interface FreeppNumberDataChangedListener{
		void onFreeppNumberDataChanged();
	}
}
