/*
 * Serves lookups against an SQLCipher database of malware signatures that a native method opens.
 * load() opens it and rejects a db_version above SUPPORTED_AV_VERSION. It then indexes the tables
 * that hold rows, compiles the pattern names into a WuManber matcher, and records in static
 * SDKConfig flags whether the pattern and white tables hold rows. The query methods call load()
 * first when the helper is not loaded or the database is closed, so after close() the next query
 * reopens it. Hash lookups pass their key to a CursorFactoryUtil, and every returned cursor is
 * left open for the caller to close.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.antivirus.sdk.av.AvUnsupportedSignatureVersionException;
import com.ralsavo.antivirus.sdk.util.CursorFactoryUtil;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.antivirus.sdk.util.WuManber;
import com.ralsavo.utility.LCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens and queries the encrypted signature database.
 */
public class DefaultAvSignatureDBHelper extends SQLiteOpenHelper {
	
    public static final String TABLE_MALWARE_INFO = "malware_info";
	
	public static final String TABLE_PATTERN_INFO = "pattern_info";
	
	public static final String TABLE_WHITE_INFO = "white_info";
	
	public static final String TABLE_SQLITE_MASTER = "sqlite_master";
	
	public static final String TABLE_DB_METAINFO = "db_metainfo";
	
	protected static final String COLUMN_SQLITE_MASTER_TYPE = "type";
	 
	protected static final String COLUMN_SQLITE_MASTER_NAME = "name";
	 
	protected static final String COLUMN_MALWARE_INFO_VIRUSNAME = "virusName";
	 
	protected static final String COLUMN_MALWARE_INFO_APPNAME = "appName";
	 
	protected static final String COLUMN_MALWARE_INFO_PKGNAME = "pkgName";
	 
	protected static final String COLUMN_MALWARE_INFO_SIGSHA1 = "sig_sha1";
	
	protected static final String COLUMN_MALWARE_INFO_MD5 = "md5";
	 
	protected static final String COLUMN_MALWARE_INFO_DEXSHA1 = "dexSha1";
	 
	protected static final String COLUMN_MALWARE_INFO_TYPE = "type";
	 
	protected static final String COLUMN_MALWARE_INFO_VERSION = "version";
	 
	protected static final String COLUMN_MALWARE_INFO_INDEX_1 = "md5_midx"; //ad-hoc naming rule for index
	
	protected static final String COLUMN_MALWARE_INFO_INDEX_2 = "dexSha1_midx"; //ad-hoc naming rule for index
	
	protected static final String COLUMN_MALWARE_INFO_INDEX_3 = "pkgName_midx"; //ad-hoc naming rule for index
	
	/**
	 * An SQL expression rather than a stored column. Selecting it yields the row count, or the
	 * count per group under GROUP BY.
	 */
	protected static final String COLUMN_MALWARE_INFO_COUNT = "count(*)";
	
	protected static final String COLUMN_PATTERN_INFO_TYPE = "type";
	
	protected static final String COLUMN_PATTERN_INFO_VIRUSNAME = "virusName";
	
	protected static final String COLUMN_PATTERN_INFO_PATTERNID = "patternID";
	
	protected static final String COLUMN_PATTERN_INFO_PATTERNNUM = "patternNum";
	
	protected static final String COLUMN_PATTERN_INFO_PATTERNNAME = "patternName";
	
	protected static final String COLUMN_PATTERN_INFO_INDEX_1 = "pattern_pidx"; //ad-hoc naming rule for index
	
	protected static final String COLUMN_PATTERN_INFO_COUNT = "count(*)";
	
	protected static final String COLUMN_WHITE_INFO_INDEX_1 = "pkgName_widx"; //ad-hoc naming rule for index
	
	protected static final String COLUMN_WHITE_INFO_PKGNAME = "pkgName";
	
	protected static final String COLUMN_WHITE_INFO_SIGSHA1 = "sig_sha1";
	
	protected static final String COLUMN_DB_METAINFO_KEY = "key";
	 
	 protected static final String COLUMN_DB_METAINFO_VALUE = "value";
	 
	 /**
	  * Used to locate, measure and delete the "mallist" database file and the "Ver" file.
	  */
	 private Context context;
	 
