/*
 * Backs a sticker grid from an IndexedList of Sticker entries and loads each enabled cell's
 * thumbnail asynchronously into a StickerView. Cells whose sticker has no key are disabled and
 * drawn blank. setStickerView updates a sticker's attached view by id once a drawable is
 * available, and shows a fallback image when none came back.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.Sticker;
import com.quarovex.freeppmobile.android.ui.mms.widget.StickerView;

public class StickerAdapter extends BaseAdapter {
	public static final String TAG = StickerAdapter.class.getSimpleName();
	private Context mContext;
	private IndexedList mStickerList;

	public StickerAdapter(Context context) {
		this.mContext = context;
		this.mStickerList = new IndexedList();
	}

	/**
	 * Replaces the list and redraws; setData replaces it without notifying, so its caller must
	 * trigger the refresh.
	 */
	public void setDataChange(IndexedList stickerList) {
		this.mStickerList = stickerList;
		this.notifyDataSetChanged();
	}

	public void setData(IndexedList stickerList) {
		this.mStickerList = stickerList;
	}

	public IndexedList getStickerList() {
		return mStickerList;
	}

	@Override
	public int getCount() {
		// A null or empty list counts as zero items.
		return mStickerList == null || mStickerList.isEmpty() ? 0 : mStickerList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStickerList == null || mStickerList.isEmpty() ? null : mStickerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StickerView stickerView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mms_list_sticker_item, parent, false);
			stickerView = (StickerView) convertView.findViewById(R.id.img_one_emoji);
			// The StickerView itself is stored as the tag, so recycled cells skip the child
			// lookup.
			convertView.setTag(stickerView);
		} else {
			stickerView = (StickerView) convertView.getTag();
		}

		Sticker sticker = (Sticker) mStickerList.get(position);

		// Only stickers that have a key get their thumbnail loaded; a recycled view for a disabled
		// item is cleared.
		if (isEnabled(position)) {
			stickerView.asyLoadThumbnail(sticker.getThumbnailPath());
		} else {
			stickerView.setImageDrawable(null);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		Sticker sticker = (Sticker) mStickerList.get(position);
		return TextUtils.isEmpty(sticker.getKey()) ? false : super.isEnabled(position);
	}

	/**
	 * Looks the sticker up by id rather than position and touches only its view field. An unknown
	 * id or a sticker without a view changes nothing, and a null drawable shows the lose image
	 * instead.
	 */
	public void setStickerView(String id, Drawable res) {
		if (!TextUtils.isEmpty(id) && mStickerList != null && !mStickerList.isEmpty()) {
			Sticker sticker = (Sticker) mStickerList.get(id);
			StickerView stickerView = sticker == null ? null : sticker.view;
			if (stickerView != null) {
				if (res != null) {
					stickerView.setImageDrawable(res);
				} else {
					stickerView.setImageResource(R.drawable.ic_sticker_lose);
				}
			}
		}
	}

}
