/*
 * Reads and writes conversation rows for a registered number, mainly in table mms_conv, and joins
 * in data from mms_conv_messages, mms_conv_number and mms_conv_draft_messages. The conversation
 * list is built in two passes. Rows are first read and turned into BaseConv objects, and their
 * last-message ids and type-1 ids are collected. Three grouped queries (last messages, member
 * numbers, unread counts) and a vcard lookup then fill in each object. Writes go through
 * convertToCV, which puts only fields that look set, so updates change only those columns. Every
 * method shares the one database handle taken in the constructor.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.entity.BaseConv;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Device;
import com.quarovex.freeppmobile.android.entity.DeviceType;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convs dictionary table
 */
public class ConvDao {
	
	private static final String TAG = ConvDao.class.getSimpleName();
	
	/**
	 * Taken once from the FreeppDb singleton. Only queryAllConvsInfo and delConv test it for null.
	 * The other methods call it inside their try blocks, so a null handle ends up as a caught
	 * exception and that method's failure value.
	 */
	private SQLiteDatabase m_db = null;
	
	public ConvDao() {
		m_db = FreeppDb.getInstance().getSqlDateBase();
		if(null == m_db) {
			Print.w(TAG, "ConvDao -- Init SQLiteDatabase in constructor is failed.");
		}
	}
	
	/*************************************************************************
	 * Start Query action methods 
	 ************************************************************************/
	
	/**
	 * 查询所有会话基本信息
	 */
	public List<BaseConv> queryAllConvsInfo(final String regNumber, final boolean isFilter) {
	    final long startTime = System.currentTimeMillis();
	    
	    final List<BaseConv> convs = new ArrayList<BaseConv>();
	    if(null == m_db) {
            return convs;
        }
	    
	    // query all BaseConv objs from mms_conv table
	    final String selectionClause = String.format("%s=? AND %s>0", 
	            "reg_number", "last_time");
	    final String[] selectionArgs = {regNumber};
	    final String orderby = String.format("%s DESC, %s DESC, %s DESC", 
	            "last_time", "last_msg_id", "_id");
	    
	    Cursor c = null;
	    // The first pass collects rows plus two side lists. Type-1 conversation ids feed the vcard
	    // lookup, and positive last-message ids feed a single IN query, so the second pass needs
	    // no per-row queries.
	    List<BaseConv> allConvs = new ArrayList<BaseConv>();
	    List<Long> lastMsgids = new ArrayList<Long>();
	    List<String> singleConvIds = new ArrayList<String>();
	    try {
	        c = m_db.query("mms_conv", null, selectionClause, 
	                selectionArgs, null, null, orderby);
	        if (c != null && c.moveToFirst()) {
	              do {
	                  BaseConv convObj = buildConv(c);
	                  if(convObj.convType == 1) {
	                      singleConvIds.add(convObj.convId);
	                  }
	                  if(convObj.lastMsgId > 0) {
	                      lastMsgids.add(convObj.lastMsgId);
	                  }
	                  allConvs.add(convObj);
	              } while (c.moveToNext());
	          }
	    } catch (Exception e) {
	        Print.w(TAG, "queryAllConvsInfo -- query from db error, info=" + e.getMessage());
	    } finally {
	        if (c != null) {
	            c.close();
	            c = null;
	        }
	    }
	    
	    // These three helpers each return an empty map on failure. Missing data then shows up as
	    // null lastMsg, unread -1 or an empty number list, and the list is still returned.
	    final HashMap<String, BaseMsg> lastMsgObjs = queryLastMsgObjs(lastMsgids);
	    final HashMap<String, String> convusers = queryConvUsers();
	    final HashMap<String, Integer> unreadcnts = queryUnreadCnts(regNumber);
	    
	    Map<String, VcardUiEntity> vcardEntitys = VcardManagerImpl.getInstances().getVcardUiEntity(singleConvIds);
	    
	    for(BaseConv obj : allConvs) {
	        if(isFilter) {
                if(obj.isService) {
                    continue;
                }
                // vcardEntitys.get is called up to three times. The device check runs only when
                // both the entity and its device are non-null.
                if(obj.convType == 1 
                        && vcardEntitys.get(obj.convId) != null 
                        && vcardEntitys.get(obj.convId).getDevice() != null) {
                    Device device = vcardEntitys.get(obj.convId).getDevice();
                    if(device.getDeviceType() == DeviceType.CAMTALK) {
                        continue;
                    }
                }
	        }
	        
	        if(obj.lastMsgId > 0) {
    	        // The last-message map is keyed by conv_id, not by message id. The id stored in
    	        // the row only decides whether a lookup happens.
    	        obj.lastMsg = lastMsgObjs.containsKey(obj.convId) ? 
    	                lastMsgObjs.get(obj.convId) : null;
    	    }
    	    // -1 means no incoming unread row was grouped for this conversation. It is not a count
    	    // of zero.
    	    obj.unReadMsgCnt = unreadcnts.containsKey(obj.convId) ? 
    	            unreadcnts.get(obj.convId) : -1;
    	    if(convusers.containsKey(obj.convId)) {
    	        // Example: rows "100" and "200" for one conv_id come back from group_concat as
    	        // "100,200", and parseNumbers turns that string into the list.
    	        obj.convUserNumbers = ConvMMSUtil.parseNumbers(convusers.get(obj.convId));
    	    } else {
    	        obj.convUserNumbers = new ArrayList<String>();
    	        // With no mms_conv_number rows, a type-1 conversation falls back to its own
    	        // conv_id as its only member number. Other types get an empty list.
    	        if(obj.convType == 1) {
    	            obj.convUserNumbers.add(obj.convId);
    	        }
    	    }
    	    
    	    convs.add(obj);
	    }
	    lastMsgObjs.clear();
	    convusers.clear();
	    unreadcnts.clear();
	    allConvs.clear();
	    
	    Print.d(TAG, String.format("queryAllConvsInfo size=%d, execute time=%d", 
	            convs.size(), System.currentTimeMillis() - startTime));
	    
	    return convs;
	}
	
