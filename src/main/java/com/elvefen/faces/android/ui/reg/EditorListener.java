/*
 * One callback carrying the changed view and the verdict on its content.
 */
package com.elvefen.faces.android.ui.reg;

import android.view.View;

/**
 * Told by an input field whether its content is valid each time the content changes.
 */
public interface EditorListener {

	void isContentValid(View v, boolean isValid);
}
