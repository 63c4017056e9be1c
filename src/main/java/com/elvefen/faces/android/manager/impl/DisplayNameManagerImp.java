/*
 * Resolves the name to show for phone numbers or account ids by reading the app's own SQLite
 * tables. Each public query first reads freepp_number joined to freepp_friends. When no mark name
 * was found, it looks the number up in local_contacts, and Name then picks the best non-empty
 * field. The three private builders each return an open Cursor that the calling method must close.
 * The batch methods return a map in which an id or number with no match maps to itself.
 */
package com.elvefen.faces.android.manager.impl;

import android.database.Cursor;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.manager.DisplayNameManager;
import com.elvefen.faces.android.utility.Print;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DisplayNameManagerImp extends DisplayNameManager {

    private static final String TAG = DisplayNameManagerImp.class
            .getSimpleName();

    /**
     * Created eagerly when the class loads, and the private constructor keeps this the only
     * instance handed out by getInstance.
     */
    private static DisplayNameManager MANAGER = new DisplayNameManagerImp();

    private DisplayNameManagerImp() {

    }

    public static DisplayNameManager getInstance() {
        return MANAGER;
    }

    /**
     * Resolves one number. An empty or null input is returned unchanged without touching the
     * database.
     */
    @Override
    public String queryNameByNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        Set<String> numbers = new HashSet<String>();
        numbers.add(number);
        // Only the first account row is read, and any further rows for the same number are
        // ignored.
        Cursor cursor = querysFreeppInforByNumbers(numbers);
        Name name = new Name();
        name.number = number;
        name.searchType = Name.TYPE_SEARCH_NUMBER;
        // If no row exists, name keeps only the number, so getDisplayName falls back to returning
        // the number itself.
        if (cursor.moveToFirst()) {
            int markName_col = cursor.getColumnIndex("markname");
            int freeppId_col = cursor.getColumnIndex("freeppid");
            int nickName_col = cursor.getColumnIndex("nickname");
            int userName_col = cursor.getColumnIndex("user_name");
            name.markName = cursor.getString(markName_col);
            name.freeppId = cursor.getString(freeppId_col);
            name.nickName = cursor.getString(nickName_col);
            name.userName = cursor.getString(userName_col);
        }
        cursor.close();
        // A mark name already wins in getDisplayName, so the contacts table is only consulted when
        // there is none.
        if (TextUtils.isEmpty(name.markName)) {
            Cursor sysContactNameCursor = querysSysContactInforByNumbers(numbers);
            if (sysContactNameCursor.moveToFirst()) {
                // Every matching contact row overwrites displayName, so the last row the cursor
                // returns is the one used. For example, rows "Ann" then "Annie" give "Annie".
                do {
                    int displayName_col = sysContactNameCursor
                            .getColumnIndex("display_name");
                    name.displayName = sysContactNameCursor
                            .getString(displayName_col);
                } while (sysContactNameCursor.moveToNext());
            }
            sysContactNameCursor.close();
        }
        return name.getDisplayName();
    }

    /**
     * Resolves one account id. When the account row carries a number, that number is used for the
     * contact lookup.
     */
    @Override
    public String queryNameByFreeppId(String freeppId) {
        if (TextUtils.isEmpty(freeppId)) {
            return freeppId;
        }
        Set<String> numbers = new HashSet<String>();
        numbers.add(freeppId);
        Cursor cursor = querysFreeppInforByFreepps(numbers);
        Name name = new Name();
        name.freeppId = freeppId;
        name.searchType = Name.TYPE_SEARCH_FREEPPID;
        if (cursor.moveToFirst()) {
            int markName_col = cursor.getColumnIndex("markname");
            int number_col = cursor.getColumnIndex("number");
            int nickName_col = cursor.getColumnIndex("nickname");
            int userName_col = cursor.getColumnIndex("user_name");
            name.markName = cursor.getString(markName_col);
            name.number = cursor.getString(number_col);
            name.nickName = cursor.getString(nickName_col);
            name.userName = cursor.getString(userName_col);
        }
        cursor.close();

        // Without a stored number there is nothing to match in local_data, so the result comes
        // from the nickname, the user name or the id itself.
        if (TextUtils.isEmpty(name.markName) && !TextUtils.isEmpty(name.number)) {
            // The set is reused for the contact query after the id has served the first query.
            numbers.clear();
            numbers.add(name.number);
            Cursor sysContactNameCursor = querysSysContactInforByNumbers(numbers);
            if (sysContactNameCursor.moveToFirst()) {
                do {
                    int displayName_col = sysContactNameCursor
                            .getColumnIndex("display_name");
                    name.displayName = sysContactNameCursor
                            .getString(displayName_col);
                } while (sysContactNameCursor.moveToNext());
            }
            sysContactNameCursor.close();
        }
        return name.getDisplayName();
    }

    /**
     * Resolves many numbers in two database passes and returns a map keyed by number. The caller's
     * set is copied into tempNumbers, so it is never modified here.
     */
    @Override
    public Map<String, String> queryNameByNumbers(Set<String> numbers) {
        if (null == numbers || 0 == numbers.size()) {
            return new HashMap<String, String>();
        }
        Set<String> tempNumbers = new HashSet<String>();
        Map<String, String> nameMap = new HashMap<String, String>();
        Map<String, Name> tempNameMap = new HashMap<String, DisplayNameManagerImp.Name>();
        tempNumbers.addAll(numbers);
        Cursor cursor = querysFreeppInforByNumbers(tempNumbers);
        if (cursor.moveToFirst()) {
            int markName_col = cursor.getColumnIndex("markname");
            int number_col = cursor.getColumnIndex("number");
            int freeId_col = cursor.getColumnIndex("freeppid");
            int userName_col = cursor.getColumnIndex("user_name");
            int nickName_col = cursor.getColumnIndex("nickname");
            do {
                Name name = new Name();
                name.searchType = Name.TYPE_SEARCH_NUMBER;
                name.markName = cursor.getString(markName_col);
                name.freeppId = cursor.getString(freeId_col);
                name.nickName = cursor.getString(nickName_col);
                name.number = cursor.getString(number_col);
                name.userName = cursor.getString(userName_col);
                // Rows are keyed by their number, and a later row for the same number replaces an
                // earlier one.
                tempNameMap.put(name.number, name);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Numbers settled by a mark name are removed from tempNumbers, so the contact query only
        // asks for the rest.
        for (Name name : tempNameMap.values()) {
            if (!TextUtils.isEmpty(name.markName)) {
                tempNumbers.remove(name.number);
                nameMap.put(name.number, name.markName);
            }
        }
        // Every number may already be settled, in which case the contact query is skipped.
        if (tempNumbers.size() > 0) {
            Cursor sysContactNameCursor = querysSysContactInforByNumbers(tempNumbers);
            if (sysContactNameCursor.moveToFirst()) {
                int displayName_col = sysContactNameCursor
                        .getColumnIndex("display_name");
                int number_col = sysContactNameCursor
                        .getColumnIndex("number");
                do {
                    String number = sysContactNameCursor.getString(number_col);
                    String displayName = sysContactNameCursor
                            .getString(displayName_col);
                    // A contact row either adds to the account entry for that number or creates a
                    // fresh entry when the number has no account row.
                    Name name = tempNameMap.get(number);
                    if (null == name) {
                        name = new Name();
                        name.searchType = Name.TYPE_SEARCH_NUMBER;
                    }
                    name.number = number;
                    name.displayName = displayName;
                    tempNameMap.put(number, name);
                } while (sysContactNameCursor.moveToNext());
            }
            sysContactNameCursor.close();
        }
        // Trace for {"A","B","C"}: A has mark name "Mum" and was settled above. B has a contact
        // "Bob" and maps to "Bob". C matched nothing anywhere, so it stays in tempNumbers and maps
        // to "C" below. A number with only an account row maps to its nickname, its user name or
        // itself.
        Iterator<String> iter = tempNumbers.iterator();
        while (iter.hasNext()) {
            String num = iter.next();
            Name name = tempNameMap.get(num);
            if (null != name) {
                iter.remove();
                nameMap.put(name.number, name.getDisplayName());
            }
        }
        for (String num : tempNumbers) {
            nameMap.put(num, num);
        }
        return nameMap;
    }

    /**
     * Resolves many account ids and returns a map keyed by id. Ids that are found are removed from
     * the caller's freeppIds set itself. Afterwards the caller's set holds only the unmatched ids.
     */
    @Override
    public Map<String, String> queryNameByFreeppIds(Set<String> freeppIds) {
        Map<String, String> names = new HashMap<>();
        if (null == freeppIds || 0 == freeppIds.size()) {
            return names;
        }
        Map<String, Name> tempNameMap = new HashMap<String, DisplayNameManagerImp.Name>();
        int markName_col;
        int number_col;
        int freeppid_col;
        int userName_col;
        int nickName_col;
        Cursor cursor = querysFreeppInforByFreepps(freeppIds);
        if (cursor.moveToFirst()) {
            markName_col = cursor.getColumnIndex("markname");
            number_col = cursor.getColumnIndex("number");
            freeppid_col = cursor.getColumnIndex("freeppid");
            userName_col = cursor.getColumnIndex("user_name");
            nickName_col = cursor.getColumnIndex("nickname");
            do {
                Name name = new Name();
                name.searchType = Name.TYPE_SEARCH_FREEPPID;
                name.markName = cursor.getString(markName_col);
                name.number = cursor.getString(number_col);
                name.freeppId = cursor.getString(freeppid_col);
                name.userName = cursor.getString(userName_col);
                name.nickName = cursor.getString(nickName_col);
                tempNameMap.put(name.freeppId, name);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Only accounts without a mark name have their number looked up in the contacts, so a mark
        // name still takes priority.
        Set<String> numbers = new HashSet<>();
        for (Name name : tempNameMap.values()) {
            if (TextUtils.isEmpty(name.markName)) {
                numbers.add(name.number);
            }
        }
        Map<String, String> contactNames = new HashMap<String, String>();
        if (numbers.size() > 0) {
            Cursor sysContactNameCursor = querysSysContactInforByNumbers(numbers);
            if (sysContactNameCursor.moveToFirst()) {
                int displayName_col = sysContactNameCursor
                        .getColumnIndex("display_name");
                // number_col is reused here for the column index in the contact cursor, which can
                // differ from the one in the account cursor.
                number_col = sysContactNameCursor
                        .getColumnIndex("number");
                do {
                    String number = sysContactNameCursor.getString(number_col);
                    String displayName = sysContactNameCursor
                            .getString(displayName_col);
                    contactNames.put(number, displayName);
                } while (sysContactNameCursor.moveToNext());
            }
            sysContactNameCursor.close();
        }
        Iterator<String> iter = freeppIds.iterator();
        while (iter.hasNext()) {
            String freeppid = iter.next();
            Name name = tempNameMap.get(freeppid);
            if (null != name) {
                iter.remove();
                // A contact display name, when present, is preferred over the account's nickname
                // and user name. Otherwise getDisplayName chooses among the account fields.
                String sysContactName = contactNames.get(name.number);
                if (TextUtils.isEmpty(sysContactName)) {
                    sysContactName = name.getDisplayName();
                }
                names.put(name.freeppId, sysContactName);
            }
        }
        // Ids with no account row remain in the set and map to themselves.
        for (String freeppid : freeppIds) {
            names.put(freeppid, freeppid);
        }
        return names;
    }

    /**
     * Builds a quoted, comma-separated IN list from the ids in set iteration order, e.g. {"x","y"}
     * becomes 'x','y', and runs the query on the shared database. The LEFT JOIN keeps accounts
     * that have no friends row, with markname then null. The returned cursor is open and the
     * caller closes it. Every caller here passes a non-empty set.
     */
    private Cursor querysFreeppInforByFreepps(Set<String> freeppIds) {
        StringBuilder freeppIds_str = new StringBuilder();
        for (String freepp_id : freeppIds) {
            if (0 != freeppIds_str.length()) {
                freeppIds_str.append(",");
            }
            freeppIds_str.append("'");
            // Quotes inside a value are doubled so they cannot end the SQL literal
            freeppIds_str.append(String.valueOf(freepp_id).replace("'", "''"));
            freeppIds_str.append("'");
        }
        String querySqlStr = "SELECT b.*,c.markname AS markname "
                + "FROM (SELECT a.number,a.freeppid,a.nickname,a.user_name AS user_name "
                + "FROM freepp_number AS a where a.freeppid IN(" + freeppIds_str.toString() + ")) "
                + "AS b " + "LEFT JOIN " + "freepp_friends AS c on b.freeppid=c.freeppid";
        Print.i(TAG, "querysFreeppInforByFreepp querySqlStr = " + querySqlStr);
        Cursor cursor = FreeppDb.getInstance().getSqlDateBase()
                .rawQuery(querySqlStr, null);
        return cursor;
    }

    /**
     * Works like the id query but filters freepp_number on its number column. markname is null for
     * numbers whose account has no friends row.
     */
    private Cursor querysFreeppInforByNumbers(Set<String> numbers) {
        StringBuilder numbers_str = new StringBuilder();
        for (String number : numbers) {
            if (0 != numbers_str.length()) {
                numbers_str.append(",");
            }
            numbers_str.append("'");
            // Quotes inside a value are doubled so they cannot end the SQL literal
            numbers_str.append(String.valueOf(number).replace("'", "''"));
            numbers_str.append("'");
        }
        String querySqlStr = "SELECT b.*,c.markname " + " AS markname "
                + "FROM (SELECT a.number,a.freeppid,a.nickname,a.user_name AS user_name "
                + "FROM freepp_number AS a where a.number IN(" + numbers_str.toString() + ")) "
                + "AS b " + "LEFT JOIN "
                + "freepp_friends AS c on b.freeppid=c.freeppid";
        Print.i(TAG, "querysFreeppInforByNumbers querySqlStr = " + querySqlStr);
        Cursor cursor = FreeppDb.getInstance().getSqlDateBase()
                .rawQuery(querySqlStr, null);
        return cursor;
    }

    /**
     * Matches numbers against data4 in local_data and joins local_contacts by contactid to get the
     * display name. data4 is aliased to number, which the batch methods read back. A data row
     * without a matching contact yields a null display_name.
     */
    private Cursor querysSysContactInforByNumbers(Set<String> numbers) {
        StringBuilder numbers_str = new StringBuilder();
        for (String number : numbers) {
            if (0 != numbers_str.length()) {
                numbers_str.append(",");
            }
            numbers_str.append("'");
            // Quotes inside a value are doubled so they cannot end the SQL literal
            numbers_str.append(String.valueOf(number).replace("'", "''"));
            numbers_str.append("'");
        }
        String querySqlStr = "SELECT b.data4 AS number,c.display_name AS display_name "
                + "FROM( "
                + "SELECT a.contactid,a.data4 FROM local_data AS a WHERE a.data4 IN("
                + numbers_str.toString()
                + ")) AS b "
                + "LEFT JOIN "
                + "local_contacts AS c on b.contactid=c.contactid";
        Print.i(TAG, "querysFreeppInforByNumbers querySqlStr = " + querySqlStr);
        Cursor cursor = FreeppDb.getInstance().getSqlDateBase()
                .rawQuery(querySqlStr, null);
        return cursor;
    }

    /**
     * Collects every candidate name for one person. Fields stay null when no row supplied them.
     */
    private static class Name {

        static final int TYPE_SEARCH_NUMBER = 1;
        static final int TYPE_SEARCH_FREEPPID = 2;
        int searchType = TYPE_SEARCH_NUMBER;
        String number;
        String freeppId;
        String nickName;
        String userName;
        String displayName;
        String markName;

        /**
         * Returns the first non-empty value among mark name, contact display name, nickname, user
         * name and number, and otherwise freeppId, which may itself be null. For example, with
         * markName null, displayName "" and nickName "Jo", the result is "Jo".
         */
        String getDisplayName() {
            if (!TextUtils.isEmpty(markName)) {
                return markName;
            }
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
            if (!TextUtils.isEmpty(nickName)) {
                return nickName;
            }
            if (!TextUtils.isEmpty(userName)) {
                return userName;
            }
            if (!TextUtils.isEmpty(number)) {
                return number;
            }
            return freeppId;
        }
    }
}