	/**
	 * Loads the messages named in msgids in one query and keys them by their conv_id. If two ids
	 * belong to the same conversation, the row read last wins. Returns an empty map for null or
	 * empty input, or on failure.
	 */
	private HashMap<String, BaseMsg> queryLastMsgObjs(final List<Long> msgids) {
	    final long startTime = System.currentTimeMillis();
	    
	    final int INDEX_ID = 0;
        final int INDEX_CONV_ID = 1;
        final int INDEX_MSG_SERAIL = 2;
        final int INDEX_MIME = 3;
        final int INDEX_DIRECTION = 4;
        final int INDEX_STATUS = 5;
        final int INDEX_CONTENT = 6;
        
        final HashMap<String, BaseMsg> lastMsgObjs = new HashMap<String, BaseMsg>();
        // This early return also keeps the builder from ever producing an empty "IN()" list.
        if(null == msgids || msgids.size() == 0) {
            return lastMsgObjs;
        }
        
        final StringBuffer sb = new StringBuffer();
        sb.append("SELECT ").append("_id").append(",").append("conv_id")
            .append(",").append("msg_serial_num").append(",").append("mime")
            .append(",").append("direction").append(",").append("status")
            .append(",").append("content")
            .append(" FROM ").append("mms_conv_messages")
            .append(" WHERE ").append("_id").append(" IN(");
	    for(long id : msgids) {
	        sb.append(id).append(",");
	    }
	    // Drops the trailing comma. Example: ids [12, 40] give "... WHERE _id IN(12,40);". The
	    // values are longs, so the list holds only digits and commas.
	    sb.deleteCharAt(sb.length() - 1);
	    sb.append(");");
	    
	    Print.d(TAG, "queryLastMsgObjs sql=" + sb.toString());
	    
	    Cursor c = null;
	    try {
	        c = m_db.rawQuery(sb.toString(), null);
	        if (c != null && c.moveToFirst()) {
	              do {
	                  final BaseMsg obj = new BaseMsg(); 
	                  obj.id = c.getLong(INDEX_ID);
	                  obj.convId = c.getString(INDEX_CONV_ID);
	                  obj.msgSerialNum = c.getString(INDEX_MSG_SERAIL);
	                  obj.mime = c.getString(INDEX_MIME);
	                  obj.direction = c.getInt(INDEX_DIRECTION);
	                  obj.status = c.getInt(INDEX_STATUS);
	                  obj.content = c.getString(INDEX_CONTENT);
	                  // Columns are read by position, so the INDEX_ constants must follow the
	                  // order of the SELECT list above.
	                  lastMsgObjs.put(obj.convId, obj);
	              } while (c.moveToNext());
	        }
	    } catch (Exception e) {
	        Print.w(TAG, "queryLastMsgObjs --  db execute failed. info=" + e.getMessage());
	    } finally {
	        if (c != null) {
	            c.close();
	            c = null;
	        }
	    }
	    Print.d(TAG, String.format("queryLastMsgObjs size=%d, execute time=%d", lastMsgObjs.size(), System.currentTimeMillis() - startTime));
	    return lastMsgObjs;
	}
	
