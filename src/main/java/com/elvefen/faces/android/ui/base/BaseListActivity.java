/*
 * Passes hideProDlg through to BaseActivity, because extending ListActivity keeps this class from
 * also extending BaseActivity.
 */
package com.elvefen.faces.android.ui.base;

import android.app.ListActivity;

/**
 * Base of the list screens (pick contacts, group members, friends; delete call logs). It shares
 * BaseActivity's progress dialog, so a list screen can close the dialog another screen opened.
 */
public class BaseListActivity extends ListActivity {

    public static void hideProDlg() {
        BaseActivity.hideProDlg();
    }
}
