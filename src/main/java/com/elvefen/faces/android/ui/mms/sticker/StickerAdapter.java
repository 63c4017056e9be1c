/*
 * Supplies sticker thumbnails to an adapter view from an IndexedList that is read both by position
 * and by key. setDataChange replaces the list and refreshes the view; setData only replaces it and
 * leaves the refresh to the caller. Stickers with an empty key are disabled and drawn blank.
 * setStickerView later puts a drawable, or a fallback image, into the view stored on the sticker
 * found by key.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.ui.mms.widget.StickerView;

public class StickerAdapter extends BaseAdapter {
    private IndexedList mStickerList;
    private Context mContext;
    public final static String TAG = "StickerAdapter";

    public StickerAdapter(Context context) {
        mContext = context;
        // Starts with an empty list so that getCount returns 0 before any data arrives.
        mStickerList = new IndexedList();
    }

    public void setDataChange(IndexedList stickers) {
        mStickerList = stickers;
        notifyDataSetChanged();
    }

    /**
     * Unlike setDataChange, this does not notify, so the view keeps showing the old data until it
     * is refreshed.
     */
    public void setData(IndexedList stickers) {
        mStickerList = stickers;
    }

    public IndexedList getStickerList() {
        return mStickerList;
    }

    @Override
    public int getCount() {
        // Both a null list and an empty list count as zero items.
        if (mStickerList != null && !mStickerList.isEmpty())
            return mStickerList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mStickerList != null && !mStickerList.isEmpty())
            return mStickerList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // A sticker whose key is empty is a blank cell that cannot be clicked. Otherwise the
        // BaseAdapter default applies.
        Sticker e = (Sticker) mStickerList.get(position);
        if (TextUtils.isEmpty(e.getKey()))
            return false;
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerView mOneEmojiItem;
        View currentView = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = inflater.inflate(R.layout.mms_list_sticker_item, parent, false);
            mOneEmojiItem = (StickerView) currentView.findViewById(R.id.img_one_emoji);
            currentView.setTag(mOneEmojiItem);
        } else {
            mOneEmojiItem = (StickerView) currentView.getTag();
        }

        Sticker sticker = (Sticker) mStickerList.get(position);

        // Disabled cells get a null drawable, which clears any thumbnail left over from a recycled
        // view.
        if (isEnabled(position))
            mOneEmojiItem.asyLoadThumbnail(sticker.getThumbnailPath());
        else
            mOneEmojiItem.setImageDrawable(null);

        return currentView;
    }

    public void setStickerView(String key, Drawable d) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        View view = null;

        if (mStickerList != null && !mStickerList.isEmpty()) {
            // Looks the sticker up by key rather than by position. Nothing happens if the sticker
            // is missing or has no view attached.
            Sticker sticker = (Sticker) mStickerList.get(key);
            view = sticker == null ? null : sticker.view;
            if (view == null)
                return;
            // fall back to the "lost" image when no drawable is available
            if (d != null)
                ((StickerView) view).setImageDrawable(d);
            else
                ((StickerView) view).setImageResource(R.drawable.ic_sticker_lose);
        }
    }
}
