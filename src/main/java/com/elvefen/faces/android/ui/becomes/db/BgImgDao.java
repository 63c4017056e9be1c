package com.elvefen.faces.android.ui.becomes.db;

import com.elvefen.faces.android.system.FreeppApplication;

import java.util.List;

/** The chat backgrounds table, as MassDao does it for the mass messages. */
public class BgImgDao {

    /** insertOrReplace overwrites an existing row that has the same id. */
    public static void insertShop(BgImageBean bean) {
        FreeppApplication.getDaoInstant().getBgImageBeanDao().insertOrReplace(bean);
    }

    public static void deleteShop(long id) {
        FreeppApplication.getDaoInstant().getBgImageBeanDao().deleteByKey(id);
    }

    public static List<BgImageBean> queryAll() {
        return FreeppApplication.getDaoInstant().getBgImageBeanDao().loadAll();
    }
}
