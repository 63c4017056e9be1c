/*
 * Supplies the cells of a gallery album grid and also listens to the grid's scrolling. Position 0
 * is a take-photo cell, except when the image source is 2, where it is drawn as an album. Every
 * other position shows its album's first image, the image count, the folder name and a
 * selected-count badge looked up by folder name. While a touch scroll or fling is under way,
 * thumbnails come only from the ImageAsyncLoader cache. When scrolling goes idle the adapter calls
 * notifyDataSetChanged, so visible cells are bound again and go through the fuller load path.
 */
package com.elvefen.faces.android.ui.gallery.adapter;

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

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.gallery.MassGalleryThumbnailsMainActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemBean;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsItemPath;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsMainImageView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsMainImageView.OnMeasureListenerible;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;

public class MassGalleryThumbnailsMainAdapter extends BaseAdapter implements OnScrollListener
{
	/**
	 * Views of the take-photo cell, kept as the inflated view's tag.
	 */
	public static class ViewHolderPhoto
	{
		public ImageView         m_imageView;
		public TextView          m_Title;
	}
	
	/**
	 * Views of an album cell, kept as the tag so recycled cells skip the findViewById lookups.
	 */
	public static class ViewHolder
	{
		public GalleryThumbnailsMainImageView	m_galleryItem;
		public TextView							m_imageCounts;
		public TextView							m_galleryTitle;
		public TextView							m_selectCounts;
	}

	private static final int TYPE_TAKEPHOTO_ITEM = 0;
	private static final int TYPE_IMAGE_ITEM 	= 1;
	/**
	 * getViewTypeCount returns this, so it must equal the number of types for the list to keep one
	 * recycle pool per type.
	 */
	private static final int TYPE_MAX_COUNT 		= TYPE_IMAGE_ITEM + 1;

	/**
	 * Held by reference, and getCount and getItem read it directly; setDataList does not notify
	 * the list by itself.
	 */
	private ArrayList<GalleryThumbnailsItemBean>		m_galleryItemlist;
	private String 										TAG = "GalleryThumbnailsMainAdapter";
	private Context										m_context;
	/**
	 * The value 2 makes getView bind position 0 as an album instead of the take-photo cell.
	 */
	private int											mImageSource = 0;

	private LayoutInflater								m_Inflater;
	/**
	 * Size requested for every thumbnail load; it stays 384x384 because the measure listener also
	 * writes 384.
	 */
	private Point 										m_point;
	/**
	 * Maps a folder name to its selected-image count; a missing entry or 0 hides the badge.
	 */
	private HashMap<String, Integer>					m_selectCountMap;
	/**
	 * Set by onScrollStateChanged and read by loadMainImage to choose cache-only loading.
	 */
	private boolean 									m_isScrolling = false;

	/**
	 * The gridview argument is not stored, and the map and list are kept by reference, not copied.
	 */
	public MassGalleryThumbnailsMainAdapter(Context context, ArrayList<GalleryThumbnailsItemBean> galleryItemlist,
			GridView gridview, HashMap<String, Integer> map, int imageSource)
	{
		m_galleryItemlist = galleryItemlist;
		m_context = context;
		m_point = new Point(384, 384);
		m_Inflater 	= LayoutInflater.from(m_context);
		m_selectCountMap = new HashMap<String, Integer>(); 
		m_selectCountMap = map;
		mImageSource = imageSource;
	}

	public void setDataList(ArrayList<GalleryThumbnailsItemBean> list)
	{
		m_galleryItemlist = list;
	}

	public void setDataMap(HashMap<String, Integer> map)
	{
		m_selectCountMap = map ;
	}

	public boolean isScrooling()
	{
		return m_isScrolling;
	}

