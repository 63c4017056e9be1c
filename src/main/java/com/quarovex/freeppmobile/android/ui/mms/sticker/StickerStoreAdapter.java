/*
 * Binds the store's sticker packages to list rows: name, summary, a new or hot badge, a
 * download-state icon, a divider and the header image. The list is read live from the reference
 * passed in, so the owning activity changes it in place and then calls notifyDataSetChanged. Each
 * getView first sets mStickerStoreView to the current row's holder, and setVisibility then works
 * on that holder, so the two agree only within the same call.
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

public class StickerStoreAdapter extends BaseAdapter
{

	private Context mContext;
	/**
	 * Must be non-null, because getCount and getItem use it without a check.
	 */
	private List<StickerPackage> mStoreStickerPackage;
	/**
	 * Holds the holder of the row most recently bound, not one per row; setVisibility relies on
	 * it.
	 */
	private StickerStoreView mStickerStoreView;

	public StickerStoreAdapter(Context mContext,
			List<StickerPackage> mStoreStickerPackage) {
		this.mContext = mContext;
		this.mStoreStickerPackage = mStoreStickerPackage;

	}

	@Override
	public int getCount() {
		return mStoreStickerPackage.size();
	}

	@Override
	public Object getItem(int position) {
		return mStoreStickerPackage.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sticker_store_item, null);
			mStickerStoreView = new StickerStoreView(convertView);
			convertView.setTag(mStickerStoreView);
		} else {
			mStickerStoreView = (StickerStoreView) convertView.getTag();
		}

		StickerPackage mStickerPackage = mStoreStickerPackage.get(position);
		mStickerStoreView.stickerName.setText(mStickerPackage.pkgLabel);
		mStickerStoreView.stickerIntroduce
				.setText(mStickerPackage.pkgSimpleSummary);
		// New takes precedence over hot, so a package that is both shows only the new badge; a
		// package that is neither hides both.
		if (mStickerPackage.isNew()) {
			setVisibility(View.VISIBLE, View.GONE);
		} else if (mStickerPackage.isHot()) {
			setVisibility(View.GONE, View.VISIBLE);
		} else {
			setVisibility(View.GONE, View.GONE);
		}
		
		// status 2: package already downloaded
		if (mStickerPackage.pkgStatus == 2) {
			mStickerStoreView.stickerDownload
					.setImageResource(R.drawable.camtalk_ic_wifi_list_checked);
		} else {
			mStickerStoreView.stickerDownload
					.setImageResource(R.drawable.ic_arrow_right);
		}

		// Every row except the last shows the short line. With 3 packages, positions 0 and 1 get
		// lineLack and position 2 gets lineAll.
		if (position != getCount() - 1) {
			mStickerStoreView.lineLack.setVisibility(View.VISIBLE);
			mStickerStoreView.lineAll.setVisibility(View.GONE);
		} else {
			mStickerStoreView.lineLack.setVisibility(View.GONE);
			mStickerStoreView.lineAll.setVisibility(View.VISIBLE);
		}

		String topicPath = mStickerPackage.topicImg;
		
		// The placeholder is set before loading so a recycled row does not keep the previous
		// package's header image when the new one has no cached bitmap.
		mStickerStoreView.stickerHeadimg
				.setImageResource(R.drawable.mms_more_photo_normal);
		loadHeaderImg(topicPath, mStickerStoreView.stickerHeadimg);

		return convertView;
	}

	/**
	 * Takes visibility constants for the new and hot badges and applies them to the current row's
	 * holder.
	 */
	private void setVisibility(int newState, int hotState) {
		mStickerStoreView.stickerIsNew.setVisibility(newState);
		mStickerStoreView.stickerIsHot.setVisibility(hotState);
	}

	private class StickerStoreView {
		ImageView stickerHeadimg;
		View stickerIsNew;
		View stickerIsHot;
		TextView stickerName;
		TextView stickerIntroduce;
		ImageView stickerDownload;
		View lineLack;
		View lineAll;

		StickerStoreView(View convertView) {
			this.stickerHeadimg = (ImageView) convertView
					.findViewById(R.id.sticker_store_headimg);
			this.stickerIsNew = convertView.findViewById(R.id.sticker_store_isnew);
			this.stickerIsHot = convertView.findViewById(R.id.sticker_store_ishot);
			this.stickerName = (TextView) convertView
					.findViewById(R.id.sticker_store_name);
			this.stickerIntroduce = (TextView) convertView
					.findViewById(R.id.sticker_store_introduce);
			this.stickerDownload = (ImageView) convertView.findViewById(R.id.download_label);
			this.lineLack = convertView.findViewById(R.id.sticker_store_line_lack);
			this.lineAll = convertView.findViewById(R.id.sticker_store_line_all);
		}

	}

	/**
	 * An empty path or missing file returns at once. Otherwise the path is the cache key for
	 * request type 509, and only a non-null bitmap is applied.
	 */
	public void loadHeaderImg(String path, ImageView imageView) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			ImageRequest req = new ImageRequest();
			req.type = 509;
			req.key = path;

			ImageResult imgResult = ImageAsyncLoader
					.sendPendingRequestQuryCache(req);
			if (imgResult != null && imgResult.getBitmap() != null) {
				imageView.setImageBitmap(imgResult.getBitmap());
			}
		}
	}

}
