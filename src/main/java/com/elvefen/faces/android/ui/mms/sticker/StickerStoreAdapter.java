/*
 * Binds each StickerPackage in the list supplied by the store activity to a row showing its label,
 * summary, a new or hot badge, a downloaded or download icon, and a header image. The list is held
 * by reference, so changes the activity makes appear after notifyDataSetChanged. Each row's view
 * lookups are cached in a holder stored in the row's tag.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.utility.ImageUtil;

import java.util.List;

public class StickerStoreAdapter extends BaseAdapter
{
	private Context mContext;
	private static final String TAG = StickerStoreAdapter.class.getSimpleName();
	private List<StickerPackage> mStoreStickerPackage;
	/**
	 * Holds the holder of the row currently being bound; setVisibility depends on getView
	 * assigning it just before the call.
	 */
	private StickerStoreView mStickerStoreView;

	public StickerStoreAdapter(Context context, List<StickerPackage> stickers)
	{
		mContext = context;
		mStoreStickerPackage = stickers;
	}

	@Override
	public int getCount()
	{
		// Reads the shared list on every call, so the count follows the activity's clear and
		// addAll.
		return mStoreStickerPackage.size();
	}
	@Override
	public Object getItem(int position)
	{
		return mStoreStickerPackage.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated and given a holder; a recycled row reuses the holder stored in its
		// tag.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sticker_store_item, null);
			mStickerStoreView = new StickerStoreView(convertView);
			convertView.setTag(mStickerStoreView);
		}
		else
		{
			mStickerStoreView = (StickerStoreView) convertView.getTag();
		}
		StickerPackage stickerPackage = mStoreStickerPackage.get(position);
		mStickerStoreView.stickerName.setText(stickerPackage.pkgLabel);
		mStickerStoreView.stickerIntroduce.setText(stickerPackage.pkgSimpleSummary);
		
		// The new badge takes precedence: a package that is both new and hot shows only the new
		// badge.
		if(stickerPackage.isNew())
		{
			setVisibility(View.VISIBLE, View.GONE);
		}
		else if(stickerPackage.isHot())
		{
			setVisibility(View.GONE, View.VISIBLE);
		}
		else
		{
			setVisibility(View.GONE, View.GONE);
		}
		
		// status 2: package already downloaded
		if(stickerPackage.pkgStatus == 2)
		{
			mStickerStoreView.stickerDownloadYet.setVisibility(View.VISIBLE);
			mStickerStoreView.stickerDownload.setVisibility(View.GONE);
		}
		else
		{
			// Any status other than 2 shows the download icon instead.
			mStickerStoreView.stickerDownloadYet.setVisibility(View.GONE);
			mStickerStoreView.stickerDownload.setVisibility(View.VISIBLE);
		}
		String url = stickerPackage.pkgIcon;
		// Resetting to the placeholder first stops a recycled row from showing the previous
		// package's image while the new one loads.
		mStickerStoreView.stickerHeadimg.setImageResource(R.drawable.mms_more_photo_normal);
		loadHeaderImg(stickerPackage, mStickerStoreView.stickerHeadimg);
		
		return convertView;
	}
	
	/**
	 * The first argument sets the new badge and the second sets the hot badge, both on the current
	 * holder.
	 */
	private void setVisibility(int visible1, int visible2)
	{
		mStickerStoreView.stickerIsNew.setVisibility(visible1);
		mStickerStoreView.stickerIsHot.setVisibility(visible2);
	}
	
	public void loadHeaderImg(StickerPackage stickerPackage, ImageView headerImgView)
	{
		// A non-empty local path in topicImg is loaded from disk; otherwise topicImgUrl is loaded
		// remotely, and both fall back to the same error drawable.
		if(TextUtils.isEmpty(stickerPackage.topicImg))
		{
			ImageUtil.imageLoaderDisplayUrl(TAG, headerImgView, stickerPackage.topicImgUrl, R.drawable.gallery_image_error);
		}
		else
		{
			ImageUtil.imageLoaderDisplayByPath(TAG, headerImgView, stickerPackage.topicImg, R.drawable.gallery_image_error);
		}
	}
	
	private class StickerStoreView
	{
		ImageView stickerHeadimg;
		View stickerIsNew;
		View stickerIsHot;
		TextView stickerName;
		TextView stickerIntroduce;
		ImageView stickerDownload;
		ImageView stickerDownloadYet;
		View lineAll;
		View lineLack;
		
		StickerStoreView(View convertView)
		{
			stickerHeadimg = (ImageView) convertView.findViewById(R.id.sticker_store_headimg);
			stickerIsNew = (View) convertView.findViewById(R.id.sticker_store_isnew);
			stickerIsHot = (View) convertView.findViewById(R.id.sticker_store_ishot);
			stickerName = (TextView) convertView.findViewById(R.id.sticker_store_name);
			stickerIntroduce = (TextView) convertView.findViewById(R.id.sticker_store_introduce);
			stickerDownload = (ImageView) convertView.findViewById(R.id.download_label);
			stickerDownloadYet = (ImageView) convertView.findViewById(R.id.download_label_yet);
			lineAll = (View) convertView.findViewById(R.id.sticker_store_line_all);
		}
	}
}
