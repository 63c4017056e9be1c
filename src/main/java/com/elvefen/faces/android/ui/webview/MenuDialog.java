/*
 * Adds nothing to Dialog: the owning screen sets the content and places the window after
 * constructing it.
 */
package com.elvefen.faces.android.ui.webview;

import android.app.Dialog;
import android.content.Context;

/**
 * The bottom menu of a web page screen (refresh, copy, open in browser, share ...): a dialog in the
 * given style whose window the screen fills with its menu layout and places at the bottom.
 */
public class MenuDialog extends Dialog {

	public MenuDialog(Context context, int theme) {
		super(context, theme);
	}
}
