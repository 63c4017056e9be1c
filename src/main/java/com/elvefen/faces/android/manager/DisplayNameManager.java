/*
 * Abstract facade that looks up display names by phone number or Freepp ID, one at a time or as a
 * set returning a Map. getInstance delegates to DisplayNameManagerImp.getInstance(), so callers
 * depend only on this type.
 */
package com.elvefen.faces.android.manager;

import com.elvefen.faces.android.manager.impl.DisplayNameManagerImp;

import java.util.Map;
import java.util.Set;

/**
 * 查询DisplayName数据
 */
public abstract class DisplayNameManager {

    public static DisplayNameManager getInstance() {
        return DisplayNameManagerImp.getInstance();
    }

    public abstract Map<String, String> queryNameByNumbers(Set<String> numbers);

    public abstract Map<String, String> queryNameByFreeppIds(Set<String> freeppIds);

    public abstract String queryNameByNumber(String number);

    public abstract String queryNameByFreeppId(String freeppId);

}
