/*
 * Callback for a click on a list item, given the item's position.
 */
package com.elvefen.faces.android.streaming.youtube.youtube;

//==========================================
// interface OnItemClickListener
//==========================================
public interface OnItemClickListener 
{
    void onItemClick(int position);
}
