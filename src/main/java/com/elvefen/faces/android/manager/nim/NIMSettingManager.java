/*
 * Gives access to key-based settings stored through the setting DAO, behind a lazily created
 * singleton. Lookups and deletes go straight to the DAO. A static list mirrors settings that were
 * added or that the last full query returned, and it is replaced wholesale by queryAllSetting.
 */
package com.elvefen.faces.android.manager.nim;

import com.elvefen.faces.android.db.nimdao.NIMSettingDao;
import com.elvefen.faces.android.entity.nim.Setting;

import java.util.LinkedList;
import java.util.List;

public class NIMSettingManager {

    private static final String TAG = NIMSettingManager.class.getSimpleName();

    private static NIMSettingManager instance;

    private NIMSettingDao settingDao;

    /**
     * Static, yet it is reset by the private constructor and reassigned by queryAllSetting, so it
     * holds only the settings from the last full query plus later additions.
     */
    private static LinkedList<Setting> cache;

    public static NIMSettingManager getInstance() {

        if (instance == null) {
            instance = new NIMSettingManager();
        }
        return instance;
    }

    private NIMSettingManager() {
        cache = new LinkedList<Setting>();
    }

    private NIMSettingDao getSettingDao() {
        if (settingDao == null) {
            settingDao = new NIMSettingDao();
        }
        return settingDao;
    }

    public boolean addSetting(Setting setting) {
        // The setting is added to the cache whether or not the insert succeeds; contains relies on
        // Setting.equals to skip duplicates.
        boolean result = getSettingDao().insertSetting(setting);
        if (!cache.contains(setting)) {
            cache.add(setting);
        }
        return result;
    }

    public List<Setting> queryAllSetting() {
        // Replaces the cache with a copy of the DAO result and returns that same list, so a
        // caller's changes to it also change the cache.
        cache = new LinkedList<Setting> (getSettingDao().getAllSettings());
        return cache;
    }

    public Setting querySetting(String key) {
        Setting setting = getSettingDao().getSetting(key);
        if (setting == null) {
            // A missing key yields a new empty Setting instead of null, so callers never receive
            // null here.
            return new Setting();
        } else {
            return setting;
        }
    }

    public boolean deleteSetting(String key) {

        boolean result = getSettingDao().deleteSettingByKey(key);

        if (result) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSettingExist(String key) {
        return getSettingDao().isSettingExist(key);
    }

    public boolean deleteAllFriendData() {
        return getSettingDao().deleteAllData();
    }


    public static void quickAddSetting(Setting setting) {
        // Called only for its side effect of creating the singleton, so instance is non-null on
        // the next line.
        NIMSettingManager.getInstance();
        instance.addSetting(setting);
    }


    public static Setting quickGetSetting(String key) {
        NIMSettingManager.getInstance();
        return instance.querySetting(key);
    }

}
