/*
 * Keeps a local SQLite table of contacts and offers single-row and batched reads and writes over
 * it. One shared instance opens the database through the inner helper, checks that the contact
 * table exists, and then compiles reusable insert, update and delete statements that the batch
 * methods rebind for each entity. Each read method runs a query, maps every cursor row into a
 * CamtalkContactEntity by column position, and closes the cursor. The sync column is used as a
 * soft-delete flag: rows holding "-1" are hidden by the display and lookup reads, and
 * addCamtalkContact can revive them. Inserts also pass each contact's mobile, device type and
 * capability to VcardManagerImpl.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.Locale;

public class CamtalkDb {


	/**
	 * Returns true only when sqlite_master lists a table with the trimmed name; a null or empty
	 * name, an empty result or any exception gives false, and the cursor is closed on every path.
	 */
	protected static boolean validateTable(SQLiteDatabase database, String tableName) {
		boolean ret = false;
		if (!TextUtils.isEmpty(tableName)) {
			Cursor cursor = null;
			try {
				// The name is formatted straight into the SQL text rather than bound, so a name
				// such as "contact " is trimmed to "contact" before the lookup.
				String sql = String.format(Locale.US, "select count(1) as c from sqlite_master where type ='table' and name ='%s'", tableName.trim());
				cursor = database.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst()) {
					if (cursor.getInt(0) > 0) {
						ret = true;
					}
				}
			} catch (Exception e) {
				Print.e(TAG, "check table exists." + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return ret;
	}	
		
	private static final String TAG = CamtalkDb.class.getSimpleName();
	/**
	 * Static, so the context given to the most recent constructor call is the one every instance
	 * sees.
	 */
	private static Context mContext = null;
	private static CamtalkDb mCamtalkDb = null;
	
	/**
	 * Either the writable database or, if opening it for writing failed, the readable one.
	 */
	private SQLiteDatabase mSqlLiteDb = null;
	private SQLiteOpenHelper mDbHelper = null;
	
	/**
	 * Compiled once in the constructor and reused by the stat* batch methods; they stay null when
	 * the contact table is missing at construction time.
	 */
	private SQLiteStatement statInsert;
	private SQLiteStatement statUpdate;
	private SQLiteStatement statDel;	
	
	/**
	 * Only kept to build the SQL text for the compiled statements above.
	 */
	private StringBuilder	sqlburInsert	= null;
	private StringBuilder	sqlburUpdate	= null;
	private StringBuilder	sqlburDel		= null;

	/**
	 * The number of rows whose sync is "0" or "-1" after which getAllCamtalkContactLimit500 stops
	 * reading.
	 */
	private int syncLimit = 500;

	/**
	 * Private, so instances come only from getInstance; the instance fields are still null here,
	 * so the open branch always runs.
	 */
	private CamtalkDb(Context context) {
		mContext = context;
		if (mSqlLiteDb == null || mSqlLiteDb.isOpen() == false) {
			try {
				if (mDbHelper == null) {
					mDbHelper = new CamtalkDBHelper(mContext, "camtalkdb", null, 1);
				}
				// If the writable open throws SQLiteException, the read-only database is used
				// instead.
				mSqlLiteDb = mDbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				Print.w(TAG, "get getWritableDatabase error. info=" + e.getMessage());
				mSqlLiteDb = mDbHelper.getReadableDatabase();
			}			
		
			// When the table is absent the statements are not compiled, and the stat* batch
			// methods have no statement to use.
			if (validateTable(mSqlLiteDb, "contact") == true) {
	    		sqlburInsert = new StringBuilder()
	            .append("insert into ")
	            .append("contact")
	            .append("(")
	            .append("freepp").append(",")
	            .append("mobile").append(",")
	            .append("markname").append(",")
	            .append("device_type").append(",")	            
	            .append("capability").append(",")
	            .append("sync")
	            .append(")values(?,?,?,?,?,?)");
	    		
	    		// The placeholders are numbered in this order: 1 to 6 are the column values and 7
	    		// is the _id in the where clause, which is how the batch update methods bind them.
	    		sqlburUpdate = new StringBuilder()
	            .append("update ")
	            .append("contact")
	            .append(" set ")
	            .append("freepp").append("=?, ")
	            .append("mobile").append("=?, ")
	            .append("markname").append("=?, ")
	            .append("device_type").append("=?, ")
	            .append("capability").append("=?, ")
	            .append("sync").append("=? ")
	            .append(" where (")
	            .append("_id")
	            .append("=?)");
	    		
	    		sqlburDel = new StringBuilder()
	            .append("DELETE FROM ")
	            .append("contact")
	            .append(" where ")
	            .append("_id")
	            .append("=?");	    		

	    		statInsert = mSqlLiteDb.compileStatement(sqlburInsert.toString());
	    		statUpdate = mSqlLiteDb.compileStatement(sqlburUpdate.toString());
	    		statDel = mSqlLiteDb.compileStatement(sqlburDel.toString());	    		
			}
		}
	}

    /**
     * Creates the contact table on first open and handles version changes for the database file
     * named in the constructor.
     */
    private class CamtalkDBHelper extends SQLiteOpenHelper{
        /** 
         * @param context  上下文对象
         * @param name    数据库名称
         * @param factory
         * @param version  当前数据库的版本
         */
    	
        public CamtalkDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        
        /**
         * 必须要实现的方法
         * 第一次创建数据库的时候，调用该方法
         * @param db  数据库
         */
        @Override
        public void onCreate(SQLiteDatabase db) {           
            // Every data column is CHAR, so ids, device types and capabilities are all stored and
            // read back as strings.
            String sqlC = "CREATE TABLE " + "contact"
                    +" ("
                        +"_id INTEGER PRIMARY KEY AUTOINCREMENT"
                        +", freepp CHAR"
                        +", mobile CHAR"
                        +", markname CHAR"
                        +", device_type CHAR"   
                        +", capability CHAR"  
                        +", sync CHAR"                                               
                    +");";
                    
            db.execSQL(sqlC);	// 执行SQL语句，创建数据库表
        }
        
        /**
         * 必须要实现的方法
         * 当你修改数据库的版本号的时候调用该方法
         * @param db   数据库
         * @param oldVersion  旧版本
         * @param newVersion  新版本
         */
         
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Only drops the table. Because this runs inside getWritableDatabase, the later
        	// validateTable check then finds no contact table and no statements are compiled.
        	String sqlD = "DROP TABLE IF EXISTS " + "contact";
            db.execSQL(sqlD);	// 执行SQL语句，删除数据库表
        }
        
    }
	
	// 唯一获取实例的方法
	public static synchronized CamtalkDb getInstance() {
		// Logs each call with the current time in milliseconds.
		Print.d(TAG, String.format("execute CamtalkDb getInstance() method %s", (Long)System.currentTimeMillis()));
		// Creation is lazy and happens under the class lock, so at most one instance exists until
		// close clears it.
		if (mCamtalkDb == null) {
			mCamtalkDb = new CamtalkDb(Freepp.context);
		}
		return mCamtalkDb;
	}

	public SQLiteDatabase getSqlDateBase() {
		return mSqlLiteDb;
	}

    // 关闭数据库
    public void close(){
    	// The statements are closed after the database they were compiled on, and the helper is
    	// closed too, so this instance cannot be used afterwards; getInstance then opens a new one.
    	synchronized (CamtalkDb.class) {
    		// The field is cleared only if it still points at this object, so closing a stale
    		// instance does not discard a newer one.
    		if (mCamtalkDb == this) {
    			mCamtalkDb = null;
    		}
    	}
    	mSqlLiteDb.close();
        mDbHelper.close();
        statInsert.close();
        statUpdate.close();
        statDel.close();
    }
    
    // 回收
    @Override
    protected void finalize() throws Throwable {
    	Print.i(TAG, "CAMTALK DB CLOSE");
    	close();
    	super.finalize();
    }
    
    /**
     * Drops the contact table and creates it again with the same schema as onCreate, which removes
     * every row and restarts the _id counter.
     */
    public void clearDataBase(){
        String sqlD = "DROP TABLE IF EXISTS " + "contact";
    	mSqlLiteDb.execSQL(sqlD);	// 执行SQL语句，删除数据库表
        
        String sqlC = "CREATE TABLE " + "contact"
                +" ("
                    +"_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    +", freepp CHAR"
                    +", mobile CHAR"
                    +", markname CHAR"
                    +", device_type CHAR"   
                    +", capability CHAR"  
                    +", sync CHAR"                                               
                +");";
                
    	mSqlLiteDb.execSQL(sqlC);	// 执行SQL语句，创建数据库表
    }
    
    /**
     * All columns come from CamtalkDBConstants.FROM with no filter or ordering; the readers below
     * access columns by index 0 to 6, so they depend on that projection's column order.
     */
    private Cursor getCamtalkContactCursor() {
		Cursor cursor = mSqlLiteDb.query(
			"contact", 
			CamtalkDBConstants.FROM, 
			null, 
			null, 
			null, 
			null, 
			null);
		return cursor;
	}	
    
    private Cursor getCamtalkContactCursorByMarkname(String markname) {
		Cursor cursor = mSqlLiteDb.query(
			"contact", 
			CamtalkDBConstants.FROM, 
			"markname=?", 
			new String[] { markname }, 
			null, 
			null, 
			null);
		return cursor;
	}	    
    
    private Cursor getCamtalkContactCursorByMobile(String mobile) {
		Cursor cursor = mSqlLiteDb.query(
			"contact", 
			CamtalkDBConstants.FROM, 
			"mobile=?", 
			new String[] { mobile }, 
			null, 
			null, 
			null);
		return cursor;
	}	    
    
    private Cursor getCamtalkContactCursorByFreepp(String freepp) {
		Cursor cursor = mSqlLiteDb.query(
			"contact", 
			CamtalkDBConstants.FROM, 
			"freepp=?", 
			new String[] { freepp }, 
			null, 
			null, 
			null);
		return cursor;
	}	    
    
	/**
	 * Returns every row, including soft-deleted "-1" rows, or null if the query gave no cursor.
	 */
	public ArrayList<CamtalkContactEntity> getAllCamtalkContact() {
		ArrayList<CamtalkContactEntity> alEntity = new ArrayList<CamtalkContactEntity>();
		Cursor cursor = getCamtalkContactCursor();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CamtalkContactEntity entity = new CamtalkContactEntity();
				entity.id = cursor.getString(0);
				entity.freepp = cursor.getString(1);
				entity.mobile = cursor.getString(2);
				entity.markname = cursor.getString(3);
				entity.device_type = cursor.getString(4);	
				entity.capability = cursor.getString(5);	
				entity.sync = cursor.getString(6);	
				alEntity.add(entity);
			}
			cursor.close();
		}else{
			return null;
		}
		return alEntity;
	}

	// Stops after syncLimit entries whose sync is "0" or "-1"
	public ArrayList<CamtalkContactEntity> getAllCamtalkContactLimit500() {
		ArrayList<CamtalkContactEntity> alEntity = new ArrayList<CamtalkContactEntity>();
		Cursor cursor = getCamtalkContactCursor();
		if (cursor != null) {
			int syncCount = 0;
			while (cursor.moveToNext()) {
				CamtalkContactEntity entity = new CamtalkContactEntity();
				entity.id = cursor.getString(0);
				entity.freepp = cursor.getString(1);
				entity.mobile = cursor.getString(2);
				entity.markname = cursor.getString(3);
				entity.device_type = cursor.getString(4);	
				entity.capability = cursor.getString(5);	
				entity.sync = cursor.getString(6);	
				alEntity.add(entity);
				
				if (entity.sync.equals("0") || entity.sync.equals("-1")){
					syncCount++;
					if(syncCount>=syncLimit)
						break;
				}
			}
			cursor.close();
		}else{
			return null;
		}
		return alEntity;
	}	
	
	/**
	 * Like getAllCamtalkContact, but rows whose sync is "-1" are left out.
	 */
	public ArrayList<CamtalkContactEntity> getAllCamtalkContactForDisplay() {
		ArrayList<CamtalkContactEntity> alEntity = new ArrayList<CamtalkContactEntity>();
		Cursor cursor = getCamtalkContactCursor();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CamtalkContactEntity entity = new CamtalkContactEntity();
				entity.id = cursor.getString(0);
				entity.freepp = cursor.getString(1);
				entity.mobile = cursor.getString(2);
				entity.markname = cursor.getString(3);
				entity.device_type = cursor.getString(4);	
				entity.capability = cursor.getString(5);	
				entity.sync = cursor.getString(6);	
				if (entity.sync.equals("-1"))
					continue;
				alEntity.add(entity);
			}
			cursor.close();
		}else{
			return null;
		}
		return alEntity;
	}
	
	/**
	 * Exact match on markname; rows marked "-1" are left out, so a name that matches only such
	 * rows gives an empty list.
	 */
	public ArrayList<CamtalkContactEntity> getCamtalkContactByMarkname(String markname) {
		ArrayList<CamtalkContactEntity> alEntity = new ArrayList<CamtalkContactEntity>();
		Cursor cursor = getCamtalkContactCursorByMarkname(markname);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CamtalkContactEntity entity = new CamtalkContactEntity();
				entity.id = cursor.getString(0);
				entity.freepp = cursor.getString(1);
				entity.mobile = cursor.getString(2);
				entity.markname = cursor.getString(3);
				entity.device_type = cursor.getString(4);	
				entity.capability = cursor.getString(5);	
				entity.sync = cursor.getString(6);	
				if (entity.sync.equals("-1"))
					continue;
				alEntity.add(entity);
			}
			cursor.close();
		}else{
			return null;
		}
		return alEntity;
	}
	
	public ArrayList<CamtalkContactEntity> getCamtalkContactByMobile(String mobile) {
		ArrayList<CamtalkContactEntity> alEntity = new ArrayList<CamtalkContactEntity>();
		Cursor cursor = getCamtalkContactCursorByMobile(mobile);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CamtalkContactEntity entity = new CamtalkContactEntity();
				entity.id = cursor.getString(0);
				entity.freepp = cursor.getString(1);
				entity.mobile = cursor.getString(2);
				entity.markname = cursor.getString(3);
				entity.device_type = cursor.getString(4);	
				entity.capability = cursor.getString(5);	
				entity.sync = cursor.getString(6);	
				if (entity.sync.equals("-1"))
					continue;
				alEntity.add(entity);
			}
			cursor.close();
		}else{
			return null;
		}
		return alEntity;
	}
	
	/**
	 * Unlike the public lookups, this keeps "-1" rows, because addCamtalkContact needs them in
	 * order to revive one.
	 */
	private ArrayList<CamtalkContactEntity> getCamtalkContactByFreepp(String freepp) {
		ArrayList<CamtalkContactEntity> alEntity = new ArrayList<CamtalkContactEntity>();
		Cursor cursor = getCamtalkContactCursorByFreepp(freepp);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CamtalkContactEntity entity = new CamtalkContactEntity();
				entity.id = cursor.getString(0);
				entity.freepp = cursor.getString(1);
				entity.mobile = cursor.getString(2);
				entity.markname = cursor.getString(3);
				entity.device_type = cursor.getString(4);	
				entity.capability = cursor.getString(5);	
				entity.sync = cursor.getString(6);	
				alEntity.add(entity);
			}
			cursor.close();
		}else{
			return null;
		}
		return alEntity;
	}	
	
	/**
	 * The freepp key is the number with its first three characters removed, so "abc123" is looked
	 * up as "123".
	 */
	public boolean addCamtalkContact(String friendName, String e164Number) {
		ArrayList<CamtalkContactEntity> alEntity = getCamtalkContactByFreepp(e164Number.substring(3));
		// If matching rows exist but none is marked "-1", nothing is written and false is
		// returned. Only the first "-1" row is revived: its sync becomes "0" and it gets the new
		// name.
		if(alEntity.size()>0){
			// Revive the first entry marked as deleted ("-1")
			for (CamtalkContactEntity iter : alEntity) {
				if (iter.sync.equals("-1")){
					iter.sync = "0";
					iter.markname = friendName;
					updateCamtalkContact(iter);
					return true;
				}
			}
		}else{
			// The new entity has no device type, capability or sync, so those fields are null when
			// insertCamtalkContact receives it.
			CamtalkContactEntity entity = new CamtalkContactEntity();
			entity.freepp = e164Number.substring(3);
			entity.mobile = e164Number;
			entity.markname = friendName;
			insertCamtalkContact(entity);
			return true;
		}
		
		return false;
	}
	
	public void delCamtalkContactByMobile(String mobile) {
        // Removes matching rows outright instead of marking them "-1", so addCamtalkContact cannot
        // revive them later.
        mSqlLiteDb.delete("contact", "mobile=?", new String[] { mobile });
	}	

	/**
	 * Every row with this mobile gets the new name and sync "0", which puts it back among the rows
	 * the 500-limit reader counts.
	 */
	public void renameCamtalkContactByMobile(String mobile, String name) {
		ContentValues values = new ContentValues();
		values.put("markname", name);
		values.put("sync", "0");
        mSqlLiteDb.update("contact", values, "mobile=?", new String[] { mobile });
	}	
	
	public void insertCamtalkContact(CamtalkContactEntity entity) {
		ContentValues values = new ContentValues();
		values.put("freepp", entity.freepp);
		values.put("mobile", entity.mobile);
		values.put("markname", entity.markname);
		values.put("device_type", entity.device_type);
		values.put("capability", entity.capability);		
		values.put("sync", entity.sync);
        mSqlLiteDb.insert("contact", null, values);
        // This runs after the row is inserted. Both values must be decimal integer strings, or
        // Integer.parseInt throws and the inserted row stays in the table.
        VcardManagerImpl.getInstances().updateFreeppNumberDeviceType(entity.mobile, Integer.parseInt(entity.device_type), Integer.parseInt(entity.capability));
	}
	
	public void updateCamtalkContact(CamtalkContactEntity entity) {
		ContentValues values = new ContentValues();
		values.put("freepp", entity.freepp);
		values.put("mobile", entity.mobile);
		values.put("markname", entity.markname);
		values.put("device_type", entity.device_type);	
		values.put("capability", entity.capability);		
		values.put("sync", entity.sync);			
        // The row is matched by entity.id, so an entity that was never read from the table matches
        // no row.
        mSqlLiteDb.update("contact", values, "_id=?", new String[] { entity.id });
	}
	
	public void deleteCamtalkContact(CamtalkContactEntity entity) {
		mSqlLiteDb.delete("contact", "_id=?", new String[] { entity.id });
	}
	
	
	/**
	 * All inserts run in one transaction. bindString rejects null, and a null field or a
	 * non-numeric type makes the loop throw; the exception is logged, setTransactionSuccessful is
	 * skipped, and endTransaction rolls back every insert in the batch.
	 */
	public void statInsertCamtalkContact(ArrayList<CamtalkContactEntity> alEntity) {
        mSqlLiteDb.beginTransaction(); // 手动设置开始事务  
        try {  
        	for (CamtalkContactEntity iter : alEntity) {
        		statInsert.bindString(1, iter.freepp);
        		statInsert.bindString(2, iter.mobile);
        		statInsert.bindString(3, iter.markname);
        		statInsert.bindString(4, iter.device_type);
        		statInsert.bindString(5, iter.capability);
        		statInsert.bindString(6, iter.sync);
        		statInsert.executeInsert();
        		// This is called for each row inside the transaction, but if the batch rolls back,
        		// calls already made for earlier rows are not undone.
        		VcardManagerImpl.getInstances().updateFreeppNumberDeviceType(iter.mobile, Integer.parseInt(iter.device_type), Integer.parseInt(iter.capability));
        	}
            // 设置事务处理成功，不设置会自动回滚不提交  
            mSqlLiteDb.setTransactionSuccessful();  
        } catch (Exception e) {  
        	Print.e(TAG, "statInsertCamtalkContact error", e);
        } finally {  
            // 处理完成  
            mSqlLiteDb.endTransaction();  
        }  
	}
	
	public void statUpdateCamtalkContact(ArrayList<CamtalkContactEntity> alEntity) {
        mSqlLiteDb.beginTransaction(); // 手动设置开始事务  
        try {  
        	for (CamtalkContactEntity iter : alEntity) {
        		// bindObjectToProgram binds a null field as SQL NULL, unlike bindString, so
        		// entities with missing fields can still be updated. The id in slot 7 must not be
        		// null.
        		DatabaseUtils.bindObjectToProgram(statUpdate, 1, iter.freepp);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 2, iter.mobile);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 3, iter.markname);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 4, iter.device_type);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 5, iter.capability);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 6, iter.sync);
        		statUpdate.bindString(7, iter.id);
        		statUpdate.execute();
        	}
            // 设置事务处理成功，不设置会自动回滚不提交  
            mSqlLiteDb.setTransactionSuccessful();  
        } catch (Exception e) {  
        	Print.e(TAG, "statUpdateCamtalkContact error", e);
        } finally {  
            // 处理完成  
            mSqlLiteDb.endTransaction();  
        }	
	}
	
	/**
	 * Same as the single-argument update, but every row gets fakeSync as its sync value and the
	 * entities' own sync fields are ignored.
	 */
	public void statUpdateCamtalkContact(ArrayList<CamtalkContactEntity> alEntity, String fakeSync) {
        mSqlLiteDb.beginTransaction(); // 手动设置开始事务  
        try {  
        	for (CamtalkContactEntity iter : alEntity) {
        		DatabaseUtils.bindObjectToProgram(statUpdate, 1, iter.freepp);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 2, iter.mobile);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 3, iter.markname);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 4, iter.device_type);
        		DatabaseUtils.bindObjectToProgram(statUpdate, 5, iter.capability);
        		statUpdate.bindString(6, fakeSync);
        		statUpdate.bindString(7, iter.id);
        		statUpdate.execute();
        	}
            // 设置事务处理成功，不设置会自动回滚不提交  
            mSqlLiteDb.setTransactionSuccessful();  
        } catch (Exception e) {  
        	Print.e(TAG, "statUpdateCamtalkContact(sync) error", e);
        } finally {  
            // 处理完成  
            mSqlLiteDb.endTransaction();  
        }			
	}
	
	/**
	 * Rows are deleted by _id in one transaction; if any delete throws, none of them is kept.
	 */
	public void statDeleteCamtalkContact(ArrayList<CamtalkContactEntity> alEntity) {
        mSqlLiteDb.beginTransaction(); // 手动设置开始事务  
        try {  
        	for (CamtalkContactEntity iter : alEntity) {
        		statDel.bindString(1, iter.id);
        		statDel.execute();
        	}
            // 设置事务处理成功，不设置会自动回滚不提交  
            mSqlLiteDb.setTransactionSuccessful();  
        } catch (Exception e) {  
        	Print.e(TAG, "statDeleteCamtalkContact error", e);
        } finally {  
            // 处理完成  
            mSqlLiteDb.endTransaction();  
        }	
	}
	
	
	
	/**
	 * Returns false for null or empty input. Otherwise it returns true only if some row with this
	 * exact mobile is not marked "-1".
	 */
	public boolean findCamtalkContact(String e164number) {
		if(e164number==null || "".equals(e164number))
			return false;
		return (getCamtalkContactByMobile(e164number).size()>0? true : false);
	}

	

}
