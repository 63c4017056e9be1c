/*
 * Keeps the list of familiar contacts in the local store through a lazily created FamiliarDao, and
 * adds display names from DisplayNameManager when listing them. Adding one or many familiars
 * merges the incoming source bit flags with the stored record. It writes only when the record is
 * new or new bits appear. After a write it checks the unread count, then either clears the
 * home-page new mark or sets it, posts a FamiliarUiMessage on the FREEPP_FAMILIAR_TOPIC channel
 * and may broadcast a notification. Deletion mostly marks a record with status 1 rather than
 * removing it.
 */
package com.elvefen.faces.android.manager.impl;

import android.content.Intent;

import com.elvefen.faces.android.db.dao.FamiliarDao;
import com.elvefen.faces.android.entity.Familiar;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.manager.DisplayNameManager;
import com.elvefen.faces.android.manager.FamiliarManager;
import com.elvefen.faces.android.manager.message.FamiliarUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.notification.NotificationReceiver;
import com.elvefen.faces.android.utility.NewFunctions;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FamiliarManagerImp extends FamiliarManager {

    /**
     * Created eagerly and returned by getInstance.
     */
    public static final FamiliarManagerImp INSTENCT = new FamiliarManagerImp();
    private String TAG = getClass().getSimpleName();
    private FamiliarDao m_familiarDao;

    private FamiliarManagerImp() {
    }

    public static FamiliarManagerImp getInstance() {
        return INSTENCT;
    }

    /**
     * The DAO is created on first use and reused afterwards.
     */
    private FamiliarDao getFamiliarDao() {
        if (null == m_familiarDao) {
            m_familiarDao = new FamiliarDao();
        }
        return m_familiarDao;
    }

    /**
     * True when the DAO finds a record for the id, whatever its status.
     */
    @Override
    public boolean isFamiliarByFreeppID(String freeppid) {
        return getFamiliarDao().queryFamiliar(freeppid) == null ? false : true;
    }

    @Override
    public List<Familiar> queryAllFamiliars() {
        List<Familiar> list = getFamiliarDao().queryFamiliars();
        // Util.getCurrentProfileId must not return null, since equals is called on it below.
        String selfId = Util.getCurrentProfileId();
        if (list.size() == 0) {
            return list;
        }
        List<String> tempFreeppIds = new ArrayList<String>();
        Set<String> numbers = new HashSet<String>();
        // The current profile's own entry is left out of the number lookup. Its display name is
        // set only if another entry shares its number, and is null otherwise.
        for (Familiar familiar : list) {
            if (selfId.equals(familiar.getFreeppId())) {
                continue;
            }
            tempFreeppIds.add(familiar.getFreeppId());
            numbers.add(familiar.getNumber());
        }
        // Numbers not found in any table come back mapped to themselves, so such entries get their
        // number as display name.
        Map<String, String> names = DisplayNameManager.getInstance().queryNameByNumbers(numbers);
        for (Familiar familiar : list) {
            String name = names.get(familiar.getNumber());
            familiar.setDisplayName(name);
        }
        // Sorted by Familiar's natural order after the names are set.
        Collections.sort(list);
        Print.i(TAG, "queryAllFamiliars size = " + list.size());
        return list;
    }

    /**
     * Follows the same steps as queryAllFamiliars and differs only in the log text.
     */
    @Override
    public List<Familiar> queryAllFamiliarsNotDevice() {
        List<Familiar> list = getFamiliarDao().queryFamiliars();
        String selfId = Util.getCurrentProfileId();
        if (list.size() == 0) {
            return list;
        }
        List<String> tempFreeppIds = new ArrayList<String>();
        Set<String> numbers = new HashSet<String>();
        for (Familiar familiar : list) {
            if (selfId.equals(familiar.getFreeppId())) {
                continue;
            }
            tempFreeppIds.add(familiar.getFreeppId());
            numbers.add(familiar.getNumber());
        }
        Map<String, String> names = DisplayNameManager.getInstance().queryNameByNumbers(numbers);
        for (Familiar familiar : list) {
            String name = names.get(familiar.getNumber());
            familiar.setDisplayName(name);
        }
        Collections.sort(list);
        Print.i(TAG, "queryAllFamiliarsNotDevice size = " + list.size());
        return list;
    }

    @Override
    public boolean setAllFamiliarMarkDisable(Set<String> freeppids) {
        return getFamiliarDao().updateFamiliarsByMark(
                freeppids, false);
    }

    @Override
    public boolean updateFamiliarStatus(String freeppId, int status) {
        long rowIndex = getFamiliarDao().updateFamiliar(freeppId,
                status);
        // Success means the DAO reported a positive value from the update.
        return rowIndex > 0 ? true : false;
    }

    @Override
    public boolean delAllFamiliars(Set<String> freeppids) {
        // An empty set is refused with false. Otherwise every listed familiar is given status 1,
        // the same value delFamiliar writes.
        if (freeppids.size() == 0) {
            Print.i(TAG, "delAllFamiliars,But the freeppids is empty");
            return false;
        }
        return getFamiliarDao().updateFamiliarsByStatus(
                freeppids, 1L);
    }

    @Override
    public boolean addFamiliar(Familiar familiar) {
        boolean ret = false;
        Familiar localFamiliar = null;
        // Returns false for the current profile's own id.
        if (Util.getCurrentProfileId().equals(familiar.getFreeppId())) {
            return false;
        }
        localFamiliar = getFamiliarDao().queryFamiliar(familiar.getFreeppId());
        boolean insertOrUpdateResult = false;
        boolean needShowNew = false;
        boolean needNotify = false;
        // A familiar with no stored record is always written and marked new. It also triggers a
        // notification unless its source is 2.
        if (null == localFamiliar) {
            insertOrUpdateResult = getFamiliarDao().insertOrUpdateFamiliar(familiar);
            ret = insertOrUpdateResult;
            if (2 != familiar.getSource()) {
                needNotify = true;
            }
            needShowNew = true;
        } else {
            // An existing record is left alone if its status is anything other than 2, including
            // the 1 written by the delete methods. It is also left alone if it comes from the same
            // source.
            if (localFamiliar.getStatus() != 2) {
                return false;
            }
            if (localFamiliar.getSource() == familiar.getSource()) {
                return false;
            }
            // sourceEntery holds bit flags, and the stored flags are ORed in so a write never
            // drops them. The merged value contains every stored bit, so the test below is true
            // only when the incoming familiar adds a bit. Stored 0b01 and incoming 0b10 merge to
            // 0b11, which differs from 0b01, so the record is written. Incoming 0b01 merges to
            // 0b01, so nothing is written and false is returned.
            familiar.setSourceEntery(familiar.getSourceEntery()
                    | localFamiliar.getSourceEntery());
            if (familiar.getSourceEntery()
                    != (localFamiliar.getSourceEntery()
                    & familiar.getSourceEntery())) {
                needShowNew = true;
                if (2 != familiar.getSource()) {
                    needNotify = true;
                }
                insertOrUpdateResult = getFamiliarDao().insertOrUpdateFamiliar(familiar);
                ret = insertOrUpdateResult;
            }
        }
        // Refresh the familiar mark on the home page
        if (0 == getUnReadFamiliarCounts()) {
            NewFunctions.hideNewFunction(32);
            UiEventCenter.post("FREEPP_FAMILIAR_TOPIC",
                    FamiliarUiMessage.MSG_NO_FAMILIAR_WHAT);
        } else if (insertOrUpdateResult) {
            if (needShowNew) {
                NewFunctions.setShowNewFuction(32);
                UiEventCenter.post("FREEPP_FAMILIAR_TOPIC",
                        FamiliarUiMessage.MSG_NEW_FAMILIAR_WHAT);
            }
            if (needNotify) {
                sendNotify();
            }
        }
        return ret;
    }

    /**
     * Bulk form of addFamiliar that compares each entry with a map of stored records from
     * queryFamiliarsForAddList and writes all accepted entries in one DAO call. Returns true for a
     * null or empty list and false when no entry needs writing.
     */
    @Override
    public boolean addFamiliars(List<Familiar> list) {
        Set<Familiar> newFamiliars = new HashSet<Familiar>();
        HashMap<String, Familiar> familiars = getFamiliarDao()
                .queryFamiliarsForAddList();
        String selfId = Util.getCurrentProfileId();
        List<String> tempFreeppIds = new ArrayList<String>();
        if (null == list || list.size() == 0) {
            return true;
        }
        Familiar familiarTemp = null;
        for (Familiar familiar : list) {
            tempFreeppIds.add(familiar.getFreeppId());
        }
        boolean insertOrUpdateResult = false;
        boolean needShowNew = false;
        boolean needNotify = false;
        for (Familiar familiar : list) {
            if (selfId.equals(familiar.getFreeppId())) {
                continue;
            }
            familiarTemp = familiars.get(familiar.getFreeppId());
            if (null == familiarTemp) {
                newFamiliars.add(familiar);
                needShowNew = true;
                if (2 != familiar.getSource()) {
                    needNotify = true;
                }
            } else {
                if (familiarTemp.getStatus() != 2) {
                    continue;
                }
                // With the same source, the entry is still rewritten when its status differs from
                // the stored one. That alone neither marks it new nor sends a notification.
                if (familiarTemp.getSource() == familiar.getSource()) {
                    if (familiarTemp.getStatus() != familiar.getStatus()) {
                        newFamiliars.add(familiar);
                    }
                    continue;
                }
                familiar.setSourceEntery(familiar.getSourceEntery()
                        | familiarTemp.getSourceEntery());
                // Uses the same bit test as addFamiliar: the entry is skipped when the merged
                // flags add nothing to the stored ones.
                if (familiar.getSourceEntery()
                        == (familiarTemp.getSourceEntery()
                        & familiar.getSourceEntery())) {
                    continue;
                }
                needShowNew = true;
                if (2 != familiar.getSource()) {
                    needNotify = true;
                }
                newFamiliars.add(familiar);

            }
        }
        if (newFamiliars.size() == 0) {
            return false;
        }
        insertOrUpdateResult = getFamiliarDao().addFamiliars(newFamiliars);
        // Refresh the familiar mark on the home page
        if (0 == getUnReadFamiliarCounts()) {
            NewFunctions.hideNewFunction(32);
            UiEventCenter.post("FREEPP_FAMILIAR_TOPIC",
                    FamiliarUiMessage.MSG_NO_FAMILIAR_WHAT);
        } else if (insertOrUpdateResult) {
            if (needShowNew) {
                NewFunctions.setShowNewFuction(32);
                UiEventCenter.post("FREEPP_FAMILIAR_TOPIC",
                        FamiliarUiMessage.MSG_NEW_FAMILIAR_WHAT);
            }
            if (needNotify) {
                sendNotify();
            }
        }
        return insertOrUpdateResult;
    }

    /**
     * Marks the familiar as unmarked with status 1 and writes the whole object back instead of
     * deleting the row.
     */
    @Override
    public boolean delFamiliar(Familiar familiar) {
        familiar.setMark(false);
        familiar.setStatus(1);
        boolean result = getFamiliarDao().insertOrUpdateFamiliar(
                familiar);
        Print.i(TAG, "delFamiliar familiar =" + familiar.toString()
                + "|ret=" + result);
        return result;
    }

    @Override
    public int getUnReadFamiliarCounts() {
        int unRead = 0;
        List<Familiar> familiars = getFamiliarDao()
                .queryUnReadFamiliars();
        List<String> tempFreeppIds = new ArrayList<String>();
        if (familiars == null || familiars.size() == 0) {
            return unRead;
        }
        for (Familiar familiar : familiars) {
            tempFreeppIds.add(familiar.getFreeppId());
        }
        return unRead;
    }

    @Override
    public int getUnReadFamiliarCountsNotCommunication() {
        int unRead = 0;
        List<Familiar> familiars = getFamiliarDao()
                .queryUnReadFamiliarsNotCommunication();
        List<String> tempFreeppIds = new ArrayList<String>();
        if (familiars == null || familiars.size() == 0) {
            return unRead;
        }
        for (Familiar familiar : familiars) {
            tempFreeppIds.add(familiar.getFreeppId());
        }
        return unRead;
    }

    /**
     * Skipped when the single chat notification setting, which defaults to true, is off. The
     * explicit intent targets NotificationReceiver and is limited to this app's package.
     */
    private void sendNotify() {
        if (!Freepp.getConfig().getBoolean("key.single.chat.notification", true)) {
            return;
        }
        Intent notifyIntent = new Intent(new Intent(
                Freepp.context, NotificationReceiver.class));
        notifyIntent.setAction("com.quarovex.freeppmobile.android.show.familiar.notification");
        notifyIntent.setPackage(Freepp.context.getPackageName());
        Freepp.context.sendBroadcast(notifyIntent);
    }

    @Override
    public boolean addFamiliarDataForFriend(FriendProfile profile) {
        return false;
    }

    @Override
    public boolean addFamiliarDataForFriend(List<FriendProfile> list) {
        return false;
    }

    /**
     * Unlike delFamiliar, this asks the DAO to delete the record for the id.
     */
    @Override
    public boolean delFamiliarDataForFriend(String freeppId) {
        return getFamiliarDao().delFamiliar(freeppId);
    }

    private boolean isCamtalkDevices(VcardUiEntity vcardUiEntity) {
        return false;
    }
}
