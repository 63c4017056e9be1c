/*
 * Stores which phone numbers belong to which conversation in the mms_conv_number table, with one
 * row per conv_id and number pair. Writes cover a single insert, a batch insert, a batch delete
 * and a full replace that runs inside a transaction. The two read methods let SQLite join the
 * matching numbers into one string with group_concat, and ConvMMSUtil.parseNumbers then splits
 * that string back into a list. All methods share the database handle taken from the FreeppDb
 * singleton when the object is built. Errors are caught and logged, and callers get -1, -2, null
 * or an empty list instead.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.utility.ConvMMSUtil;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: MembersDao.java
 * 
 *             用于处理会话群组成员的存储信息
 */
public class MembersDao {
	private static final String TAG = MembersDao.class.getSimpleName();
	/**
	 * Fetched once, at construction. Only getExistsNums checks it for null before use.
	 */
	private SQLiteDatabase m_db = FreeppDb.getInstance().getSqlDateBase();

	public MembersDao() {

	}

	/**
     * 成员添加入会话
     * 
     * @return > 0  :成功数据库条目ID, -1: 添加失败
     */
	public long addConvUser(String convid, String e164number) {
		// Stays -1 if insert throws. SQLiteDatabase.insert also returns -1 on its own failure, so
		// callers see one failure value either way.
		long sqlRet = -1;
		ContentValues cv = new ContentValues();
		cv.put("conv_id", convid);
		cv.put("number", e164number);
		try {
			sqlRet = m_db.insert("mms_conv_number", null, cv);
		} catch (Exception e) {
			Print.e(TAG, "addConvUser error:", e);
		}
		return sqlRet;
	}