	 /**
	  * Set by load() and read by every query. It is null until the first load() reaches
	  * getDataBase().
	  */
	 private SQLiteDatabase sigDb;
	 
	 /**
	  * Built only when the pattern table holds rows, so it stays null for databases without one.
	  */
	 private WuManber wuManber;
	 
	 private int avVersion;
	 
	 /**
	  * Becomes true only at the very end of load(), so an exception anywhere in load() makes the
	  * next query retry it. close() resets it to force a reopen.
	  */
	 private boolean loaded;
	 
	 /**
	  * Serves both as the helper's schema version and as the highest db_version load() accepts.
	  */
	 private static final int SUPPORTED_AV_VERSION = 3;
	 
	 @Override
	 public void onCreate(SQLiteDatabase db) {
	  
	 }
	 
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Only logs the old version. The database content is left as it is.
		 LCLog.i(String.format(Locale.getDefault(), "Upgrade signature version %d", oldVersion));
	 }
	 
	 @Override
	 public void close() {
		super.close();
		// Without this reset, isLoaded() would stay true after closing, and the queries would skip
		// reopening.
		loaded = false;
	 }
	 
	 static {
		 // Each attempt loads the three libraries in this fixed order and restarts from the first
		 // after any UnsatisfiedLinkError. After three failed attempts the loop ends without
		 // rethrowing.
		 int retryCnt = 0;
		 while (retryCnt < 3) {
			 try {
				 System.loadLibrary("stlport_shared");
				 System.loadLibrary("sqlcipher_android");
				 System.loadLibrary("ralsavo");
				 break;
			 } catch (UnsatisfiedLinkError e) {
				 e.printStackTrace();
				 retryCnt++;
			 }
		 }
	 }
	 
	 /**
	  * Constructor of DefaultAvSignatureDBHelper class.
	  * @param context
	  * @throws AvException
	  */
	 public DefaultAvSignatureDBHelper(Context context) throws AvException {
	  // The database file is named "mallist" and no cursor factory is given.
	  super(context, "mallist", null, SUPPORTED_AV_VERSION);
	  try {
		  SQLiteDatabase.loadLibs(context);
	  } catch (UnsatisfiedLinkError e) {
		  // A missing SQLCipher native library is reported as AV_LIBRARY_INCOMPLETE instead of an
		  // Error.
		  throw new AvException(AvErrorType.AV_LIBRARY_INCOMPLETE, e);
	  }
	  
	  this.context = context;
	 }
	 
	 /**
	  * To load signature database.
	 * @throws AvException 
	  */
	 public void load() throws AvException {
		 LCLog.i("Loading path = " + context.getDatabasePath("mallist") + ", size = " 
			 + context.getDatabasePath("mallist").length());
		 try {
			 sigDb = getDataBase();
		 } catch (SQLiteException e) {
			 LCLog.e("The original database can't be opened, so delete the database");
			 // A database that cannot be opened is deleted together with the "Ver" file, so it is
			 // not reused. The caller still gets AV_SIGNATURE_LOAD_FAILURE.
			 context.deleteDatabase("mallist");
			 context.deleteFile("Ver");
			 throw new AvException(AvErrorType.AV_SIGNATURE_LOAD_FAILURE, e);
		 }
		 // Yields 0 when db_metainfo is missing, empty or has no db_version row, and 0 always
		 // passes the check below.
		 avVersion = getDBVersion(TABLE_DB_METAINFO, COLUMN_DB_METAINFO_VALUE);
		 if (avVersion > SUPPORTED_AV_VERSION) {
			 throw new AvUnsupportedSignatureVersionException(avVersion, SUPPORTED_AV_VERSION);
		 }
		 // checkTableExist is false for an empty table, so indexes are created only on tables with
		 // rows. IF NOT EXISTS makes repeated loads harmless.
		 if (checkTableExist(TABLE_MALWARE_INFO)) {
			 sigDb.execSQL(String.format(Locale.getDefault(), "CREATE INDEX IF NOT EXISTS %s ON %s(%s);",
			  COLUMN_MALWARE_INFO_INDEX_1, TABLE_MALWARE_INFO, COLUMN_MALWARE_INFO_MD5));
			 sigDb.execSQL(String.format(Locale.getDefault(), "CREATE INDEX IF NOT EXISTS %s ON %s(%s);",
			  COLUMN_MALWARE_INFO_INDEX_2, TABLE_MALWARE_INFO, COLUMN_MALWARE_INFO_DEXSHA1));
			 sigDb.execSQL(String.format(Locale.getDefault(), "CREATE INDEX IF NOT EXISTS %s ON %s(%s);",
			  COLUMN_MALWARE_INFO_INDEX_3, TABLE_MALWARE_INFO, COLUMN_MALWARE_INFO_PKGNAME));
		 }
		 if (checkTableExist(TABLE_PATTERN_INFO)) {
			 // A static flag that queryByPattern reads before loading, so it reflects the most
			 // recently loaded database.
			 SDKConfig.isSupportedPattern = true;
			 sigDb.execSQL(String.format(Locale.getDefault(), "CREATE INDEX IF NOT EXISTS %s ON %s(%s);",
			  COLUMN_PATTERN_INFO_INDEX_1, TABLE_PATTERN_INFO, COLUMN_PATTERN_INFO_PATTERNID));
			 wuManber = new WuManber();
			 // GROUP BY patternID returns one row per ID, so each ID is added to the matcher once.
			 // Its name is taken from an arbitrary row of that group.
			 Cursor cursor = sigDb.rawQuery(
			  String.format(Locale.getDefault(), "SELECT %s, %s FROM %s GROUP BY %s", 
			   COLUMN_PATTERN_INFO_PATTERNID, COLUMN_PATTERN_INFO_PATTERNNAME, TABLE_PATTERN_INFO, COLUMN_PATTERN_INFO_PATTERNID), null);
			 while (cursor.moveToNext()) {
				 Integer patternID = cursor.getInt(cursor.getColumnIndex(COLUMN_PATTERN_INFO_PATTERNID));
				 String patternName = cursor.getString(cursor.getColumnIndex(COLUMN_PATTERN_INFO_PATTERNNAME));
				 // The pattern name is converted with the platform default charset, and the
				 // scanned bytes must use the same encoding to match.
				 wuManber.addPattern(patternName.getBytes(), patternID);
			 }
			 // Runs once, after every pattern has been added.
			 wuManber.compliePattern();
			 cursor.close();
		 } else {
			 SDKConfig.isSupportedPattern = false;
		 }
		 if (checkTableExist(TABLE_WHITE_INFO)) {
			 sigDb.execSQL(String.format(Locale.getDefault(), "CREATE INDEX IF NOT EXISTS %s ON %s(%s);",
			  COLUMN_WHITE_INFO_INDEX_1, TABLE_WHITE_INFO, COLUMN_WHITE_INFO_PKGNAME));
			 SDKConfig.isSupportedWhite = true;
		 } else {
			 SDKConfig.isSupportedWhite = false;
		 }
		 loaded = true;
	}
	 
	 public boolean isLoaded() {
		 return loaded;
	 }
	 
	 /**
	  * To query malware information by keyword of app name.
	 * @param appName
	 * @param limit
	 * @param tableName
	 * @return
	 * @throws AvException 
	 */
	public Cursor queryByAppName(String appName, int limit, String tableName) throws AvException {
		 // Short-circuit evaluation keeps sigDb from being dereferenced before the first load,
		 // when it is still null.
		 if (!isLoaded() || !sigDb.isOpen()) {
			 load();
		 }
		 // Locale.US keeps the LIMIT digits ASCII. The bound argument wraps appName in % for a
		 // substring match: "cam" becomes "%cam%". GROUP BY returns one row per distinct appName.
		 String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s LIKE ? GROUP BY %s LIMIT %d", 
		  tableName, COLUMN_MALWARE_INFO_APPNAME, COLUMN_MALWARE_INFO_APPNAME, limit);
		 return sigDb.rawQuery(sql, new String[] { "%" + appName + "%" });
	}
	
	 /**
	  * To query malware information by keyword of MD5.
	 * @param md5
	 * @param tableName
	 * @return
	 * @throws AvException 
	 */
	public Cursor queryByMd5(String md5, String tableName) throws AvException {
		 if (!isLoaded() || !sigDb.isOpen()) {
			 load();
		 }
		 // The MD5 goes to the cursor factory, not to selectionArgs, and tableName is passed as
		 // the edit table.
		 CursorFactoryUtil cursorFactory = new CursorFactoryUtil();
		 cursorFactory.setQueryType(AvSignatureDB.QueryType.MD5);
		 cursorFactory.setMd5(md5);
		 String sql = String.format(Locale.getDefault(), "SELECT * FROM %s WHERE %s = ?", tableName, COLUMN_MALWARE_INFO_MD5);
		 return sigDb.rawQueryWithFactory(cursorFactory, sql, null, tableName);
	}
	
	 /**
	  * To query the malware information by keyword of its DEX SHA-1 checksum.
	 * @param dexSha1
	 * @param tableName
	 * @return
	 * @throws AvException 
	 */
	public Cursor queryByDexSha1(String dexSha1, String tableName) throws AvException {
		 if (!isLoaded() || !sigDb.isOpen()) {
			 load();
		 }
		 CursorFactoryUtil cursorFactory = new CursorFactoryUtil();
		 cursorFactory.setQueryType(AvSignatureDB.QueryType.DEXSHA1);
		 cursorFactory.setDexSha1(dexSha1);
		 String sql = String.format(Locale.getDefault(), "SELECT * FROM %s WHERE %s = ?", tableName, COLUMN_MALWARE_INFO_DEXSHA1);
		 return sigDb.rawQueryWithFactory(cursorFactory, sql, null, tableName);
	}
	
	 /**
	  * To query the malware information by keyword of package name and SHA-1 checksum of signature.
	 * @param pkgName
	 * @param sigSha
	 * @param tableName
	 * @return
	 * @throws AvException 
	 */
	public Cursor queryByPkgNameSigSha1(String pkgName, String sigSha, String tableName) throws AvException {
		 if (!isLoaded() || !sigDb.isOpen()) {
			 load();
		 }
		 CursorFactoryUtil cursorFactory = new CursorFactoryUtil();
		 cursorFactory.setQueryType(AvSignatureDB.QueryType.PACKAGE_SIGSHA1);
		 cursorFactory.setSigSha1(sigSha);
		 // The package name is inlined as a quoted literal with its single quotes doubled: a'b
		 // becomes 'a''b'. The signature SHA-1 goes through the factory.
		 String sql = String.format(Locale.getDefault(), "SELECT * FROM %s WHERE %s = %s AND %s = ?", 
		  tableName, COLUMN_MALWARE_INFO_PKGNAME, DatabaseUtils.sqlEscapeString(pkgName), COLUMN_MALWARE_INFO_SIGSHA1);
		 return sigDb.rawQueryWithFactory(cursorFactory, sql, null, tableName);
	}
	
	 /**
	  * To query the malware information by keyword of pattern.
	 * @param pattern
	 * @param tableName 
	 */
	public Cursor queryByPattern(byte[] pattern, String tableName) throws AvException {
		 // When the flag is false the method returns null without loading.
		 if (SDKConfig.isSupportedPattern) {
			 // Also reloads when wuManber is null, since the matcher exists only after a load that
			 // found pattern rows.
			 if (!isLoaded() || !sigDb.isOpen() || wuManber == null) {
				 load();
			 }
			 // ALL_MATCH collects every match found in the bytes. Each match contributes its
			 // pattern ID to the IN list below.
			 List<WuManber.ResultRecord> wuManberResults = wuManber.searchText(pattern, WuManber.m_resultType.ALL_MATCH);
			 List<Integer> patternIDs = new ArrayList<Integer>();
			 for (WuManber.ResultRecord r : wuManberResults) {
				 patternIDs.add(r.getMatchingPatternID());
			 }
			 // No match gives null rather than an empty cursor, so callers must handle null.
			 if (patternIDs.size() == 0) {
				 return null;
			 } else {
				 String sql = String.format(Locale.getDefault(), "SELECT %s, %s, %s, %s FROM %s WHERE %s IN ( ", 
				  COLUMN_MALWARE_INFO_VIRUSNAME, COLUMN_MALWARE_INFO_TYPE, COLUMN_MALWARE_INFO_COUNT, 
				  COLUMN_PATTERN_INFO_PATTERNNUM, tableName, COLUMN_PATTERN_INFO_PATTERNID);
				 // Joins all IDs but the last with commas, and the last one closes the list. For
				 // example, IDs 4, 9 and 12 give "IN ( 4,9,12 ) GROUP BY virusName", with one row
				 // per virus and count(*) counting its matched rows.
				 for (int i = 0; i < patternIDs.size() - 1; i++) {
					 sql += patternIDs.get(i) + ",";
				 }
				 sql += patternIDs.get(patternIDs.size() - 1) + " ) GROUP BY " + COLUMN_PATTERN_INFO_VIRUSNAME;
				 return sigDb.rawQuery(sql, null);
			 }
		 } else {
			 LCLog.e("Not supported this, please check the version of database!");
			 return null;
		 }
	}
	
	 /**
	  * To get the signature version number.
	 * @param tableName
	 * @param columnName
	 * @return
	 * @throws AvException 
	 */
	public String getSigVersion(String tableName, String columnName) throws AvException {
		 if (!isLoaded() || !sigDb.isOpen()) {
			 load();
		 }
		 String version = null;
		 if (checkTableExist(tableName)) {
			 // Looks up the row whose key is 'version' and reads columnName from it as a string.
			 // Returns null if the table is missing, empty or lacks that row.
			 String sql = String.format(Locale.getDefault(), "SELECT * FROM %s WHERE %s = 'version'", tableName, COLUMN_DB_METAINFO_KEY);
			 Cursor cursor = sigDb.rawQuery(sql, null);
			 if (cursor.moveToNext()) {
				 version = cursor.getString(cursor.getColumnIndex(columnName));
			 }
			 cursor.close();
		 }
		 return version;
	}
	
	 /**
	  * To get the counts of signatures.
	 * @param tableName
	 * @return
	 * @throws AvException 
	 */
	public int getSigCounts(String tableName) throws AvException {
		 if (!isLoaded() || !sigDb.isOpen()) {
			 load();
		 }
		 int counts = 0;
		 if (checkTableExist(tableName)) {
			 // Returns 0 if the table is missing or has no rows, because checkTableExist is false
			 // in both cases.
			 String sql = String.format(Locale.getDefault(), "SELECT %s from %s", COLUMN_MALWARE_INFO_COUNT, tableName);
			 Cursor cursor = sigDb.rawQuery(sql, null);
			 if (cursor.moveToNext()) {
				 counts = cursor.getInt(0);
			 }
			 cursor.close();
		 }
		 return counts;
	}
	
	/**
	 * Does not call load() itself, because load() calls it before loaded is set and a reload would
	 * recurse. Returns 0 when the key or table is absent.
	 */
	private int getDBVersion(String tableName, String columnName) throws AvException {
		int dbVersion = 0;
		if (checkTableExist(tableName)) {
			String sql = String.format(Locale.getDefault(), "SELECT * FROM %s WHERE %s = 'db_version'", tableName, COLUMN_DB_METAINFO_KEY);
			Cursor cursor = sigDb.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				dbVersion = cursor.getInt(cursor.getColumnIndex(columnName));
			}
			cursor.close();
		}
		return dbVersion;
	}
	
	private boolean checkTableExist(String tableName) {
	  Cursor c = null;
	  boolean result = false;
		 try {
			 // Reads the whole table only to count its rows. A table that exists but is empty is
			 // reported the same as a missing one.
			 c = sigDb.query(tableName, null, null, null, null, null, null);
			 if (c != null) {
				 int iCount = c.getCount();
				 if(iCount > 0) {
					result = true;
				 }
				 c.close();
		 }
		  LCLog.i(String.format(Locale.getDefault(), "Supporting %s ? %b", tableName, result));
		 } catch(SQLiteException e) {
		  // A query on a table that does not exist throws SQLiteException, which is turned into
		  // false here.
		  LCLog.e(String.format("No such table: %s", tableName));
		 }
		 return result;
	}
	 
	 // Implemented in the native library; opens the signature database.
	 private native SQLiteDatabase getDataBase();
}