	@Override
	public int getCount()
	{
		return m_galleryItemlist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_galleryItemlist.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Position 0 is always reported as the take-photo type here; getView applies the
		// image-source rule itself through showPosition.
		return position == 0 ? TYPE_TAKEPHOTO_ITEM : TYPE_IMAGE_ITEM;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// with image source 2 the first entry is shown as a regular album item
		final int showPosition = (position == 0 && mImageSource == 2) ? (position + 1) : position;
		// Example: with mImageSource 2 and position 0, showPosition is 1, so the type is
		// TYPE_IMAGE_ITEM, while the data below is still read with position 0.
		final int itemViewType = getItemViewType(showPosition); 
		
		ViewHolder viewHolder = null;
		ViewHolderPhoto viewHolderPhoto = null;
		
		GalleryThumbnailsItemPath pathItem = null;
		GalleryThumbnailsItemBean item = null;
		String key = null;
		int imageCounts = 0;
		String galleryTitle = null;
		Integer selectCount = 0;
		
		// Only album cells read the list; selectCount may be null when the folder has no entry in
		// the map.
		if (itemViewType != TYPE_TAKEPHOTO_ITEM) {
			item = m_galleryItemlist.get(position);
			pathItem = item.getFirstImagePath();
			imageCounts = item.getImageCount();
			galleryTitle = item.getFolderName();
			selectCount = m_selectCountMap.get(galleryTitle);
		}
		
		// A recycled take-photo view is returned unchanged because it holds no per-position data.
		if (view != null) {
			if (itemViewType == TYPE_TAKEPHOTO_ITEM) {
				viewHolderPhoto = (ViewHolderPhoto)view.getTag();
				return view;
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
		} else {
			if (itemViewType == TYPE_TAKEPHOTO_ITEM) {
				viewHolderPhoto = new ViewHolderPhoto();
				view = m_Inflater.inflate(R.layout.gallery_thumbnails_main_takephoto_item, null);
				viewHolderPhoto.m_imageView = (ImageView) view.findViewById(R.id.iv_gallery_main_image_item);
				viewHolderPhoto.m_Title = (TextView)view.findViewById(R.id.tv_gallery_main_title);
				view.setTag(viewHolderPhoto);
				
				return view;
			}
			
			viewHolder = new ViewHolder();
			view = m_Inflater.inflate(R.layout.gallery_thumbnails_main_item, null);
			viewHolder.m_galleryItem	= (GalleryThumbnailsMainImageView) view.findViewById(R.id.iv_gallery_main_image_item);
			viewHolder.m_imageCounts 	= (TextView) 	view.findViewById(R.id.tv_gallery_main_count);
			viewHolder.m_galleryTitle 	= (TextView) 	view.findViewById(R.id.tv_gallery_main_title);
			viewHolder.m_selectCounts 	= (TextView) 	view.findViewById(R.id.tv_gallery_main_select_count);
			// Every cell writes the same shared point, so one cell's measure sets the size for all
			// later loads.
			viewHolder.m_galleryItem.setOnMeasureListener(new OnMeasureListenerible()
			{
				@Override
				public void onMeasureSize(int viewWidth, int viewHeight)
				{
					viewWidth = viewHeight = 384; // fixed thumbnail size, measured size is ignored
					m_point.set(viewWidth, viewHeight);
				}
			});
			
			view.setTag(viewHolder);
		}
		
		// Set on every bind, not only on creation, so a recycled cell reports its current
		// position; m_context must be a MassGalleryThumbnailsMainActivity or the cast throws.
		viewHolder.m_galleryItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MassGalleryThumbnailsMainActivity)m_context).onItemClick(position);
			}
		});
		
		// An album of 12 images shows "(12)".
		viewHolder.m_imageCounts.setText(String.format("(%s)", imageCounts));
		viewHolder.m_galleryTitle.setText(galleryTitle);
		// The else branch hides the badge so a recycled cell does not keep the previous album's
		// count.
		if (selectCount != null && selectCount != 0) {
			viewHolder.m_selectCounts.setVisibility(View.VISIBLE);
			viewHolder.m_selectCounts.setText(String.valueOf(selectCount));
		} else {
			viewHolder.m_selectCounts.setVisibility(View.GONE);
		}

		key = pathItem.getOrginImage();
		// The tag holds the same path that loadMainImage uses as the request key.
		viewHolder.m_galleryItem.setTag(key);
		
		loadMainImage(pathItem.getOrginImage(), pathItem.getThumbImages(), viewHolder.m_galleryItem, m_point);
		
		return view;
	}
	
	private View getNullView(View view) {
		if(view == null)
			view = new View(m_context);

		view.setVisibility(View.GONE);
		return view;
	}

	private void buildCamera() {
		
	}
	
	private void buildAlbums() {
	}

	/**
	 * Builds one request from the original path, the thumbnail path and the shared size, then sets
	 * a drawable from what the loader returns; a null result or null bitmap shows the error image.
	 */
	private void loadMainImage(String orginImage, String thumbImage, GalleryThumbnailsMainImageView galleryItem, Point pointItem) {
		ImageRequest request = new ImageRequest();
		request.type = ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_SYSTEM_DB;
		request.key = orginImage;
		request.thumb_path = thumbImage;
		request.imageWidth = pointItem.x;
		request.imageHeight = pointItem.y;
		request.isReload = false;
		request.view = galleryItem;

		// During a scroll, only the cache is asked, so a miss shows the error image until the idle
		// refresh binds the cell again.
		if (m_isScrolling) {
			Print.d(TAG, "isScrolling......");
			
			ImageResult result = ImageAsyncLoader.queryCache(request);
			if (result != null && result.getBitmap() != null) 
				galleryItem.setImageDrawable(result.newDrawable(m_context));
			else
				galleryItem.setImageResource(R.drawable.gallery_image_error_main);
		} else {
			ImageResult result = ImageAsyncLoader.sendPendingRequestQuryCache(request);
			if (result != null && result.getBitmap() != null) 
				galleryItem.setImageDrawable(result.newDrawable(m_context));
			else
				galleryItem.setImageResource(R.drawable.gallery_image_error_main);
		}
	}

	/**
	 * Left empty; only the state changes below affect loading.
	 */
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState)
	{
		// Idle clears the flag and rebinds the visible cells so that they take the non-scrolling
		// load path.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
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
}