	/**
	 * Maps each conv_id in mms_conv_number to a comma-joined string of its numbers, one row per
	 * conversation through GROUP BY. It covers every registered number and returns an empty map on
	 * failure.
	 */
	private HashMap<String, String> queryConvUsers() {
	    final long startTime = System.currentTimeMillis();
	    
	    final HashMap<String, String> users = new HashMap<String, String>();
	    
	    final StringBuffer sb = new StringBuffer();
	    sb.append("SELECT ").append("conv_id")
	        .append(", group_concat(")
	        .append("number").append(")")
	        .append(" FROM ").append("mms_conv_number")
	        .append(" GROUP BY ").append("conv_id").append(";");
	    
	    Print.d(TAG, "queryConvUsers sql=" + sb.toString());
	    
	    Cursor c = null;
	    try {
	        c = m_db.rawQuery(sb.toString(), null);
	        if (c != null && c.moveToFirst()) {
	              do {
	                  users.put(c.getString(0), c.getString(1));
	              } while (c.moveToNext());
	        }
	    } catch (Exception e) {
	        Print.w(TAG, "queryConvUsers --  db execute failed. info=" + e.getMessage());
	    } finally {
	        if (c != null) {
	            c.close();
	            c = null;
	        }
	    }
	    Print.d(TAG, String.format("queryConvUsers size=%d, execute time=%d", users.size(), System.currentTimeMillis() - startTime));
	    return users;
	}
	
