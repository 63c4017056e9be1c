/*
 * Supplies SQLCipher cursors for signature lookups, binding one hash as the query's first
 * parameter at the moment each cursor is created. The caller picks the lookup kind with
 * setQueryType and sets the matching hex hash beforehand, because newCursor reads these fields
 * only then.
 */
package com.ralsavo.antivirus.sdk.util;

import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.antivirus.sdk.cipher.HEX;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteCursorDriver;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQuery;

public class CursorFactoryUtil implements SQLiteDatabase.CursorFactory
{
  private AvSignatureDB.QueryType queryType;
  private String md5;
  private String dexSha1;
  private String sigSha1;
  
  public void setQueryType(AvSignatureDB.QueryType queryType)
  {
    this.queryType = queryType;
  }
  
  public void setMd5(String md5)
  {
    this.md5 = md5;
  }
  
  public void setDexSha1(String dexSha1)
  {
    this.dexSha1 = dexSha1;
  }

  public void setSigSha1(String sigSha1)
  {
    this.sigSha1 = sigSha1;
  }
  
	@Override
	public Cursor newCursor(SQLiteDatabase db, 
							SQLiteCursorDriver masterQuery, 
							String editTable,
							SQLiteQuery query) 
	{
    // Only the hash that matches queryType is hex-decoded and bound as a blob to parameter 1. Any
    // other or null queryType binds nothing, which leaves the query's parameter as compiled.
    if(queryType==AvSignatureDB.QueryType.MD5)
      query.bindBlob(1, HEX.hexStrToBin(md5));
    else if(queryType==AvSignatureDB.QueryType.DEXSHA1)
      query.bindBlob(1, HEX.hexStrToBin(dexSha1));
    else if(queryType==AvSignatureDB.QueryType.PACKAGE_SIGSHA1)
      query.bindBlob(1, HEX.hexStrToBin(sigSha1));
    
	  return new SQLiteCursor(db, masterQuery, editTable, query);
	}
}
