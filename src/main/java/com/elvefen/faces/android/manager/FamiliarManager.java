/*
 * Abstract facade for stored familiar records: adding them from Familiar objects or FriendProfile
 * data, marking or deleting them against a set of Freepp IDs, updating status, counting unread
 * ones and listing them. getInstance delegates to FamiliarManagerImp.getInstance(), so callers
 * name only this abstract type.
 */
package com.elvefen.faces.android.manager;

import com.elvefen.faces.android.entity.Familiar;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.manager.impl.FamiliarManagerImp;

import java.util.List;
import java.util.Set;

/**
 * 添加 和 删除 familiar 数据
 */
public abstract class FamiliarManager {

    public static FamiliarManager getInstance() {
        return FamiliarManagerImp.getInstance();
    }

    /** 添加好友 **/
    public abstract boolean addFamiliars(List<Familiar> familiarList);

    public abstract boolean addFamiliar(Familiar familiar);

    /**
     * Two overloads take either a list of FriendProfile or a single one.
     */
    public abstract boolean addFamiliarDataForFriend(List<FriendProfile> friendProfiles);

    public abstract boolean addFamiliarDataForFriend(FriendProfile friendProfile);

    /**
     * Takes a set of Freepp IDs, as delAllFamiliars does, and returns a boolean result.
     */
    public abstract boolean setAllFamiliarMarkDisable(Set<String> existedFreeppIds);

    /** 删除好友 **/
    public abstract boolean delAllFamiliars(Set<String> existedFreeppIds);

    public abstract boolean delFamiliar(Familiar familiar);

    public abstract boolean delFamiliarDataForFriend(String freeppId);

    /** 更新好友状态 **/
    public abstract boolean updateFamiliarStatus(String freeppId, int status);

    /**
     * Two separate counts are exposed, one of them with its own NotCommunication variant.
     */
    public abstract int getUnReadFamiliarCounts();

    public abstract int getUnReadFamiliarCountsNotCommunication();

    public abstract boolean isFamiliarByFreeppID(String familiarID);

    public abstract List<Familiar> queryAllFamiliars();

    public abstract List<Familiar> queryAllFamiliarsNotDevice();
}
