/*
 * Argument-free callback that signals that stored content has changed.
 */
package com.quarovex.freeppmobile.android.db.dao;

public interface ContentChangeListener {
	public void onChange();
}