	/**
	 * Counts, per conv_id, distinct message ids with direction 2 whose excol_1 is '0' or NULL.
	 * Conversations with no such message get no entry. The regNumber argument is not part of the
	 * SQL.
	 */
	private HashMap<String, Integer> queryUnreadCnts(final String regNumber) {
	    final long startTime = System.currentTimeMillis();
	    
	    final HashMap<String, Integer> unreadcnts = new HashMap<String, Integer>();
	    
	    final StringBuffer sb = new StringBuffer();
	    sb.append("SELECT ").append("conv_id")
	        .append(", count(DISTINCT(").append("_id").append("))")
	        .append(" FROM ").append("mms_conv_messages").append(" WHERE ")
	        .append("direction").append("=").append(2)
	        .append(" AND (").append("excol_1"
	                ).append("='0' OR ").append("excol_1").append(" IS NULL)")
	        .append(" GROUP BY ").append("conv_id").append(";");
	    
	    Print.d(TAG, "queryUnreadCnts sql=" + sb.toString());
	    
	    Cursor c = null;
	    try {
	        c = m_db.rawQuery(sb.toString(), null);
	        if (c != null && c.moveToFirst()) {
	              do {
	                  unreadcnts.put(c.getString(0), c.getInt(1));
	              } while (c.moveToNext());
	          }
	    } catch (Exception e) {
            Print.w(TAG, "queryUnreadCnts --  db execute failed. info=" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
	    
	    Print.d(TAG, String.format("queryUnreadCnts size=%d, execute time=%d", unreadcnts.size(), System.currentTimeMillis() - startTime));
	    return unreadcnts;
	}
	
	/**
	 * 查询所有会话
	 */
	public HashMap<String, BaseConv> queryAllConvs(String regNumbers) {
		
	    final String selectionClause = String.format("%s=?", "reg_number");
        final String[] selectionArgs = {regNumbers};
	    
	    Cursor c = null;
	    HashMap<String, BaseConv> results = null;
	    try {
	        
	        c = m_db.query("mms_conv", null, selectionClause, 
	                selectionArgs, null, null, null);
	        
	        if (c != null && c.moveToFirst()) {
	              // The map is sized from the cursor count, because every row is put in unless
	              // buildConv returns null.
	              results = new HashMap<String, BaseConv>(c.getCount());
	              do {
	                  BaseConv convObj = buildConv(c);
	                  if(null != convObj) {
	                      results.put(convObj.convId, convObj);
	                  }
	              } while (c.moveToNext());
	          }
	    } catch (Exception e) {
	        Print.w(TAG, "queryAllAllConvs -- query from db error, info=" + e.getMessage());
	    } finally {
	        if (c != null) {
	            c.close();
	            c = null;
	        }
	    }
	    
		if(null == results) {
		    results = new HashMap<String, BaseConv>();
		}
		
		return results;
	}
	
	/**
	 * 查询指定会话下信息
	 * @param convid 会话号码或会话id
	 */
	public BaseConv querySingleConv(String convid, String regNumber) {
	    BaseConv obj = null;
	    
	    // Query DB
	    final String selectionClause = String.format("%s=? AND %s=?", 
	            "conv_id", "reg_number");
        final String[] selectionArgs = {convid, regNumber};
	    
	    Cursor c = null;
	    try {
	        
	        c = m_db.query("mms_conv", null, selectionClause, 
	                selectionArgs, null, null, null);
	        
	        if (c != null && c.moveToFirst()) {
	              obj = buildConv(c);
	          }
	    } catch (Exception e) {
	        Print.w(TAG, "querySingleConv -- Query conversation info from DB is failed. info=" + e.getMessage());
	    } finally {
	        if (c != null) {
	            c.close();
	            c = null;
	        }
	    }
	    
		return obj;
	}
	
	/**
	 * 判断表中是否存在该会话号码
	 * @param convid 会话号码
	 */
	public boolean isExistConv(String convid, String regNumber) {
		
	    // Stays false if the query throws, so a read failure looks the same as a missing
	    // conversation.
	    boolean result = false;
		
	    // Query DB
        final String selectionClause = String.format("%s=? AND %s=?", 
                "conv_id", "reg_number");
        final String[] selectionArgs = {convid, regNumber};
        
        Cursor c = null;
        try {
            
            c = m_db.query("mms_conv", null, selectionClause, 
                    selectionArgs, null, null, null);
            
            if (c != null && c.getCount() > 0) {
                  result = true;
              }
        } catch (Exception e) {
            Print.w(TAG, "isExistConv -- Query from DB is failed. info=" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
		  
		return result;
	}
	
	/**
	 * 获取所有未读数
	 * @param regNumber 登录号码
	 */
	public int getUnReadCount(String regNumber)
	{
	    // Counts distinct message ids with direction 2 whose excol_1 is '0' or NULL across the
	    // whole messages table. Returns 0 when there are none or the query fails.
	    int result = 0;
	    
	    StringBuffer sb = new StringBuffer();
        sb.append("SELECT ")
              .append(" count(DISTINCT(").append("_id").append("))")
              .append(" FROM ").append("mms_conv_messages")
              .append(" WHERE ").append("direction").append("=").append(2)
              .append(" AND (").append("excol_1").append("='0'")
              .append(" OR ").append("excol_1").append(" IS NULL").append(");");
        final String sql = sb.toString();
        Print.d(TAG, "getUnReadCount -- sql: " + sql);
        
        Cursor c = null;
        try {
            
            c = m_db.rawQuery(sql, null);
            
            if (c != null && c.moveToFirst()) {
                result = c.getInt(0);
              }
        } catch (Exception e) {
            Print.w(TAG, "getUnReadCount -- Get unreadcount from db is error. info=" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
		return result;
	}
	
	/**
	 * 获取会话对应的服务器地址
	 * @param convid 会话id/号码
	 */
	public String getServerIpInConv(String convid) {
	    // Matches on conv_id alone and returns the server column of the first row. Returns null
	    // when nothing matches or on error.
	    String result = null;
	    
	    final String selectionClause = String.format("%s=?", "conv_id");
        final String[] selectionArgs = {convid};
        final String[] column = {"server"};
        
        Cursor c = null;
        try {
            
            c = m_db.query("mms_conv", column, selectionClause, 
                    selectionArgs, null, null, null);
            if (c != null && c.moveToFirst()) {
                result = c.getString(0);
            }
        } catch (Exception e) {
            Print.w(TAG, "getServerIpInConv -- Query serverip from DB is failed. info=" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
	    return result;
	}
	
	/*************************************************************************
	 * End Query action methods 
	 ************************************************************************/
	
	/**
	 * 添加会话信息
	 * @param obj BaseConv
	 * @return long 新行的id  -2:失败
	 */
	public long addConv(BaseConv obj) {
	    
	    // convertToCV is called outside the try, so a null obj throws out of this method instead
	    // of returning -2.
	    final ContentValues cv = convertToCV(obj);
	    
	    // -2 marks a thrown exception. SQLiteDatabase.insert itself returns -1 for a failed
	    // insert, so callers can see either value.
	    long change = -2;
	    try {
            change = m_db.insert("mms_conv", null, cv);
        } catch(Exception e) {
            Print.w(TAG, "addConv -- Insert conv to db is failed. info=" + e.getMessage());
        }
        
        return change;
	}
	
	/**
	 * 更新会话信息
	 * @param obj BaseConv
	 * @return long 更新的行数  -2:失败  
	 */
	public long updateConv(BaseConv obj) {
	    // The row is found by the object's convId and regNumber. Because convertToCV skips empty
	    // fields, only the columns set on obj are rewritten.
	    final String whereClause = String.format("%s=? AND %s=?", "conv_id", "reg_number");
        final String[] whereArgs = {obj.convId, obj.regNumber};
        
        final ContentValues cv = convertToCV(obj);
    
        int change = -2;
        try {
            change = m_db.update("mms_conv", cv, whereClause, whereArgs);
        } catch(Exception e) {
            Print.w(TAG, "updateConv -- Update conv in db is failed. info=" + e.getMessage());
        }
        
        return change;
	}
	
	public long updateConvBgImg(String convid, String regNumber, String imgpath) {
	    final String whereClause = String.format("%s=? AND %s=?", "conv_id", "reg_number");
        final String[] whereArgs = {convid, regNumber};
        
        final ContentValues cv = new ContentValues();
        // A null or empty path is stored as "" rather than NULL, which clears any earlier value.
        cv.put("excol_1", TextUtils.isEmpty(imgpath) ? "" : imgpath);
    
        int change = -2;
        try {
            change = m_db.update("mms_conv", cv, whereClause, whereArgs);
        } catch(Exception e) {
            Print.w(TAG, "updateConvBgImg -- Update conv bg image in db is failed. info=" + e.getMessage());
        }
        
        return change;
	}
	
	/**
     * 更新会话最后一条消息信息
     * @param convid
     * @param regNumber
     * @param msgid
     * @param msgTime
     */
    public long updateConvLastMsgInfo(String convid, String regNumber,
            long msgid, long msgTime) {
        // This builds a fresh BaseConv and passes it to updateConv, which writes only fields that
        // pass convertToCV's checks. A msgid or msgTime of 0 or less therefore leaves that column
        // unchanged.
        BaseConv convObj = new BaseConv();
        convObj.convId = convid;
        convObj.lastMsgId = msgid;
        convObj.lastMsgTime = msgTime;
        convObj.regNumber = regNumber;
        return updateConv(convObj);
    }
    
    /**
     * 根据会话的消息重置会话表中会话的最后一条消息和时间
     * @param convid
     * @param regNumber
     */
    public long updateConvLastMsgInfo(String convid, String regNumber) { 
        
    	final StringBuffer sb = new StringBuffer();
    	// Recomputes the two columns from stored messages. last_msg_id becomes the highest _id
    	// with type up to 9, or 0 if there is none. last_time becomes the create_time of the
    	// highest _id of any type, or keeps its old value when the conversation has no messages.
    	sb.append("UPDATE ").append("mms_conv")
    		.append(" SET ").append("last_msg_id").append("=IFNULL((SELECT ")
    		.append("_id").append(" FROM ").append("mms_conv_messages")
    		.append(" WHERE ").append("conv_id").append("=? AND ")
    		.append("type").append("<=").append(9)
    		.append(" ORDER BY ").append("_id")
    		.append(" DESC LIMIT 0,1), 0), ")
    		.append("last_time").append("=IFNULL((SELECT ")
    		.append("create_time").append(" FROM ")
    		.append("mms_conv_messages").append(" WHERE ")
    		.append("conv_id").append("=?")
		    .append(" ORDER BY ").append("_id")
		    .append(" DESC LIMIT 0,1), ").append("last_time").append(") ")
		    .append(" WHERE ").append("conv_id").append("=?")
		    .append(" AND ").append("reg_number").append("=?;");
    	
    	long result = -1;
    	final String sql = sb.toString();
    	  Print.d(TAG, "updateConvLastMsgInfo -- sql=" + sql);
    	// Four placeholders in order: the two subqueries' conv_id, then the outer conv_id and
    	// reg_number.
    	final String[] args = {convid,convid,convid, regNumber};
        try {
            m_db.execSQL(sql, args);
            // execSQL returns nothing, so 1 means only that no exception was thrown, not that a
            // row changed. -1 means it failed.
            result = 1;
        } catch (Exception e) {
            Print.w(TAG, "updateConvLastMsgInfo -- Update last msg info in db is failed. info=" + e.getMessage());
        } 
        return result;
    }
	
	/**
	 * 更新所有会话的最后一条消息
	 */
	public long updateAllConvsLastMsgInfo(String regNumber) {
	    
	    final StringBuffer sb = new StringBuffer();
        // Same recomputation as the per-conversation version, but the subqueries are tied to each
        // outer row through mms_conv.conv_id, so one statement updates every conversation of
        // regNumber.
        sb.append("UPDATE ").append("mms_conv")
            .append(" SET ").append("last_msg_id").append("=IFNULL((SELECT ")
            .append("_id").append(" FROM ").append("mms_conv_messages")
            .append(" WHERE ").append("conv_id").append("=")
            .append("mms_conv").append(".").append("conv_id")
            .append(" AND ").append("type").append("<=")
            .append(9)
            .append(" ORDER BY ").append("_id")
            .append(" DESC LIMIT 0,1), 0), ")
            .append("last_time").append("=IFNULL((SELECT ")
            .append("create_time").append(" FROM ")
            .append("mms_conv_messages").append(" WHERE ")
            .append("conv_id").append("=")
            .append("mms_conv").append(".").append("conv_id")
            .append(" ORDER BY ").append("_id")
            .append(" DESC LIMIT 0,1), ").append("last_time").append(") ")
            .append(" WHERE ").append("reg_number").append("=?;");
        final String sql = sb.toString();
        FileLog.log("BatchMsgs", "ConvDao: updateAllConvsLastMsgInfo -- sql=" + sql);
        
        long result = -1;
        final String[] args = {regNumber};
        try {
         
            m_db.execSQL(sql, args);
            result = 1;
        } catch (Exception e) {
            FileLog.log("BatchMsgs", "ConvDao: updateAllConvsLastMsgInfo -- execute sql error. info=" + e.getMessage());
        } 
        
        return result;
	}
	
	/**
	 * Sets only last_time through updateConv. A lastMsgTime of 0 or less is skipped by
	 * convertToCV.
	 */
	public long updateConvLastTime(String convid, String regNumber, long lastMsgTime) {
		BaseConv convObj = new BaseConv();
        convObj.convId = convid;
        convObj.lastMsgTime = lastMsgTime;
        convObj.regNumber = regNumber;
        return updateConv(convObj);
	}
	
    /*************************************************************************
	 * Start Delete action methods 
	 ************************************************************************/
    
	/**
	 * 删除指定会话
	 * @param convid 会话号码或ID 如果convId 为 -1 则删除所有会话
	 * @return 1:成功  -2:失败
	 */
	public long delConv(String convid) {
	    
	    long change = 1;
	    if(null == m_db) {
	        return -2;
	    }
	    // All deletes run in one transaction, so a failure in any table rolls back every delete
	    // and the method returns -2.
	    m_db.beginTransaction();
	    try {
		    // A null convid throws here, inside the try, so it ends as -2 with the transaction
		    // ended in finally.
		    if (!convid.equals("-1")) {
		    	
		        String whereClause = String.format("%s=?", "conv_id");
		        String[] whereArgs = {convid};
		    	// Dependent tables are cleared before the mms_conv row. The deletes match on
		    	// conv_id only, for every registered number.
		    	m_db.delete("mms_conv_draft_messages", whereClause, whereArgs);
		    	
		    	whereClause = String.format("%s=?", "conv_id");
		    	whereArgs = new String[] {convid};
		    	m_db.delete("mms_conv_number", whereClause, whereArgs);
		    	
		    	whereClause = String.format("%s=?", "conv_id");
		    	whereArgs = new String[] {convid};
		    	m_db.delete("mms_conv_messages", whereClause, whereArgs);
		    	
		        whereClause = String.format("%s=?", "conv_id");
		        whereArgs = new String[] {convid};
		        m_db.delete("mms_conv", whereClause, whereArgs);
		    	
		    } else {
		    	// The "-1" case empties all four tables completely, with no conv_id or reg_number
		    	// condition.
		    	m_db.delete("mms_conv_draft_messages", null, null);
		    	m_db.delete("mms_conv_number", null, null);
		    	m_db.delete("mms_conv_messages", null, null);
		        m_db.delete("mms_conv", null, null);
		    }
		    m_db.setTransactionSuccessful();
	    } catch(Exception e) {
	        Print.w(TAG, "delConv -- delete conv is failed. info=" + e.getMessage());
	        change = -2;
	    } finally {
            m_db.endTransaction();
        }
	    
		return change;
	}
	/*************************************************************************
	 * End Delete action methods 
	 ************************************************************************/
	
	/**
	 * 查询所有群会话的id及对应的服务器地址
	 */
	public HashMap<String, String> queryAllConvsInfoMap() {
		// Maps conv_id to server for every mms_conv row with conv_type 2, across all registered
		// numbers.
		HashMap<String, String> convsObjs = new HashMap<String, String>();
		StringBuffer sb = new StringBuffer();
		Cursor c = null;
		sb.append("SELECT ").append("conv_id").append(",").append("server").append(" FROM ")
			.append("mms_conv").append(" WHERE ").append("conv_type")
			.append("=2");
		try {
			c = m_db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					String convID = c.getString(c.getColumnIndex("conv_id"));
					String server = c.getString(c.getColumnIndex("server"));
					convsObjs.put(convID, server);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// On an exception this returns whatever was read before the failure; finally still
			// closes the cursor.
			return convsObjs;
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return convsObjs;
	}
	
	
	/**
	 * Puts a column only when its field looks set: a non-empty string, an int type not equal to
	 * -1, or a positive number. Unset fields are left out, so an update keeps the stored value,
	 * and an insert falls back to the table defaults.
	 */
	private ContentValues convertToCV(BaseConv obj) {
	    final ContentValues cv = new ContentValues();
	    if(!TextUtils.isEmpty(obj.convId)) {
	        cv.put("conv_id", obj.convId);
	    }
	    if(!TextUtils.isEmpty(obj.convName)) {
	        cv.put("conv_name", obj.convName);
	    }
	    if(obj.convType != -1) {
	        cv.put("conv_type", obj.convType);
	    }
	    if(!TextUtils.isEmpty(obj.createrNumber)) {
	        cv.put("creater_number", obj.createrNumber);
	    }
	    if(obj.createTime > 0) {
	        cv.put("create_time", obj.createTime);
	    }
	    if(!TextUtils.isEmpty(obj.regNumber)) {
	        cv.put("reg_number", obj.regNumber);
	    }
	    if(!TextUtils.isEmpty(obj.regFreePPID)) {
	        cv.put("reg_freeppid", obj.regFreePPID);
	    }
	    if(obj.isRemind != -1) {
	        cv.put("is_remind", obj.isRemind);
	    }
	    if(obj.lastMsgId > 0) {
	        cv.put("last_msg_id", obj.lastMsgId);
	    }
	    if(obj.lastMsgTime > 0) {
	        cv.put("last_time", obj.lastMsgTime);
	    }
	    if(!TextUtils.isEmpty(obj.server)) {
	        cv.put("server", obj.server);
	    }
	    if(obj.maxUsersCnt > 0) {
	        cv.put("max_users_cnt", obj.maxUsersCnt);
	    }
	    if(obj.lastQuitTime > 0) {
	        cv.put("last_quit_time", obj.lastQuitTime);
	    }
	    
	    return cv;
	}
	
	/**
	 * Reads by fixed column position, so it depends on the full mms_conv column order and needs a
	 * query that selects all columns (null projection). It does not work with a narrower
	 * projection.
	 */
	private BaseConv buildConv(Cursor c) {
	    Cursor _c = c;
        final BaseConv obj = new BaseConv();
        
        // column positions in the mms_conv table
        obj.id = _c.getLong(0);
        obj.convId = _c.getString(1);
        obj.convName = _c.getString(4);
        obj.createrNumber = _c.getString(9);
        obj.createTime = _c.getLong(10);
        obj.convType = _c.getInt(5);
        obj.isRemind = _c.getInt(6);
        obj.regNumber = _c.getString(2);
        obj.regFreePPID = _c.getString(3);
        obj.maxUsersCnt = _c.getInt(12);
        // last_quit_time is read as an int even though the field is written from a long check
        // elsewhere.
        obj.lastQuitTime = _c.getInt(13);
        obj.server = _c.getString(11);
        obj.lastMsgTime = _c.getLong(8);
        obj.lastMsgId = _c.getLong(7);
        obj.convBgImg = _c.getString(14);
        
        // isService is set only for type 1. Other types keep whatever value the BaseConv
        // constructor gives it.
        if(obj.convType == 1) {
            if(ConvMMSUtil.isServiceNum(obj.convId)) {
                obj.isService = true;
            } else {
                obj.isService = false;
            }
        }
        
        return obj;
	}
}
