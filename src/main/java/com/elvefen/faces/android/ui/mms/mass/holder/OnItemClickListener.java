/*
 * Callback pair for a plain click and a long click on a view.
 */
package com.elvefen.faces.android.ui.mms.mass.holder;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view);
    void onItemLongClick(View view);
}
