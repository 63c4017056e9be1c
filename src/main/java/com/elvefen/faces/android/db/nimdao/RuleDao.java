/*
 * Persists Rule records in the SQLite table "Rule", keyed by the id column, and reads them back
 * one at a time by id. insertRule checks isRuleExist and then updates or inserts, while
 * setContentValues and build map the same four columns in opposite directions. Each call fetches
 * the database from the shared FreeppDb instance, so the class holds no state. Failed queries are
 * logged and yield null or false.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.RuleTable;
import com.elvefen.faces.android.entity.nim.Rule;
import com.elvefen.faces.android.utility.Print;

public class RuleDao implements RuleTable
{
    private static final String TAG = RuleDao.class.getSimpleName();
    
    private SQLiteDatabase getHolaDB()
    {
        return FreeppDb.getInstance().getSqlDateBase();
    }
    
    public boolean insertRule(Rule rule)
    {
        // A rule without an id is rejected, since id is the column that both the existence check
        // and the update match on.
        if (rule == null || TextUtils.isEmpty(rule.getId()))
        {
            Print.e(TAG, "insert table error");
            return false;
        }
        
        ContentValues cv = new ContentValues();
        setContentValues(cv, rule);
        
        // Upsert by id: update when a row exists, otherwise insert; the result of either call is
        // not examined and true is returned.
        boolean update = isRuleExist(rule);
        
        if (update)
        {
            String where = String.format("%s=?", "id");
            String[] whereArgs = new String[]
            {
                rule.getId()
            };
            getHolaDB().update("Rule", cv, where, whereArgs);
        }
        else
        {
            getHolaDB().insert("Rule", null, cv);
        }
        
        return true;
    }
    
    public Rule queryRule(String id)
    {
        // Null when no row has this id or the query throws; only the first match is built.
        String where = String.format("%s = ?", "id");
        String[] args = new String[]
        {
            id
        };
        
        Cursor cursor = null;
        Rule rule = null;
        try
        {
            cursor = getHolaDB().query("Rule", null, where, args, null, null, null);
            if (cursor.moveToFirst())
            {
                rule = build(cursor);
            }
        }
        catch (Exception e)
        {
            Print.w(TAG, "queryRule : DB Exception", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        
        return rule;
    }
    
    private boolean setContentValues(ContentValues cv, Rule rule)
    {
        if (cv == null || rule == null)
            return false;
        
        // The same four column names that build reads, so a stored Rule comes back with matching
        // fields.
        cv.put("id", rule.getId());
        cv.put("trigger_id", rule.getTriggerId());
        cv.put("action_id", rule.getActionId());
        cv.put("description", rule.getDescription());
        return true;
    }
    
    public boolean isRuleExist(Rule rule)
    {
        if (rule == null || TextUtils.isEmpty(rule.getId()))
        {
            Print.e(TAG, "rule is null");
            return false;
        }
        String selection = String.format("%s = ?", "id");
        String[] selectionArgs = new String[]
        {
            rule.getId()
        };
        Cursor cursor = null;
        try
        {
            // All columns are selected but only getCount is used; one or more matching rows gives
            // true.
            cursor = getHolaDB().query("Rule", null, selection, selectionArgs, null, null, null);
            if (cursor == null || cursor.getCount() <= 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            Print.w(TAG, "queryRule : DB Exception", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }
    
    private Rule build(Cursor cursor)
    {
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String triggerId = cursor.getString(cursor.getColumnIndex("trigger_id"));
        String actionId = cursor.getString(cursor.getColumnIndex("action_id"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        // Fields are set one by one through setters on a fresh Rule.
        Rule rule = new Rule();
        rule.setId(id);
        rule.setTriggerId(triggerId);
        rule.setActionId(actionId);
        rule.setDescription(description);
        
        return rule;
    }
}
