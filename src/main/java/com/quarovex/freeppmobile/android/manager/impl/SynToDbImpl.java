/*
 * Keeps the local contact table in step with the system address book. onContactChange reads system
 * contacts and their data, compares them with the local map, writes the differences, records that
 * the initial import ran, queues added and updated contacts in ContactModifyCache, and notifies
 * ContactManagerImpl when anything changed. The constructor sets this object as the
 * SysContactDao's callback. registerObserver and unRegisterObserver switch that DAO's observer on
 * and off. One eager instance built from Freepp.context is shared through getInstance.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Context;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.dao.LocalContactDao;
import com.quarovex.freeppmobile.android.db.dao.SysContactDao;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SynToDbImpl implements ContactManager.SynToDb {

    private static final String TAG = SynToDbImpl.class.getSimpleName();

    /**
     * Built when the class loads, so Freepp.context must already be set the first time the class
     * is touched.
     */
    private static SynToDbImpl SELF = new SynToDbImpl(Freepp.context);

    private LocalContactDao m_contactDao;
    private SysContactDao m_sysContactDao;

    public static ContactManager.SynToDb getInstance() {
        return SELF;
    }

    public SynToDbImpl(Context context) {
        m_contactDao = new LocalContactDao(context);
        m_sysContactDao = new SysContactDao(context);
        m_sysContactDao.setCallBack(this);
    }

    @Override
    public void requestSyn() {
        // A manual request runs the same full compare-and-write pass as an observed change.
        onContactChange();
    }

    /**
     * Stops a second registration: registerObserver returns false while this is set, and
     * unRegisterObserver unregisters and clears it without checking.
     */
    boolean isRegister = false;

    @Override
    public boolean registerObserver() {
        if (isRegister == false) {
            isRegister = true;
            m_sysContactDao.reg();
            return true;
        }
        return false;
    }

    @Override
    public void unRegisterObserver() {
        m_sysContactDao.unreg();
        isRegister = false;
    }

    @Override
    public void onSynDbSuccess() {
        Print.i(TAG, "== onSynDbSuccess == ");

        // 仅仅是把初始化通讯录已执行过的状态记下来.
        Freepp.getConfig().put("key.is.init.local.contact.cb", true);
    }

    private void notifyLocalContactChanged() {
        ContactManagerImpl.getInstanceInternalUse().onLocalDbChanged();
    }

    @Override
    public void onSynDbComplete() {
        Print.i(TAG, "== onSynDbComplete == ");

        // 仅仅是把初始化通讯录已执行过的状态记下来.
        Freepp.getConfig().put("key.is.init.local.contact.cb", true);

        Account account = AccountManager.getInstance().getCurrentAccount();

        // The server upload starts only when an account with a country code exists; passing true
        // marks it as automatic, which requestSynContact ignores once a full sync has been
        // recorded.
        if (account != null && !TextUtils.isEmpty(account.countryCode)) {
            ContactManager.SynToServer syn = SynToServerImpl.getInstance();
            syn.requestSynContact(true);
        }
    }

    @Override
    public void onContactChange() {
        Map<Long, Contact> sysContactMap = m_sysContactDao.queryContact();

        // The result of the data query replaces the map, so every later step works on what
        // queryContactData returns.
        sysContactMap = m_sysContactDao.queryContactData(sysContactMap);

        Map<Long, Contact> localContactMap = m_contactDao.queryContactMap();

        // compareContact mutates both maps, removing matched keys from localContactMap, so that
        // map must not be reused after this call.
        Map<Long, Contact> changedMap = compareContact(sysContactMap, localContactMap);

        // Taken before the split below and counting DEL entries, so deletions alone still trigger
        // the notification at the end.
        int changeContactSize = changedMap.size();

        // The whole changed map, deletions included, is written before the init flag is set and
        // before anything is queued.
        m_contactDao.updateLocalDbContact(changedMap);

        onSynDbSuccess();

        List<Contact> updateList = new ArrayList<Contact>();
        List<Contact> addList = new ArrayList<Contact>();

        // DEL entries reach the database above but are not queued, since only ADD and UPD are
        // collected here.
        for (Contact contact : changedMap.values()) {
            if (contact.getType() == SynType.ADD) {
                addList.add(contact);
            } else if (contact.getType() == SynType.UPD) {
                updateList.add(contact);
            }
        }

        if (addList.size() > 0) {
            ContactModifyCache.getInstance().cacheModifyContactData(SynType.ADD, addList);
        }

        if (updateList.size() > 0) {
            ContactModifyCache.getInstance().cacheModifyContactData(SynType.UPD, updateList);
        }

        if (changeContactSize > 0) {
            notifyLocalContactChanged();
        }
    }

    /**
     * Mutates both arguments: entries in newMap get a sync type, and keys matched in oldMap are
     * removed from it. Rows left in oldMap exist only locally and are added to the result marked
     * as deleted.
     */
    private Map<Long, Contact> compareContact(Map<Long, Contact> newMap, Map<Long, Contact> oldMap) {
        HashMap<Long, Contact> retMap = new HashMap<Long, Contact>();
        Set<Entry<Long, Contact>> sets = newMap.entrySet();
        Iterator<Entry<Long, Contact>> iter = sets.iterator();
        while (iter.hasNext()) {
            Entry<Long, Contact> entry = iter.next();
            long key = entry.getKey();
            Contact newContact = entry.getValue();
            Contact oldContact = oldMap.get(key);
            // A system id with no local row is new: system ids {1,2} against local ids {2,3} mark
            // 1 as ADD.
            if (oldContact == null) {
                newContact.setType(SynType.ADD);
                retMap.put(key, newContact);
            } else {
                // A matched system contact whose version is 0 is reported as DEL without further
                // comparison.
                if (newContact.getVersion() == 0) {
                    newContact.setType(SynType.DEL);
                    retMap.put(key, newContact);
                } else {
                    // Only a version or starred change counts as an update; the hash check inside
                    // only decides whether the data rows are flagged as changed too.
                    if (newContact.getVersion() != oldContact.getVersion()
                            || newContact.isStarred() != oldContact.isStarred()) {
                        if (newContact.getContactHash() != oldContact.getContactHash()) {
                            newContact.setUpdateData(true);
                        }
                        newContact.setType(SynType.UPD);
                        retMap.put(key, newContact);
                    }
                }
                // Removing matched keys leaves oldMap holding only local-only ids; in the example
                // above, 3 remains.
                oldMap.remove(key);
            }
        }
        // Leftover local contacts are marked DEL and merged, so the example yields 1 as ADD, 3 as
        // DEL, and 2 only if its version or starred flag differed or its version was 0.
        if (oldMap.size() > 0) {
            for (Contact contact : oldMap.values()) {
                contact.setType(SynType.DEL);
            }
            retMap.putAll(oldMap);
        }
        return retMap;
    }
}
