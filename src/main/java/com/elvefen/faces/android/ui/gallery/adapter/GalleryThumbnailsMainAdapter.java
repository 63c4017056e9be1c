/*
 * Binds gallery folders (albums) to grid cells, each showing a cover thumbnail, the folder name,
 * the image count and a per-folder selected-count badge taken from a shared name-to-count map.
 * Position 0 can be a "Take a photo" cell that uses its own layout. getView picks the layout,
 * fills a cached ViewHolder and asks loadMainImage for the cover. The adapter also listens to the
 * grid's scroll state. While a scroll or fling is active, loadMainImage only reads the image
 * cache. When scrolling stops, notifyDataSetChanged rebinds the visible cells so their images are
 * requested normally.
 */
package com.elvefen.faces.android.ui.gallery.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsMainActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemBean;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsMainImageView;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryThumbnailsMainAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	private String TAG = "GalleryThumbnailsMainAdapter";
	private Context m_context;
	private LayoutInflater m_Inflater;
	private ArrayList<GalleryThumbnailsItemBean> m_galleryItemlist;
	/**
	 * Maps a folder name to how many of its images are selected; the map is read by folder title
	 * in getView to fill the badge.
	 */
	private HashMap<String, Integer> m_selectCountMap;
	/**
	 * Set by onScrollStateChanged and read by loadMainImage to choose between a cache-only lookup
	 * and a normal request.
	 */
	private boolean m_isScrolling = false;
	/**
	 * Requested decode size passed to every cover load; the measure callback resets it to the same
	 * fixed 384 by 384.
	 */
	private Point m_point;
	/**
	 * When this equals 2, position 0 is laid out as an album cell instead of the take-photo cell.
	 */
	private int mImageSource = 0;
	private static final int TYPE_TAKEPHOTO_ITEM = 0;//the type for item "Take a photo"
	
	private static final int TYPE_IMAGE_ITEM = 1;//the type for album image items
	
	private static final int TYPE_MAX_COUNT = TYPE_IMAGE_ITEM + 1;//the number of view types
	
	public GalleryThumbnailsMainAdapter(Context context,
			ArrayList<GalleryThumbnailsItemBean> galleryItemlist,
			GridView gridview, HashMap<String, Integer> selectCountMap, int imageSource) {
		this.m_galleryItemlist = galleryItemlist;
		this.m_context = context;
		// Every cover is requested at a fixed 384 by 384 size, whatever the cell measures.
		this.m_point = new Point(384, 384);
		this.m_Inflater = LayoutInflater.from(context);
		this.m_selectCountMap = new HashMap<String, Integer>();
		this.m_selectCountMap = selectCountMap;
		mImageSource = imageSource;
	}

	public void setDataList(ArrayList<GalleryThumbnailsItemBean> dataList) {
		this.m_galleryItemlist = dataList;
	}

	public void setDataMap(HashMap<String, Integer> dataMap) {
		this.m_selectCountMap = dataMap;
	}

	public boolean isScrooling() {
		return m_isScrolling;
	}

	@Override
	public int getCount() {
		// One cell per list entry; the entry at position 0 is not read when that cell is the
		// take-photo cell.
		return m_galleryItemlist.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return m_galleryItemlist.get(position);
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		// with image source 2 the first cell is shown as an image item instead of "Take a photo"
		int typePosition = mImageSource != 2 || position != 0 ? position : position + 1;
		Integer selectCount = 0;
		String title = null;
		int imageCounts = 0;
		GalleryThumbnailsItemPath thumbImage = null;
		// For example, with mImageSource 2 and position 0, typePosition is 1, so the type is
		// TYPE_IMAGE_ITEM and the bean at index 0 is bound; with any other source, position 0
		// gives TYPE_TAKEPHOTO_ITEM.
		int itemViewType = getItemViewType(typePosition);
		ViewHolder viewholder = null;
		if (itemViewType != TYPE_TAKEPHOTO_ITEM) {
			GalleryThumbnailsItemBean item = m_galleryItemlist.get(position);
			thumbImage = item.getFirstImagePath();
			imageCounts = item.getImageCount();
			title = item.getFolderName();
			// The value may be null when the folder has no entry in the map; the badge logic below
			// treats null like 0.
			selectCount = m_selectCountMap.get(title);
		}
		if (convertview == null) {
			if (itemViewType == TYPE_TAKEPHOTO_ITEM) {
				ViewHolderPhoto photoHolder = new ViewHolderPhoto();
				convertview = m_Inflater.inflate(R.layout.gallery_thumbnails_main_takephoto_item, null);
				photoHolder.m_imageView = (ImageView) convertview.findViewById(R.id.iv_gallery_main_image_item);
				photoHolder.m_Title = (TextView) convertview.findViewById(R.id.tv_gallery_main_title);
				convertview.setTag(photoHolder);
			} else {
				viewholder = new ViewHolder();
				convertview = m_Inflater.inflate(R.layout.gallery_thumbnails_main_item, null);
				viewholder.m_galleryItem = (GalleryThumbnailsMainImageView) convertview.findViewById(R.id.iv_gallery_main_image_item);
				viewholder.m_imageCounts = (TextView) convertview.findViewById(R.id.tv_gallery_main_count);
				viewholder.m_galleryTitle = (TextView) convertview.findViewById(R.id.tv_gallery_main_title);
				viewholder.m_selectCounts = (TextView) convertview.findViewById(R.id.tv_gallery_main_select_count);
				// The measure callback ignores the measured width and height and keeps the request
				// size at 384 by 384.
				viewholder.m_galleryItem.setOnMeasureListener(new GalleryThumbnailsMainImageView.OnMeasureListenerible() {
					
					@Override
					public void onMeasureSize(int width, int height) {
						m_point.set(384, 384);
					}
				});
				convertview.setTag(viewholder);
			}
			
		} else {
			if (itemViewType == TYPE_TAKEPHOTO_ITEM) {
				ViewHolderPhoto tag = (ViewHolderPhoto) convertview.getTag();
			} else {
				viewholder = (ViewHolder) convertview.getTag();
			}
		}
		// The take-photo cell gets no per-position data and keeps its layout as inflated.
		if (itemViewType != TYPE_TAKEPHOTO_ITEM) {
			// The click handler casts m_context, so the adapter must be built with a
			// GalleryThumbnailsMainActivity or a click throws ClassCastException.
			viewholder.m_galleryItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((GalleryThumbnailsMainActivity)m_context).onItemClick(position);
				}
			});
			// For example, an image count of 12 is shown as "(12)".
			viewholder.m_imageCounts.setText(String.format("(%s)", imageCounts));
			viewholder.m_galleryTitle.setText(title);
			if (selectCount == null || selectCount == 0) {
				viewholder.m_selectCounts.setVisibility(View.GONE);
			} else {
				viewholder.m_selectCounts.setVisibility(View.VISIBLE);
				viewholder.m_selectCounts.setText(String.valueOf(selectCount));
			}
			// The cell's image view carries the original path of the cover it is currently
			// showing.
			viewholder.m_galleryItem.setTag(thumbImage.getOrginImage());
			loadMainImage( thumbImage.getOrginImage(), thumbImage.getThumbImages(),
					viewholder.m_galleryItem, m_point);
		}
		return convertview;
	}
	
	
	@Override
	public int getItemViewType(int position) {
		// The framework calls this with the raw position, while getView may pass a shifted one, so
		// with source 2 the two can disagree at position 0.
		return position == 0 ? TYPE_TAKEPHOTO_ITEM : TYPE_IMAGE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		
		return TYPE_MAX_COUNT;
	}
	
	private View getNullView(View convertView) {
		if (convertView == null) {
			convertView = new View(m_context);
		}
		convertView.setVisibility(View.GONE);
		return convertView;
	}
	
	private void buildCamera() {
		
	}
	
	private void buildAlbums() {
		
	}
	 
	private void loadMainImage(String filepath, String thumb_path, GalleryThumbnailsMainImageView imageView, Point point) {
		ImageRequest imageRequest = new ImageRequest();
		imageRequest.type = ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB;
		imageRequest.key = filepath;
		imageRequest.thumb_path=thumb_path;
		imageRequest.imageWidth = point.x;
		imageRequest.imageHeight = point.y;
		imageRequest.isReload = false;
		imageRequest.view = imageView;
		// During a scroll or fling, only a cache hit is drawn and a miss shows the error drawable,
		// so fast scrolling sends no new loads.
		if (m_isScrolling) {
			Print.d(TAG, "isScrolling......");
			ImageResult imageResult = ImageAsyncLoader.queryCache(imageRequest);
			if (imageResult != null && imageResult.getBitmap() != null) {
				imageView.setImageDrawable(imageResult.newDrawable(m_context));
			} else {
				imageView.setImageResource(R.drawable.gallery_image_error_main);
			}
		} else {
			// In both branches, a result with a non-null bitmap is shown at once, and anything
			// else shows the error drawable until a later rebind.
			ImageResult imageResult = ImageAsyncLoader.sendPendingRequestQuryCache(imageRequest);
			if (imageResult != null && imageResult.getBitmap() != null) {
				imageView.setImageDrawable(imageResult.newDrawable(m_context));
			} else {
				imageView.setImageResource(R.drawable.gallery_image_error_main);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Returning to idle clears the flag and rebinds the visible cells, so covers skipped while
		// scrolling are requested now.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			Print.i(TAG, "SCROLL_STATE_IDLE");
			m_isScrolling = false;
			notifyDataSetChanged();
		} else if (AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
			Print.i(TAG, "SCROLL_STATE_FLING");
			m_isScrolling = true;
		} else if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
			Print.i(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			m_isScrolling = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	public static class ViewHolder{
		public GalleryThumbnailsMainImageView m_galleryItem;
		public TextView m_imageCounts;
		public TextView m_galleryTitle;
		public TextView m_selectCounts;
	}
	
	public static class ViewHolderPhoto {
		public ImageView m_imageView;
		public TextView m_Title;
	}

}
