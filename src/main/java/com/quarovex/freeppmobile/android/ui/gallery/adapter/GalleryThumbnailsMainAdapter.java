/*
 * Binds a list of gallery folder entries to grid cells. Each cell shows the folder's first image,
 * its title, its image count and a selected-count badge looked up by folder name. When set as the
 * grid's OnScrollListener, the adapter tracks whether the grid is scrolling. While it scrolls,
 * getView only reads images from ImageAsyncLoader's cache. When scrolling stops,
 * notifyDataSetChanged rebinds the visible cells through the request path. A click on a cell's
 * image sends its position to the hosting GalleryThumbnailsMainActivity.
 */
package com.quarovex.freeppmobile.android.ui.gallery.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.gallery.GalleryThumbnailsMainActivity;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemBean;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsMainImageView;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryThumbnailsMainImageView.OnMeasureListenerible;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryThumbnailsMainAdapter extends BaseAdapter implements
		OnScrollListener {
	private String TAG = GalleryThumbnailsMainAdapter.class.getSimpleName();
	private ArrayList<GalleryThumbnailsItemBean> m_galleryItemlist;
	/**
	 * Selected image counts keyed by folder name; a missing folder or a count of 0 hides the
	 * badge.
	 */
	private HashMap<String, Integer> m_selectCountMap;
	private Context m_context;
	/**
	 * Requested decode size sent with every image load; it starts as 384 by 384 and the measure
	 * callback resets it to the same values.
	 */
	private Point m_point;
	/**
	 * True while the grid is touch-scrolling or flinging; decides whether getView only reads the
	 * cache.
	 */
	private boolean m_isScrolling = false;
	private LayoutInflater m_Inflater;

	public GalleryThumbnailsMainAdapter(Context context,
			ArrayList<GalleryThumbnailsItemBean> galleryItemlist,
			GridView gridview, HashMap<String, Integer> selectCountMap) {
		super();
		this.m_galleryItemlist = galleryItemlist;
		this.m_context = context;
		this.m_point = new Point(384, 384);
		this.m_Inflater = LayoutInflater.from(context);
		this.m_selectCountMap = new HashMap<String, Integer>();
		this.m_selectCountMap = selectCountMap;
	}

	/**
	 * Swaps the list reference without redrawing; the caller must call notifyDataSetChanged for
	 * the grid to show it.
	 */
	public void setDataList(ArrayList<GalleryThumbnailsItemBean> galleryItemlist) {
		this.m_galleryItemlist = galleryItemlist;
	}

	public void setDataMap(HashMap<String, Integer> selectCountMap) {
		this.m_selectCountMap = selectCountMap;
	}

	public boolean isScrooling() {
		return m_isScrolling;
	}

	@Override
	public int getCount() {
		return this.m_galleryItemlist.size();
	}

	@Override
	public Object getItem(int position) {
		return this.m_galleryItemlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Integer selectCount = 0;
		GalleryThumbnailsItemBean galleryItemBean = this.m_galleryItemlist
				.get(position);
		final GalleryThumbnailsItemPath firstpath = galleryItemBean.getFirstImagePath();
		final int imageCount = galleryItemBean.getImageCount();
		final String folderName = galleryItemBean.getFolderName();
		// Null when the folder has no entry in the map; the map itself must not be null.
		selectCount = m_selectCountMap.get(folderName);

		ViewHolder viewHolder;
		// A null convertView means no recycled cell, so one is inflated, its children are looked
		// up once and they are kept in a ViewHolder tag so later binds skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = m_Inflater.inflate(
					R.layout.gallery_thumbnails_main_item, null);
			viewHolder.m_galleryItem = (GalleryThumbnailsMainImageView) convertView
					.findViewById(R.id.iv_gallery_main_image_item);
			viewHolder.m_imageCounts = (TextView) convertView
					.findViewById(R.id.tv_gallery_main_count);
			viewHolder.m_galleryTitle = (TextView) convertView
					.findViewById(R.id.tv_gallery_main_title);
			viewHolder.m_selectCounts = (TextView) convertView
					.findViewById(R.id.tv_gallery_main_select_count);
			viewHolder.m_galleryItem
					.setOnMeasureListener(new OnMeasureListenerible() {
						@Override
						public void onMeasureSize(int measuredWidth,
								int measuredHeight) {
							// The measured size is ignored; the request size stays 384 by 384
							// whatever the cell measures.
							m_point.set(384, 384);
						}

					});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, not just at inflate, because a recycled view must report its current
		// position rather than the one it was built for.
		viewHolder.m_galleryItem.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The adapter's Context must be a GalleryThumbnailsMainActivity, otherwise this
				// cast throws on click.
				GalleryThumbnailsMainActivity activity = (GalleryThumbnailsMainActivity)m_context;
				activity.onItemClick(position);
			}
		});
		// For example, a folder of 12 images shows "(12)".
		viewHolder.m_imageCounts.setText(String.format("(%s)", imageCount));
		viewHolder.m_galleryTitle.setText(folderName);

		// A map of {"Camera": 3} shows the badge "3" on the Camera cell; a folder absent from the
		// map (null) or mapped to 0 hides it.
		if (selectCount == null || selectCount == 0) {
			viewHolder.m_selectCounts.setVisibility(View.GONE);
		} else {
			viewHolder.m_selectCounts.setVisibility(View.VISIBLE);
			viewHolder.m_selectCounts.setText(String.valueOf(selectCount));
		}
		// The view is tagged with the original image path, the same string used as the request
		// key.
		viewHolder.m_galleryItem.setTag(firstpath.getOrginImage());
		loadMainImage(firstpath.getOrginImage(),firstpath.getThumbImages(), viewHolder.m_galleryItem,
				m_point);
		return convertView;
	}

	private void loadMainImage(String firstpath,String thumb_path, GalleryThumbnailsMainImageView galleryItem,
			Point point) {
		ImageRequest req = new ImageRequest();
		req.type = 515;
		req.key = firstpath;
		req.thumb_path = thumb_path;
		req.imageWidth = point.x;
		req.imageHeight = point.y;
		req.isReload = false;
		req.view = galleryItem;
		// While scrolling, only the cache is consulted, so a fling starts no new loads; a miss
		// shows the error drawable until the idle rebind.
		if (m_isScrolling) {
			Print.d(TAG, "isScrolling......");
			ImageResult result = ImageAsyncLoader.queryCache(req);
			if (result != null && result.getBitmap() != null) {
				galleryItem.setImageDrawable(result.newDrawable(m_context));
			} else {
				galleryItem
						.setImageResource(R.drawable.gallery_image_error_main);
			}
		} else {
			// When idle, the request goes through sendPendingRequestQuryCache, and any bitmap it
			// returns right away is shown; otherwise the error drawable is set.
			ImageResult result = ImageAsyncLoader
					.sendPendingRequestQuryCache(req);
			if (result != null && result.getBitmap() != null) {
				galleryItem.setImageDrawable(result.newDrawable(m_context));
			} else {
				galleryItem
						.setImageResource(R.drawable.gallery_image_error_main);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Going idle clears the flag and rebinds the visible cells, so cells filled from the cache
		// during the scroll now go through the request path.
		if (OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
			Print.i(TAG, "SCROLL_STATE_IDLE");
			m_isScrolling = false;
			notifyDataSetChanged();
		} else if (OnScrollListener.SCROLL_STATE_FLING == scrollState) {
			Print.i(TAG, "SCROLL_STATE_FLING");
			m_isScrolling = true;
		} else if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
			Print.i(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			m_isScrolling = true;
		}
	}

	/**
	 * Children of one inflated cell, kept in its tag so recycled cells rebind without repeated
	 * lookups.
	 */
	public static class ViewHolder {
		public GalleryThumbnailsMainImageView m_galleryItem;
		public TextView m_galleryTitle;
		public TextView m_imageCounts;
		public TextView m_selectCounts;
	}

	public static class ViewHolderPhoto {
		public ImageView m_imageView;
		public TextView m_Title;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
