/*
 * Draws each downloaded sticker package as a row with its name, summary, header image and a
 * checkbox. The checkbox shows whether the package is in the selection list the owning screen
 * passes in. The adapter never changes that list and only reads it in getView, so the owner must
 * call notifyDataSetChanged after editing it. Header images come from ImageAsyncLoader, keyed by
 * file path with request type 509.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;

import java.io.File;
import java.util.List;

public class StickerMangerAdapter extends BaseAdapter {

	private List<StickerPackage> mStickerPkgList;
	/**
	 * The same list object as the activity's selection. It may be null, which draws every row
	 * unchecked.
	 */
	private List<StickerPackage> mStickerSelectList;
	private Context mContext;

	public StickerMangerAdapter(Context mContext,
			List<StickerPackage> mStickerPkgList,
			List<StickerPackage> mStickerSelectList) {

		this.mContext = mContext;
		this.mStickerPkgList = mStickerPkgList;
		this.mStickerSelectList = mStickerSelectList;
	}

	@Override
	public int getCount() {
		// A null package list gives zero rows.
		return mStickerPkgList != null ? mStickerPkgList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		if (mStickerPkgList == null || mStickerPkgList.isEmpty())
			return null;

		return mStickerPkgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewBuffer itemBuffer = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sticker_manager_item, null);
			// The holder looks up the row's child views once, and recycled rows reuse it through
			// the view tag.
			itemBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(itemBuffer);
		} else {
			itemBuffer = (ItemViewBuffer) convertView.getTag();
		}

		StickerPackage stickerpkg = mStickerPkgList.get(position);

		itemBuffer.nameTV.setText(stickerpkg.pkgLabel);
		itemBuffer.simpleTV.setText(stickerpkg.pkgSimpleSummary);
		
		// placeholder first, then the cached header image if its file exists
		itemBuffer.topic.setImageResource(R.drawable.mms_more_photo_normal);
		loadHeaderImg(stickerpkg.topicImg, itemBuffer.topic);
		
		// The checked state is set in both branches because a recycled row may still carry the
		// previous package's background.
		if (mStickerSelectList != null && mStickerSelectList.size() > 0
				&& mStickerSelectList.contains(stickerpkg)) {
			itemBuffer.checkBox
					.setBackgroundResource(R.drawable.bg_checkbox_pressed);
		} else {
			itemBuffer.checkBox
					.setBackgroundResource(R.drawable.bg_checkbox_normal);
		}

		// The last row gets the full-width line and hides the short underline. For example, with 5
		// packages only position 4 does.
		if (position == mStickerPkgList.size() - 1) {
			itemBuffer.underLine.setVisibility(View.GONE);
			itemBuffer.wholeLine.setVisibility(View.VISIBLE);
		} else {
			itemBuffer.underLine.setVisibility(View.VISIBLE);
			itemBuffer.wholeLine.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void loadHeaderImg(String path, ImageView imageView) {
		// A null or empty path, or a path to a missing file, leaves the placeholder in place.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			ImageRequest req = new ImageRequest();
			req.type = 509;
			req.key = path;

			// The path is the cache key. A bitmap replaces the placeholder only when the result
			// carries one; otherwise the row keeps the placeholder until the list is redrawn, such
			// as on the activity's type 509 notification.
			ImageResult imgResult = ImageAsyncLoader
					.sendPendingRequestQuryCache(req);
			if (imgResult != null && imgResult.getBitmap() != null) {
				imageView.setImageBitmap(imgResult.getBitmap());
			}
		}
	}

	private class ItemViewBuffer {
		ImageView topic;
		TextView nameTV;
		TextView simpleTV;
		ImageView checkBox;
		View underLine;
		View wholeLine;

		ItemViewBuffer(View convertView) {
			this.topic = (ImageView) convertView.findViewById(R.id.topic_img);
			this.nameTV = (TextView) convertView.findViewById(R.id.name);
			this.simpleTV = (TextView) convertView.findViewById(R.id.simple);
			this.checkBox = (ImageView) convertView
					.findViewById(R.id.selectedimg);
			this.underLine = convertView.findViewById(R.id.underline);
			this.wholeLine = convertView.findViewById(R.id.whole_underline);
		}
	}

}
