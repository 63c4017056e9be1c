/*
 * Contract for objects that build and return sort keys, chosen by SortKeyType.
 */
package com.elvefen.faces.android.entity.nim;

public interface Sortable {
    void generateSortKey();

    String getSortKey(SortKeyType keyType);

    public enum SortKeyType {
        HEAD_CHAT, ALL_HEAD_CHAT, RAW
    }
}
