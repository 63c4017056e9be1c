/*
 * Builds plain-text diagnostic dumps of local app data through a lazily created singleton:
 * getTableContents asks TestGetTableContentsDao for every table name and joins each table's info
 * text, while getSPContents lists every entry of the "freepp_config" shared preferences as one
 * "key = value" line each.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarovex.freeppmobile.android.db.dao.TestGetTableContentsDao;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 属于与PP无关的东东管理器<br>
 *
 */
public class OthersManager {
    
    private static OthersManager mManager = null;

    private OthersManager() {}

    /**
     * 获取单例
     * @return {@link OthersManager}
     */
    public static OthersManager getInstance() {
        // The instance is created on the first call, and later calls return that same instance.
        if (mManager == null) {
            mManager = new OthersManager();
        }
        return mManager;
    }

    /**
     * 获取本应用所有数据库的表及其内容打包成字符串返回<br>
     * 每个表与表之间用<br>
     * ============================================<br>
     * 分割开来<br>
     * @return
     */
    public String getTableContents() {
        TestGetTableContentsDao dao = new TestGetTableContentsDao();
        String[] allTableNames = dao.getAllTables();
        StringBuffer sb = new StringBuffer();
        int length = allTableNames.length;
        // SQLite's and Android's own bookkeeping tables are skipped, so only the app's tables are
        // dumped.
        for (int i = 0; i < length; i++) {
            if ("sqlite_sequence".equals(allTableNames[i])) {// 排除掉存放自增加序列的表
                continue;
            }
            if ("android_metadata".equals(allTableNames[i])) {// 排除掉存放当前地域的表
                continue;
            }
            sb.append(dao.getTableInfo(allTableNames[i]));
            // The separator depends on array position, so for tables [a, b] the result is info(a),
            // the separator line, then info(b), with nothing after the last table.
            if (i != (length - 1)) {// 如果不是最后一个表的话,就拼上表与表之间的分割
                // 拼上表与表之间的分割
                sb.append("============================================\r\n");
            }
        }

        return sb.toString();
    }

    /**
     * 将共享参数中的内容通拼不一样的字符串返回<br>
     * @return
     */
    public String getSPContents() {
        SharedPreferences sp = Freepp.context.getSharedPreferences("freepp_config", Context.MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        HashMap<String, String> values = (HashMap<String, String>) sp.getAll();
        
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // Each entry becomes one CRLF-terminated line: a key "lang" holding "en" gives "lang =
            // en\r\n". Lines follow the map's iteration order.
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\r\n");
        }
        return sb.toString();
    }
}
