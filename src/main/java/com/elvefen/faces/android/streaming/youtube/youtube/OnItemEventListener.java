/*
 * Callback for taps and long presses on a list item, given the touched child view and its
 * position.
 */
package com.elvefen.faces.android.streaming.youtube.youtube;

import android.view.View;

//==========================================
// interface OnItemEventListener
//==========================================
public interface OnItemEventListener
{
    void onItemClick(View view, int position);

    void onLongPress(View view, int position);
}
