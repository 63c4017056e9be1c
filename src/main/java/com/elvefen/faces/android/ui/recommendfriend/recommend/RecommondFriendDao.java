/*
 * Static shortcuts that run insert-or-replace, delete, update and load-all on the
 * Recommondfriendbean table. They go through the shared greenDAO session from
 * FreeppApplication.getDaoInstant().
 */
package com.elvefen.faces.android.ui.recommendfriend.recommend;

import com.elvefen.faces.android.system.FreeppApplication;

import java.util.List;

public class RecommondFriendDao {

        //插入或替换一条数据
        public static void insertShop(Recommondfriendbean recommondfriendbean) {

          // An entity whose id matches a stored row replaces that row. A null id makes a new row
          // with a new id.
          FreeppApplication.getDaoInstant().getRecommondfriendbeanDao().insertOrReplace(recommondfriendbean);
        }

        //删除一条数据
        public static void deleteShop(long id) {
            FreeppApplication.getDaoInstant().getRecommondfriendbeanDao().deleteByKey(id);
        }
        //删除所有数据
        public static void deleteAll() {
            FreeppApplication.getDaoInstant().getRecommondfriendbeanDao().deleteAll();
        }
        //更新一条数据
        public static void updateShop(Recommondfriendbean recommondfriendbean) {

            FreeppApplication.getDaoInstant().getRecommondfriendbeanDao().update(recommondfriendbean);
        }
        //查询所有数据
        public static List<Recommondfriendbean> queryAll() {

            // Returns every stored row.
            return FreeppApplication.getDaoInstant().getRecommondfriendbeanDao().loadAll();
        }

}
