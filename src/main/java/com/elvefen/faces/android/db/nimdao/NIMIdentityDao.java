/*
 * Stores identity strings and their isVerified flag in the NIMIdentity table, keyed by the
 * identity value. insertIdentity upserts by first calling isExistIdentity and then updating or
 * inserting, with no transaction around the two steps. query and queryAll turn rows into Identity
 * objects through buildIdentity. The database is fetched from the FreeppDb singleton on each call,
 * and because getHolaDB is protected, a subclass can override where it comes from.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.NIMIdentityTable;
import com.elvefen.faces.android.entity.nim.Identity;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class NIMIdentityDao implements NIMIdentityTable
{
    private final static String TAG = NIMIdentityDao.class.getSimpleName();

    protected SQLiteDatabase getHolaDB()
    {
        return FreeppDb.getInstance().getSqlDateBase();
    }

    public NIMIdentityDao()
    {
    }

    /**
     * Writes only identity and isVerified, so an existing row has its isVerified replaced. Returns
     * true whenever nothing throws; the results of update and insert are not read.
     */
    public boolean insertIdentity(Identity identity)
    {
        ContentValues values = new ContentValues();
        values.put("identity", identity.getIdentity());
        values.put("isVerified", identity.getIsVerified());

        if (isExistIdentity(identity.getIdentity()))
        {
            String whereClause = String.format("%s=?", "identity");
            String[] whereArgs = { identity.getIdentity() };
            getHolaDB().update("NIMIdentity", values, whereClause, whereArgs);
        }
        else
        {
            getHolaDB().insert("NIMIdentity", null, values);
        }
        return true;
    }

    /**
     * Looks up one identity by exact value and returns the first match. Returns null when there is
     * no match, or when an SQLiteException is caught and printed.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public Identity query(String whereRaw)
    {
        String whereClause = String.format("%s=?", "identity");
        String[] whereArgs = { whereRaw };
        Cursor cursor = null;
        Identity identity = null;
        try
        {
            cursor = getHolaDB().query("NIMIdentity", null, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                identity = buildIdentity(cursor);
        } catch (SQLiteException sqLiteException) {
            sqLiteException.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return identity;
    }

    /**
     * Returns every stored identity. Any exception is logged as a missing table and leaves the
     * list either empty or holding the rows read so far.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<Identity> queryAll()
    {
        List<Identity> list = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = getHolaDB().query("NIMIdentity", null, null, null, null, null, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    Identity identity = buildIdentity(cursor);
                    list.add(identity);

                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Print.e(TAG, "No NIMIdentity Table");
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Reads the current cursor row, so the caller must already have moved the cursor onto a row.
     */
    private Identity buildIdentity(Cursor cursor)
    {
        String identity = cursor.getString(cursor.getColumnIndex("identity"));
        int isverified = cursor.getInt(cursor.getColumnIndex("isVerified"));

        return new Identity(identity, isverified);
    }

    /**
     * True when at least one row has this identity. An SQLiteException is printed and treated as
     * absent, so insertIdentity then inserts.
     */
    private boolean isExistIdentity(String identity) {

        Cursor cursor = null;
        String whereString = String.format("%s=?", "identity");
        String[] whereValue = new String[] { identity };
        boolean ret = false;
        try {
            cursor = getHolaDB().query("NIMIdentity", null, whereString, whereValue, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                ret = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * Returns true unless delete throws, including when no row had that identity.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public boolean deleteIdentity(String identity)
    {
        String whereClause = String.format("%s=?", "identity");
        String[] whereValue = new String[] { identity };
        boolean ret = true;
        try
        {
            getHolaDB().delete("NIMIdentity", whereClause, whereValue);
        } catch (Exception e)
        {
            Print.w(TAG, "deleteIdentity -- exception, info=" + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Empties NIMIdentity but keeps the table. Returns false only when execSQL throws.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public boolean deleteAllData()
    {
        String deleteAllSql = new StringBuffer().append("delete from ").append("NIMIdentity").toString();
        boolean ret = true;
        try
        {
            getHolaDB().execSQL(deleteAllSql);
        } catch (Exception e) {
            Print.w(TAG, "deleteAllData -- exception, info=" + e.getMessage());
            ret = false;
        }
        return ret;
    }
}
