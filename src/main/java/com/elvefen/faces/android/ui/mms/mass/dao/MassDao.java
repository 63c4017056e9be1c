/*
 * Static helpers that run save, delete, update and load-all operations on MassDaobean rows through
 * the MassDaobeanDao of the application's shared DaoSession.
 */
package com.elvefen.faces.android.ui.mms.mass.dao;

import com.elvefen.faces.android.system.FreeppApplication;

import java.util.List;

public class MassDao {

    /**
     * insertOrReplace overwrites an existing row with the same id; with a null id it adds a new
     * row.
     */
    public static void insertShop(MassDaobean shopdao ){
        FreeppApplication.getDaoInstant().getMassDaobeanDao().insertOrReplace(shopdao);
    }

    public static void deleteShop(long id){
        FreeppApplication.getDaoInstant().getMassDaobeanDao().deleteByKey(id);
    }

    public static void deleteAll(){
        FreeppApplication.getDaoInstant().getMassDaobeanDao().deleteAll();
    }

    public static void updateShop(MassDaobean shopdao){
        FreeppApplication.getDaoInstant().getMassDaobeanDao().update(shopdao);
    }

    public static List<MassDaobean> queryAll(){

        return FreeppApplication.getDaoInstant().getMassDaobeanDao().loadAll();
}

}
