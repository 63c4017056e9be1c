/*
 * Wraps a signature database reached through a helper bound to an Android Context. It answers
 * lookups by app name, dex hash, md5, package plus signature hash, or byte pattern, and it
 * replaces the database file from a stream. init, or the Context constructor, must run before
 * load, query or update. update moves the current file to a backup, writes the new file and
 * reloads, keeping the backup only when that reload does not succeed. Query rows become
 * DefaultAvSignature objects, and SQL-layer errors are rethrown as AvException.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.content.Context;
import android.database.Cursor;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvScanType;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.utility.LCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

public class DefaultAvSignatureDB implements AvSignatureDB {

	/**
	 * The database file names are resolved through Context.getDatabasePath, so they name files in
	 * the app's database directory.
	 */
	public static final String DB_FILE = "mallist";
	public static final String DB_FILE_BACKUP = "mallist_backup";
	public static final String DB_FILE_PLAIN = "mallist_plain";
	public static final String AV_FILE = "avraw";
	/**
	 * The row limit used by the shorter query overload. Only app-name lookups pass it on.
	 */
	public static final int DEFAULT_COUNT =10000;

	protected DefaultAvSignatureDBHelper helper = null;

	protected Context context = null;

	/**
	 * Leaves the helper null, so load throws and isLoaded returns false until init is called.
	 */
	public DefaultAvSignatureDB() {
		this.helper = null;
		this.context = null;
	}
	
	public DefaultAvSignatureDB(Context context) throws AvException {
		this.init(context);
	}
	
	@Override
	public synchronized void init(Object... args) throws AvException {
		// Needs a Context as the first argument. With no arguments at all, args[0] throws
		// ArrayIndexOutOfBoundsException before this test.
		if (args[0] instanceof Context == false)
			throw new AvException(AvErrorType.AV_SIGNATURE_DATABASE_INIT_FAILURE);
		// Cleanup runs first so that a repeated init closes the earlier helper before replacing
		// it.
		this.cleanup();
		this.context = (Context) args[0];
		this.helper = new DefaultAvSignatureDBHelper(this.context);
	}
		
	@Override
	public synchronized void cleanup() {
		// Both references are cleared, so after cleanup load throws and isLoaded returns false.
		if (helper != null)
			helper.close();
		helper = null;
		context = null;
	}

	@Override
	public boolean load() throws AvException {
		if (helper == null)
			throw new AvException(AvErrorType.AV_SIGNATURE_LOAD_FAILURE);
		this.helper.load();
		return true;
	}
	
	@Override
	public AvSignature[] query(QueryType queryType, String [] condition, String table) throws AvException {
		return query(queryType, condition, DEFAULT_COUNT, table);
	}

	@Override
	public AvSignature[] query(QueryType queryType, String [] condition, int limit, String table) throws AvException {
		Cursor cursor = null;

		// A missing or empty first condition returns null rather than an empty array.
		if (condition == null || condition.length == 0 ||
			condition[0] == null || condition[0].equals(""))
			return null;

		AvSignature[] avSigs = (AvSignature[]) null;
		try {
	
			// Only the APP branch uses limit. A query type not listed here leaves cursor null, so
			// the method returns null.
			if (queryType == QueryType.APP)
				cursor = this.helper.queryByAppName(condition[0], limit, table);	
			else if (queryType == QueryType.DEXSHA1)
				cursor = this.helper.queryByDexSha1(condition[0], table);
			else if (queryType == QueryType.MD5)
				cursor = this.helper.queryByMd5(condition[0], table);
			else if (queryType == QueryType.PACKAGE_SIGSHA1) {
				// A package lookup needs exactly two non-empty conditions: the package name, then
				// the signature hash.
				if (condition.length != 2 || condition[1] == null || condition[1].equals(""))
					return null;
				cursor = this.helper.queryByPkgNameSigSha1(condition[0], condition[1], table);
			}
			
			if (cursor != null) {
				// createAvSignature returns null for an empty cursor, so the caller sees null both
				// for no match and for bad input.
				avSigs = createAvSignature(cursor, table);
				cursor.close();
			}
			
			return avSigs;
			
		} catch (SQLiteException e) {
			if (cursor != null)
				cursor.close();
			throw new AvException(AvErrorType.AV_SCAN_FAILURE, e);
		}

	}

	@Override
	public AvSignature[] query(QueryType queryType, byte [] condition, String table) throws AvException {
		if (condition == null)
			return null;

		try {
		
			// Each row gives a virus name, a type, a hit count and the pattern count for that
			// signature. The loop keeps the matching row whose type has the highest severity.
			if (queryType == QueryType.DEXPATTERN)
            {
                Cursor cursor = this.helper.queryByPattern(condition, table);

                String vName = null;
                int vType = 0;
                
                if(cursor!=null)
                {
                    while (cursor.moveToNext())
                    {
                        String line = cursor.getString(cursor.getColumnIndex("virusName"));
                        int tmpVType = cursor.getInt(cursor.getColumnIndex("type"));
                        int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                        int patternnum = cursor.getInt(cursor.getColumnIndex("patternNum"));
                        
                        LCLog.d("Pattern: "+line+","+tmpVType+","+count+","+ patternnum);
                        
                        // a signature matches only when all of its patterns were hit; keep the most severe one
                        if(count == patternnum)
                        {
                            // For example, rows (A, count 3, patternNum 3) and (B, count 2,
                            // patternNum 3): only A qualifies. A replaces the current pick only
                            // when its severity is above that of the current vType, which starts
                            // at 0.
                            if(AvScanType.querySeverity(tmpVType) > AvScanType.querySeverity(vType))
                            {
                                vName = line;
                                vType = tmpVType;
                            }
                        }
                    
                    }
                    cursor.close();
                }
                
                // The result is always a one-element array. Its element is null when no row
                // matched fully or when the cursor was null. The stored name is cut at the first
                // underscore, so "Abc_v2" becomes "Abc".
                AvSignature avSig = (vType == 0)?null:new DefaultAvSignature( 
                        null, 
                        null, 
                        vType,
                        null, 
                        vName.split("_")[0],
                        null, 
                        null, 
                        null);
                        
                AvSignature[] avSigs = {avSig};
                return avSigs;
            }
        }
        catch (SQLiteException e) {
			throw new AvException(AvErrorType.AV_SCAN_FAILURE, e);
		}
            // Reached for every query type other than DEXPATTERN.
            return null;
	}
	
	@Override
	public boolean update(InputStream inputStream) throws AvException {
		// Uses the context, so init must have run first.
		File mallist = this.context.getDatabasePath(DB_FILE);
		File mallistBak = this.context.getDatabasePath(DB_FILE_BACKUP);
		try {
			if (mallist.exists()) {
				// The helper is closed before the file is renamed, so the old database is no
				// longer open when it moves to the backup name.
				if (this.helper != null && this.helper.isLoaded())
					this.helper.close();
				mallist.renameTo(mallistBak);
				mallist.delete();
				LCLog.d("Backup old signature!");
				LCLog.d("mallist.exists() = " + mallist.exists());
				LCLog.d("mallist.length() = " + mallist.length());
				LCLog.d("mallist_bak.exists() = " + mallistBak.exists());
				LCLog.d("mallist_bak.length() = " + mallistBak.length());
			}
			// Writes the new file in place of the old one, creating the database directory if
			// needed.
			this.copyDataBase(inputStream);
			LCLog.d("Copy new signature!");
			LCLog.d("mallist.exists() = " + mallist.exists());
			LCLog.d("mallist.length() = " + mallist.length());
			LCLog.d("mallist_bak.exists() = " + mallistBak.exists());
			LCLog.d("mallist_bak.length() = " + mallistBak.length());
			// The backup is deleted only when the database is not reported as loaded and load
			// returns true. load either returns true or throws, and a throw leaves the backup in
			// place.
			if (!this.isLoaded() && this.load()) {
				mallistBak.delete();
				LCLog.d("Delete old signature!");
				LCLog.d("mallist.exists() = " + mallist.exists());
				LCLog.d("mallist.length() = " + mallist.length());
				LCLog.d("mallist_bak.exists() = " + mallistBak.exists());
				LCLog.d("mallist_bak.length() = " + mallistBak.length());
			}
			return true;
		} catch (AvException e) {
			e.printStackTrace();
			return false;
		} finally {
			// A backup that still exists here means the new file was not loaded, so the new file
			// is deleted and the old one is restored. When no file existed before the update,
			// there is no backup, and the new file stays.
			if (mallistBak.exists()) {
				mallist.delete();
				mallistBak.renameTo(mallist);
				LCLog.d("Recovery old signature!");
				LCLog.d("mallist.exists() = " + mallist.exists());
				LCLog.d("mallist.length() = " + mallist.length());
				LCLog.d("mallist_bak.exists() = " + mallistBak.exists());
				LCLog.d("mallist_bak.length() = " + mallistBak.length());
			}
			// Loads whichever file is now in place. An AvException thrown here leaves update in
			// place of its return value.
			if (!this.isLoaded())
				this.load();
		}
	}

        @Override
	public String getVersion() throws AvException {
		try {
			// The version is read from the value column of the metadata table. SQL errors become
			// AV_GET_SIG_VER_FAILURE.
			return this.helper.getSigVersion("db_metainfo", "value");
		}
		catch (SQLiteException e) {throw new AvException(AvErrorType.AV_GET_SIG_VER_FAILURE, e);}
	}

	@Override
	public int getCounts() throws AvException {
		try {
			// Counts the rows of the malware table through the helper.
			return this.helper.getSigCounts("malware_info");
		}
		catch (SQLiteException e) {throw new AvException(AvErrorType.AV_GET_SIG_COUNT_FAILURE, e);}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (this.helper != null)
			this.helper.close();
	}

	public boolean isLoaded() {
		if (this.helper == null)
			return false;
		return this.helper.isLoaded();
	}

	/**
	 * The table name decides which columns are read: malware rows fill the full record, and
	 * whitelist rows fill only the package name. For any other table, each row adds a null entry,
	 * so two rows give an array of two nulls.
	 */
	private AvSignature[] createAvSignature(Cursor cursor, String table) {
		AvSignature sig = null;

		if (cursor == null || cursor.getCount() == 0)
			return null;

		List<AvSignature> signatures = new ArrayList<AvSignature>();
		while (cursor.moveToNext())
		{
			if (table.equals("malware_info")) {
				sig = new DefaultAvSignature(
						cursor.getString(cursor.getColumnIndex("appName")),
						cursor.getString(cursor.getColumnIndex("pkgName")),
						cursor.getInt(cursor.getColumnIndex("type")),
						cursor.getString(cursor.getColumnIndex("version")),
						cursor.getString(cursor.getColumnIndex("virusName")),
						null,
						null,
						null);
			} else if (table.equals("white_info")) {
				sig = new DefaultAvSignature(
						null,
						cursor.getString(cursor.getColumnIndex("pkgName")),
						0,
						null,
						null,
						null,
						null,
						null);
			}
			signatures.add(sig);
		}

		return (AvSignature[]) signatures.toArray(new AvSignature[signatures.size()]);
	}
	
	/**
	 * Copies the stream to the database path in 4096-byte chunks until read returns 0 or -1. The
	 * caller keeps ownership of inputStream, which is not closed here.
	 */
	private void copyDataBase(InputStream inputStream) throws AvException {
		File dbFile = this.context.getDatabasePath(DB_FILE);
		// The database directory may not exist yet on a fresh install path, so it is created
		// before the file is opened.
		File dir = new File(dbFile.getParent().toString());
		if (!dir.exists())
			dir.mkdirs();
		try {
			OutputStream outStream = new FileOutputStream(dbFile);
			byte[] buf = new byte[4096];
			int len = 0;
			while((len = inputStream.read(buf)) > 0) {
				outStream.write(buf, 0, len);
			}
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			throw new AvException(AvErrorType.AV_SIGNATURE_UPDATE_FAILURE, e);
		}
	}
}