	/**
	 * 获取会话中所有成员号码
	 * 
	 * @param convid
	 * @return
	 */
	public List<String> getUserNumsInConv(String convid) {
		// Stays null when there is no row or the query fails. The check at the end turns that into
		// an empty list, so this method never returns null.
		List<String> nums = null;

		/* @formatter:off */
		// 这里先用group_concat进行压缩，减小数量
		StringBuffer sql = new StringBuffer("SELECT group_concat(DISTINCT ")
									.append("number").append(")")
									// 使用distinct减小无效数据
									.append(" FROM ")
									.append("mms_conv_number")
									.append(" WHERE ")
									.append("conv_id").append("=?;");

		/* @formatter:on */
		String[] args = new String[] { convid };
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sql.toString(), args);
			// An aggregate query without GROUP BY yields exactly one row. When no numbers match,
			// group_concat gives SQL NULL, so parseNumbers receives null.
			if (cursor != null && cursor.moveToFirst()) {
				// DISTINCT drops repeated numbers before they are joined with group_concat's
				// default comma separator.
				nums = ConvMMSUtil.parseNumbers(cursor.getString(0));
			}
		} catch (Exception e) {
			Print.e(TAG, "getUserNumsInConv error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (nums == null) {
			nums = new ArrayList<String>();
		}
		return nums;
	}
	
	/**
	 * 提取会话中存在的成员号码
	 * @param convid
	 * @param e164Numbers   E164格式号码
	 * @return
	 */
	public List<String> getExistsNums(String convid, List<String> e164Numbers){
	
		// These guards return null, not an empty list. Callers of this method must handle null,
		// unlike callers of getUserNumsInConv.
		if (m_db == null || convid == null ||  e164Numbers == null || e164Numbers.size() == 0) {
			return null;
		}
		List<String> existNums = null;
		
		/* @formatter:off */
		//这里先用group_concat进行压缩，减小数量
		StringBuffer sql = new StringBuffer("SELECT group_concat(")
									.append("number").append(")")
									.append(" FROM ").append("mms_conv_number")
									.append(" WHERE ").append("conv_id").append("=?") 
									.append(" AND ").append("number").append(" IN(");
		
		/* @formatter:on */
		String[] args = new String[e164Numbers.size() + 1];
		// args[0] binds conv_id=?. The numbers fill args[1..n] in the same order as the "?,"
		// placeholders. For example, the numbers a and b give "IN(?,?)" with args {convid, a, b}.
		int idx = 0;
		args[idx++] = convid;
		for(String s : e164Numbers){
			sql.append("?,");
			args[idx++] = s;
		}
		// Drops the trailing comma left by the loop and closes the list. The guard above ensures
		// the list is non-empty, so there is always a comma to drop.
		sql.deleteCharAt(sql.length() - 1).append(");");
		String sqlString = sql.toString();
		Print.d(TAG, "getExistsNums sql="+sqlString);
		
		Cursor cursor = null;
		try{
			cursor = m_db.rawQuery(sqlString, args);
			if(cursor != null && cursor.moveToFirst()){
				// There is no DISTINCT here, so a number stored twice for this conversation
				// appears twice in the result.
				existNums = ConvMMSUtil.parseNumbers(cursor.getString(0));
			}
		}catch(Exception e){
			Print.e(TAG, "getExistsNums error", e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return existNums;
	}

	/**
	 * 同步会话成员
	 * 
	 * @return > 0  :成功, -1: 添加失败
	 */
	public long syncMembers(String convid, List<String> e164Numbers) {
		// Set to 1 only after both statements succeed. Any exception leaves it at -1.
		long sqlRet = -1;

		/* @formatter:off */
		//1. 删除所有会话中已有的成员
		String delSql = new StringBuffer("DELETE FROM ")
								.append("mms_conv_number").append(" WHERE ")
								.append("conv_id").append("=?;")
								.toString();
		String[] delArgs = {convid};

		//2. 批量添加成员
		StringBuffer addSql = null;
		// Both stay null for an empty list. A sync with no numbers then only deletes, which clears
		// the conversation's members.
		String args[] = null;
		/* @formatter:on */
		
		if(e164Numbers.size() > 0) {
			// Two bound values per number, the conversation id and the number.
			args	= new String[e164Numbers.size() * 2];
			// Builds one statement of the form INSERT ... SELECT ?,? UNION ALL SELECT ?,?, with
			// one SELECT per number. For [a, b] the args are {convid, a, convid, b}. A very long
			// list can exceed SQLite's limits on bound variables or compound SELECT terms; execSQL
			// then throws and the result stays -1.
			addSql = new StringBuffer("INSERT INTO ")
								.append("mms_conv_number").append("(")
								.append("conv_id").append(",")
								.append("number").append(")");

			int idx = 0;
			int loop = 0;
			for(String number : e164Numbers) {
				if(loop == 0) {
					addSql.append(" SELECT ");
				}else{
					addSql.append(" UNION ALL SELECT ");
				}

				addSql.append("?,?");
				args[idx++] = convid;
				args[idx++] = number;
				++loop;
			}
			addSql.append(";");

		}
		// The delete and the insert share one transaction. If the insert throws,
		// setTransactionSuccessful is skipped, endTransaction rolls back, and the old member list
		// remains.
		m_db.beginTransaction();
		try{ 
			try {
				// 1)删除所有成员
				m_db.execSQL(delSql, delArgs);
				
				//2）添加所有用户
				if(addSql != null) {
					m_db.execSQL(addSql.toString(), args);
				}
				// Must come after both statements, because it marks everything done so far in the
				// transaction for commit.
				m_db.setTransactionSuccessful();
				sqlRet = 1;
			}catch (Exception e) {
				Print.w(TAG, "syncMembers -- exception, info=" + e.getMessage());
			}
		}finally{
			// Runs on every path. It commits only if the transaction was marked successful;
			// otherwise it rolls back.
			m_db.endTransaction();
		}
		return sqlRet;
	}

	/**
	 * 批量添加成员到会话
	 * 
	 * @param e164Numbers
	 * @return
	 */
	public long addConvUsers(String convid, List<String> e164Numbers) {
		long sqlRet = -1;
		// A null or empty list returns -1 without touching the database.
		if (e164Numbers == null || e164Numbers.size() == 0) {
			return sqlRet;
		}
		/* @formatter:off */
		StringBuffer sb = new StringBuffer("INSERT INTO ").append("mms_conv_number").append("(")
				.append("conv_id").append(",")
				.append("number").append(")");
		/* @formatter:on */
		
		int idx = 0;
		int loop = 0;
		// Uses the same INSERT ... SELECT ... UNION ALL layout as syncMembers. As a single
		// statement, it inserts all rows or none.
		String[] args = new String[e164Numbers.size() * 2];
		
		for (String number : e164Numbers) {
			if(loop == 0) {
				sb.append(" SELECT ");
			}else{
				sb.append(" UNION ALL SELECT ");
			}
			sb.append("?,?");
			args[idx++] = convid;
			args[idx++] = number;
			++loop;
		}
		sb.append(";");
		String sql = sb.toString();
		Print.d(TAG, "addConvUsers: sql="+sql);
		
		try {
			m_db.execSQL(sql, args);
		    // execSQL returns nothing, so 1 only means the statement ran. It is not a count of
		    // inserted rows.
		    sqlRet = 1;
		}catch (Exception e) {
			Print.w(TAG, "addConvUsers execute sql error, info=" + e.getMessage());
		}
		return sqlRet;
	}

	/**
	 * 批量删除会话成员
	 * 
	 * @param e164Numbers
	 * @return
	 */
	public long delConvUsers(String convid, List<String> e164Numbers) {
		if (e164Numbers == null || e164Numbers.size() == 0) {
			return -1;
		}
		
		StringBuffer sb = new StringBuffer();
		// args[0] binds conv_id and the rest bind the IN list, one per "?," placeholder.
		String[] args = new String[e164Numbers.size() + 1];
		int idx = 0;
		args[idx++] = convid;
		for (String number : e164Numbers) {
			sb.append("?,");
			args[idx++] = number;
		}

		String tmpArgs = sb.toString();
		// Strips the trailing comma. The guard above ensures there is at least one placeholder.
		String numsArgs = tmpArgs.substring(0, tmpArgs.length() - 1);
		// Only table names, column names and placeholders are formatted into the SQL text. The
		// numbers themselves are bound through args.
		String sql = String.format("DELETE FROM %s WHERE %s=? AND %s IN(%s);", 
														"mms_conv_number",
														"conv_id", // 所在会话信息
														"number",  			// 删除成员信息
														numsArgs);
		Print.d(TAG, "delConvUsers: sql=" + sql);
		// -2 is returned when execSQL throws. This keeps it apart from the -1 returned for empty
		// input.
		long sqlRet = -2;
		try {
			m_db.execSQL(sql, args);
			sqlRet = 1;
		} catch (Exception e) {
			Print.e(TAG, "delConvUsers error", e);
		}
		return sqlRet;
	}
}
