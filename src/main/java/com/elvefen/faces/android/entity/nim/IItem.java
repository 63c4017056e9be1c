/*
 * Contract for list entries that can be sorted, indexed and parceled, exposing id, name, avatar
 * and friend type.
 */
package com.elvefen.faces.android.entity.nim;

import android.os.Parcelable;

import com.elvefen.faces.android.db.dao.Indexable;

public interface IItem extends Comparable<Sortable>, Sortable, Indexable, Parcelable {
    String getItemId();

    String getItemName();

    String getItemAvatarVer();

    String getItemAvatarUrl();

    String getFriendType();
}
