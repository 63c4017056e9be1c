/*
 * No-argument callback for code told that stored content changed.
 */
package com.elvefen.faces.android.db.dao;

public interface ContentChangeListener {
    public void onChange();
}
